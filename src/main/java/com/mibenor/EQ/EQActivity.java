/*
 * Edits a four-channel equalizer plus a subwoofer section, sending each change as a packet through
 * DebugActivity.writeData and keeping the values in arrays on the App object. A target code in
 * ch_eq picks what edits apply to: 0..3 for one channel, 4 for the subwoofer panel, and 5, 6 or 7
 * for a linked front pair, rear pair or all four. Long-press dialogs set up those links by copying
 * one channel's settings onto others and recording the link in app.combineState_EQ. Seek bars and
 * value dialogs send one packet and store the value for every channel the target covers. Contrast
 * and reset run on worker threads that send a full band sequence with pauses between packets, then
 * post a message to mHandler so the UI thread redraws the sliders. The show* methods redraw from
 * stored or flat values while the sendcan gate keeps those slider moves from being sent again.
 */
package com.mibenor.EQ;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenor.Send.Buffer;
import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.controls.VerticalSeekBar;
import com.mibenor.demo.App;
import com.mibenor.demo.DebugActivity;
import com.mibenor.demo.ToastUtils;
import com.mibenor.util.GetViewIndex;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Arrays;

@SuppressLint("NewApi") public class EQActivity extends Activity{
	private static final String LOG_TAG ="MY_LOG_TAG";
	
	private Context context = this;
    private App app;
	
	/**
	 * One vertical slider per band of the 31-band view. Slider progress is gain plus 12, so
	 * progress 12 means 0 and a stored gain of -5 puts the bar at 7.
	 */
	private VerticalSeekBar[] vsb_eqs = new VerticalSeekBar[31];
	private TextView[] tv_eqs = new TextView[31];
	
	/**
	 * Eight slots are filled in initBtn, but only indexes 0..3 (FL, FR, RL, RR) have cases in the
	 * click and long-press listeners and are styled by the selection code.
	 */
	private Button[] btn_chs = new Button[8];
	
	private SeekBar sb_bass;
	private TextView tv_bass;
	
	private Button selectedBtn;
	TextView tvContrast;
	private boolean viewsBuilt=false;
	/**
	 * Link icons for the front pair, the rear pair and all four channels, shown or hidden by
	 * judgeCombineImg from app.combineState_EQ.
	 */
	private ImageView imgAll,imgFront,imgRear;
	private TextView tv_joint;
	/**
	 * Shown when a contrast or reset worker starts and hidden by mHandler when that worker's final
	 * message arrives.
	 */
	private ProgressBar progressBarWait;
	/**
	 * The channel selected within each group, written when updateBtnStyle turns ch_eq into a group
	 * code: index 0 for the front pair (5), 1 for the rear pair (6) and 2 for all four (7).
	 */
	private int[] ch_index_joint = new int[4];

	/** The channel whose stored values a target shows: a group code gives its selected member. */
	private int storedCh(int target) {
		return target > 4 ? ch_index_joint[target - 5] : target;
	}
	
	/**
	 * Held so the link dialog's item and Cancel handlers can dismiss it; each call of the
	 * three-argument alertWindow replaces it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Gate for sendData on the UI thread: 0 sends and anything else drops the packet. The show*
	 * methods set it to 1 while they move seek bars, so the listeners they trigger are not sent
	 * back to the device, then set it back to 0. The worker threads' sequences are not gated.
	 */
	private int sendcan=1;
	
	/**
	 * Message codes the contrast and reset workers post to mHandler; each one tells the UI thread
	 * which panel to redraw and whether the wait spinner can be hidden.
	 */
	private static final int CHANNEL_RESET=0;
	private static final int CHANNEL_RESET_SUBW=1;
	private static final int CHANNEL_CONTRAST=2;
	private static final int CHANNEL_UNCONTRAST=3;
	private static final int CHANNEL_SUBW_CONTRAST=4;
	private static final int CHANNEL_UN_SUBW_CONTRAST=5;
	private static final int CHANNEL_CONTRAST_TRUE=6;
	private static final int CHANNEL_CONTRAST_FALSE=7;
	private static final int CHANNEL_UNCONTRAST_FRONT=8;
	private static final int CHANNEL_UNCONTRAST_REAR=9;
	private static final int UPDATE_BUTTON_CH=10;
	private static final int CANCEL_WAIT_PROGRESS=11;
	
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to the main looper and handleMessage runs where views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler()
	{
		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case CHANNEL_CONTRAST_FALSE:
					tvContrast.setTextColor(Color.WHITE);
					break;
				case CHANNEL_CONTRAST_TRUE:
					tvContrast.setTextColor(Color.RED);
					break;
					
				// The subwoofer cases redraw the five-band panel. Every message that ends a worker
				// sequence also hides the spinner and re-enables the contrast label that was
				// disabled when the worker started.
				case CHANNEL_RESET_SUBW:
					showEQProgressWithLimit(ch_eq);
					progressBarWait.setVisibility(View.INVISIBLE);
					tvContrast.setEnabled(true);
					break;
				case CHANNEL_SUBW_CONTRAST:
					showContrastEQProgressWithLimit(ch_eq);
					progressBarWait.setVisibility(View.INVISIBLE);
					tvContrast.setEnabled(true);
					break;
				case CHANNEL_UN_SUBW_CONTRAST:
					showEQProgressWithLimit(ch_eq);
					progressBarWait.setVisibility(View.INVISIBLE);
					tvContrast.setEnabled(true);
					break;
				
				case CHANNEL_RESET:
					showEQProgress(ch_eq);
					progressBarWait.setVisibility(View.INVISIBLE);
					tvContrast.setEnabled(true);
					break;
				case CHANNEL_CONTRAST:
					showContrastEQProgress(ch_eq);
					progressBarWait.setVisibility(View.INVISIBLE);
					tvContrast.setEnabled(true);
					break;
				case CANCEL_WAIT_PROGRESS:
					progressBarWait.setVisibility(View.INVISIBLE);
					tvContrast.setEnabled(true);
					break;
				// The contrast-off group messages redraw from the member channel recorded in
				// ch_index_joint. They arrive before the restore loop, so the spinner stays up
				// until CANCEL_WAIT_PROGRESS.
				case CHANNEL_UNCONTRAST_FRONT:
					showEQProgress(ch_index_joint[0]);
					break;
				case CHANNEL_UNCONTRAST_REAR:
					showEQProgress(ch_index_joint[1]);
					break;
				case CHANNEL_UNCONTRAST:
					showEQProgress(storedCh(ch_eq));
					break;
			}
			
		}
	}; 
	/**
	 * True while contrastCH has set the device flat. While it holds, seek bar edits are still sent
	 * but are not written to the App arrays, so turning contrast off can resend the stored
	 * settings.
	 */
	boolean contrast=false;
	/**
	 * Current target: 0..3 a single channel, 4 the subwoofer, 5 front pair, 6 rear pair, 7 all
	 * four. Every packet is addressed with it, and updateBtnStyle may replace a channel index with
	 * its group code right after a click.
	 */
	private byte ch_eq;
	/**
	 * Target saved when contrast goes on; the restore half of contrastCH addresses its packets to
	 * it and reads its stored row through storedCh.
	 */
	private byte last_ch_eq;
	
	 /**
	  * Shared by the bass bar, the limit bar and the five subwoofer band bars, which are told
	  * apart by view id. Each change is sent at once and then stored unless contrast is on. Moves
	  * made by the show* methods also reach this listener, and only the sendcan gate holds those
	  * packets back.
	  */
	 private OnSeekBarChangeListener seekBarChangeListener =new OnSeekBarChangeListener()
	  {
		@Override
		@SuppressLint({ "DefaultLocale", "SetTextI18n" })
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			
			// Band bars are offset by 12, so progress 0 is a gain of -12 and progress 15 is +3.
			// The bass and limit cases use progress as it is.
			int eq_gain=progress - 12;
			
			switch(seekBar.getId())
			{
				
				// The limit value is stored in slot 4 of app._basses, which
				// showEQProgressWithLimit reads back for the subwoofer panel. It goes out through
				// the same bass packet builder, addressed to ch_eq.
				case R.id.sb_limit:
				{
					Log.d(LOG_TAG, "限幅器");
					if (!contrast) {
						app._basses[4]=progress;
					}
					tv_limit.setText(String.valueOf(progress));
					sendData(Buffer.buffer_eq_bass_output(progress, ch_eq, 0));
					break;
				}
				case R.id.sb_bass:
				{
					Log.d(LOG_TAG, "BASS");
					
					 sendData(Buffer.buffer_eq_bass_output(progress,ch_eq, 0));
					 tv_bass.setText(String.valueOf(progress));
					 
					 // Stores the bass for each channel the target covers. Target 4 only logs, so
					 // a bass move there is sent but not stored.
					 switch (ch_eq) {
					 case 0:
					 case 1:
					 case 2:
					 case 3:
						 if (!contrast) {
							 app._basses[ch_eq]=progress;
						 }
						 break;
					 case 4:
						 Log.v(LOG_TAG, "动态低音滑块：低音声场");
						 break;
					 case 5:
						 // Group targets write the same value to every channel they cover. They
						 // return early in contrast mode, so nothing is stored.
						 if (contrast)  return;
						 app._basses[0]=progress;
						 app._basses[1]=progress;
						 break;
					 case 6:
						 if (contrast)  return;
						 app._basses[2]=progress;
						 app._basses[3]=progress;
						 break;
					 case 7:
						 if (contrast)  return;
						 app._basses[0]=progress;
						 app._basses[1]=progress;
						 app._basses[2]=progress;
						 app._basses[3]=progress;
						 break;
					
					}	
					break;
				}
				// Subwoofer bands 0..4: each sends its gain to the current target and records it
				// through judgeCHToUpdateArray under that band index.
				case R.id.vsb_eq1_subw:
					sendData(Buffer.buffer_eq_gain_output(eq_gain, ch_eq, 0));
					tv_eq1_subw.setText(String.valueOf(eq_gain));
					judgeCHToUpdateArray(0, eq_gain);
					break;
				case R.id.vsb_eq2_subw:
					sendData(Buffer.buffer_eq_gain_output(eq_gain, ch_eq, 1));
					tv_eq2_subw.setText(String.valueOf(eq_gain));
					judgeCHToUpdateArray(1, eq_gain);
					break;
				case R.id.vsb_eq3_subw:
					sendData(Buffer.buffer_eq_gain_output(eq_gain, ch_eq, 2));
					tv_eq3_subw.setText(String.valueOf(eq_gain));
					judgeCHToUpdateArray(2, eq_gain);
					break;
				case R.id.vsb_eq4_subw:
					sendData(Buffer.buffer_eq_gain_output(eq_gain, ch_eq, 3));
					tv_eq4_subw.setText(String.valueOf(eq_gain));
					judgeCHToUpdateArray(3, eq_gain);
					break;
				case R.id.vsb_eq5_subw:
					sendData(Buffer.buffer_eq_gain_output(eq_gain, ch_eq, 4));
					tv_eq5_subw.setText(String.valueOf(eq_gain));
					judgeCHToUpdateArray(4, eq_gain);
					break;

			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	 };
	 private VerticalSeekBar vsb_eq1_subw;
	 private VerticalSeekBar vsb_eq2_subw;
	 private VerticalSeekBar vsb_eq3_subw;
	 private VerticalSeekBar vsb_eq4_subw;
	 private VerticalSeekBar vsb_eq5_subw;
	 private TextView tv_eq1_subw;
	 private TextView tv_eq2_subw;
	 private TextView tv_eq3_subw;
	 private TextView tv_eq4_subw;
	 private TextView tv_eq5_subw;
	 private SeekBar sb_limit;
	 private TextView tv_limit; 
	 private RelativeLayout relativeLayout;
	private LinearLayout linearLayout_subw;
	private Button btn_subw_eq;
	
	/**
	 * Long press on FL, FR, RL or RR records the pressed channel in temCH. It then opens the
	 * separate-all dialog when all four are linked (state 4), the separate-pair dialog when the
	 * pressed channel's pair is linked, or otherwise the link dialog that offers its partner. For
	 * example, a long press on RL in state 1 (only the front linked) offers RR with group code 6.
	 */
	private OnLongClickListener onLongClickListener=new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ch1:
				temCH=0;
				// States 1 and 3 both include a linked front pair, so FL and FR separate only
				// their pair in those states. In state 2 they fall through to the link dialog.
				if (app.combineState_EQ==4) {
					Log.d(LOG_TAG, "聲道1：解除全聯調。");
					alertWindow();
				}else if (app.combineState_EQ==1||app.combineState_EQ==3) {
					Log.d(LOG_TAG, "聲道1：解除前聯調。");
					alertWindow(temCH);
				}else {
					Log.d(LOG_TAG, "聲道1：準備聯調。");
					alertWindow(btn_chs[1].getText().toString(), 1, (byte)5);
				}
				break;
			case R.id.btn_ch2:
				temCH=1;
				if (app.combineState_EQ==4) {
					alertWindow();
				}else if (app.combineState_EQ==1||app.combineState_EQ==3) {
					Log.d(LOG_TAG, "聲道2：解除前聯調。");
					alertWindow(temCH);
				}else {
					alertWindow(btn_chs[0].getText().toString(), 0, (byte)5);
				}
				break;
			case R.id.btn_ch3:
				temCH=2;
				// For RL and RR the pair check uses states 2 and 3, the states that include a
				// linked rear pair.
				if (app.combineState_EQ==4) {
					alertWindow();
				}else if (app.combineState_EQ==2||app.combineState_EQ==3) {
					Log.d(LOG_TAG, "聲道3：解除后聯調。");
					alertWindow(temCH);
				}else {
					alertWindow(btn_chs[3].getText().toString(), 3, (byte)6);
				}
				break;
			case R.id.btn_ch4:
				temCH=3;
				if (app.combineState_EQ==4) {
					alertWindow();
				}else if (app.combineState_EQ==2||app.combineState_EQ==3) {
					Log.d(LOG_TAG, "聲道4：解除后聯調。");
					alertWindow(temCH);
				}else {
					alertWindow(btn_chs[2].getText().toString(), 2, (byte)6);
				}
				break;
			default:
				break;
			}
			// Returning false leaves the long press unconsumed, so Android still delivers the
			// normal click on release, and that click reselects the channel through
			// onClickListener.
			return false;
		}
	};

	/**
	 * Pause in milliseconds after each packet in the contrast and reset sequences. A 31-band reset
	 * sends 1 + 31 × 3 = 94 packets, so it takes at least about 1.9 seconds.
	 */
	int SENDDELAY=20;
	/**
	 * Index 0..3 of the last long-pressed channel. It is the source for the copies made by the
	 * link dialog and the button reselected after the separate dialogs.
	 */
	private byte temCH;
	private TextView tv_f01_subw;
	private TextView tv_f02_subw;
	private TextView tv_f03_subw;
	private TextView tv_f04_subw;
	private TextView tv_f05_subw;
	private TextView tv_q1_subw;
	private TextView tv_q2_subw;
	private TextView tv_q3_subw;
	private TextView tv_q4_subw;
	private TextView tv_q5_subw; 
	boolean g_touch = false;
	/**
	 * Default centre frequencies of the 31 bands in hertz. Reset and contrast send fc[i] as band
	 * i's f0, reset also stores it, and the subwoofer panel uses the first five (20 to 50).
	 */
	double[] fc={ 20, 25, 32, 40, 50, 63, 80, 100, 125, 160,
			   200, 250, 315, 400, 500, 630, 800, 1000, 1250,1600,
			   2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000,
			   20000};
	/**
	 * Labels for each band's f0 and q, aligned by index with vsb_eqs. Tapping one opens
	 * alertEditText for that band.
	 */
	private TextView tv_f0s[]=new TextView[31];
	private TextView tv_qs[]=new TextView[31];
	 
	/**
	 * Handles channel selection, the subwoofer button, contrast, reset and the ten subwoofer f0
	 * and q labels. Other code calls onClick directly with a button to reselect a channel, since
	 * only the view id is read.
	 */
	private OnClickListener onClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Log.d(LOG_TAG, "當前聯調狀態："+app.combineState_EQ+",前後聯調狀態："+Arrays.toString(app.combineState_EQ_front_rear));
			
			switch (v.getId()) {
			// A channel click redraws from that channel's own stored values before btnTextColor
			// runs, because updateBtnStyle may then turn ch_eq into a group code (5, 6 or 7) and
			// keep the pressed channel in ch_index_joint.
			case R.id.btn_ch1:
				ch_eq=0;
				// Kept on App so initBtn can reselect this target the next time this screen is
				// created.
				app.lastBtn_eq=btn_chs[ch_eq];
				showEQProgress(ch_eq);
				btnTextColor(btn_chs[ch_eq]);
				hiddenSubWView();
				break;
			case R.id.btn_ch2:
				ch_eq=1;
				app.lastBtn_eq=btn_chs[ch_eq];
				showEQProgress(ch_eq);
				btnTextColor(btn_chs[ch_eq]);
				hiddenSubWView();
				break;
			case R.id.btn_ch3:
				ch_eq=2;
				app.lastBtn_eq=btn_chs[ch_eq];
				showEQProgress(ch_eq);
				btnTextColor(btn_chs[ch_eq]);
				hiddenSubWView();
				break;
			case R.id.btn_ch4:
				ch_eq=3;
				app.lastBtn_eq=btn_chs[ch_eq];
				showEQProgress(ch_eq);
				btnTextColor(btn_chs[ch_eq]);
				hiddenSubWView();
				break;
			// The subwoofer target goes through updateSingleBtnStyle, which highlights no channel
			// for ch_eq 4 and sets the subwoofer button to normal. The highlight on the next line
			// must therefore come after that call.
			case R.id.btn_subw_eq:
				ch_eq=4;
				showEQProgressWithLimit(4);
				updateSingleBtnStyle();
				btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
				showSubWView();
				app.lastBtn_eq=btn_subw_eq;
				break;
			case R.id.tv_eq_contrast:
				contrastCH();
				break;
			case R.id.tv_eq_reset:
				resetCH();
				break;
			// The subwoofer f0 labels (mode 0) and q labels (mode 1) pass their band 0..4 as the
			// segment index.
			case R.id.tv_f01_subw:
				alertEditText(tv_f01_subw,0,(byte)0);
				break;
			case R.id.tv_f02_subw:
				alertEditText(tv_f02_subw,0,(byte)1);
				break;
			case R.id.tv_f03_subw:
				alertEditText(tv_f03_subw,0,(byte)2);
				break;
			case R.id.tv_f04_subw:
				alertEditText(tv_f04_subw,0,(byte)3);
				break;
			case R.id.tv_f05_subw:
				alertEditText(tv_f05_subw,0,(byte)4);
				break;
			case R.id.tv_q1_subw:
				alertEditText(tv_q1_subw, 1, (byte)0);
				break;
			case R.id.tv_q2_subw:
				alertEditText(tv_q2_subw, 1, (byte)1);
				break;
			case R.id.tv_q3_subw:
				alertEditText(tv_q3_subw, 1, (byte)2);
				break;
			case R.id.tv_q4_subw:
				alertEditText(tv_q4_subw, 1, (byte)3);
				break;
			case R.id.tv_q5_subw:
				alertEditText(tv_q5_subw, 1, (byte)4);
				break;
			default:
				break;
			}			
		}

		void resetContrastBtn(){
			if (contrast) {
				onClickListener.onClick(tvContrast);
			}
		}

		// Swaps the 31-band layout for the five-band subwoofer layout; hiddenSubWView below swaps
		// them back.
		private void showSubWView() {
			linearLayout_subw.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.INVISIBLE);
		}

		private void hiddenSubWView() {
			linearLayout_subw.setVisibility(View.INVISIBLE);
			relativeLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * On a worker thread Looper.myLooper() is null, which never equals the main looper, so worker
	 * sequences skip the gate. On the UI thread a packet goes out only while sendcan is 0.
	 */
	private void sendData(byte []data) {
		if (sendcan==0 || Looper.myLooper()!=Looper.getMainLooper()) {
			DebugActivity.writeData(data);
		}
	}

	/**
	 * Writes a band gain into app._boosts for every channel the current target covers; for
	 * example, target 6 writes rows 2 and 3. Nothing is stored while contrast is on, and codes
	 * above 7 are ignored.
	 */
	private void judgeCHToUpdateArray(int f0_q_index, int value) {
		switch (ch_eq) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		 	if (!contrast) {
		 		 app._boosts[ch_eq][f0_q_index]=value;
			}
		 	break;
		case 5:
			if (contrast)  return;
			 app._boosts[0][f0_q_index]=value;
			 app._boosts[1][f0_q_index]=value;
			break;
		case 6:
			if (contrast)  return;
			 app._boosts[2][f0_q_index]=value;
			 app._boosts[3][f0_q_index]=value;
			break;
		case 7:
			if (contrast)  return;
			app._boosts[0][f0_q_index]=value;
			app._boosts[1][f0_q_index]=value;
			app._boosts[2][f0_q_index]=value;
			app._boosts[3][f0_q_index]=value;
			break;
		default:
			break;
		}
	}

	/**
	 * Styling is chosen from ch_eq and app.combineState_EQ through updateBtnStyle.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void btnTextColor(Button btn){
		updateBtnStyle();
	}

	/**
	 * Highlights the buttons of the selected target. When the clicked channel belongs to a linked
	 * group, it replaces ch_eq with the group code after saving the channel in ch_index_joint.
	 * Example: state 3 with ch_eq 2 highlights RL and RR, sets ch_index_joint[1] to 2 and sets
	 * ch_eq to 6. A channel outside every linked pair falls back to single-channel styling.
	 */
	private void updateBtnStyle(){
		switch (app.combineState_EQ) {
		case 0:
			updateSingleBtnStyle();
			break;
		case 1:
			switch (ch_eq) {
			case 0:
				case 1:
					btn_chs[0].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
					btn_chs[1].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
					btn_chs[2].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
					btn_chs[3].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
					btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
					ch_index_joint[0]=ch_eq;
					ch_eq=5;
				break;
			case 2:
				case 3:
					updateSingleBtnStyle();
					break;

			default:
				break;
			}
			break;
		case 2:
			switch (ch_eq) {
			case 2:
				case 3:
					btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
					btn_chs[0].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
					btn_chs[1].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
					btn_chs[2].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
					btn_chs[3].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
					ch_index_joint[1]=ch_eq;
					ch_eq=6;
				break;
			case 0:
				case 1:
					updateSingleBtnStyle();
					break;
			default:
			break;
			}
			break;
		case 3:
			switch (ch_eq) {
			case 0:
			case 1:
			btn_chs[0].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
			btn_chs[1].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
			btn_chs[2].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
			btn_chs[3].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
			btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
			ch_index_joint[0]=ch_eq;
			ch_eq=5;
			break;
			case 2:
			case 3:
				btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
				btn_chs[0].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
				btn_chs[1].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
				btn_chs[2].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
				btn_chs[3].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
				ch_index_joint[1]=ch_eq;
				ch_eq=6;
				break;
			default:
				break;
			}
			break;
		// State 4 links all four channels whichever one was clicked, so any channel click becomes
		// target 7, with the clicked channel kept in ch_index_joint[2].
		case 4:
			btn_chs[0].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
			btn_chs[1].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
			btn_chs[2].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
			btn_chs[3].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
			btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
			ch_index_joint[2]=ch_eq;
			ch_eq=7;
			break;
		default:
			break;
		}
		judgeCombineImg();
	}

	/**
	 * Among the four channel buttons, highlights only btn_chs[ch_eq] and sets the subwoofer button
	 * to normal; with ch_eq 4 no channel is highlighted.
	 */
	private void updateSingleBtnStyle() {
		Log.d(LOG_TAG, "updateSingleBtnStyle");
		for(int i=0;i<4;i++){

			if (i==ch_eq) {
				btn_chs[ch_eq].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
				
			}else {
				btn_chs[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
			}
		}
		btn_subw_eq.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
		judgeCombineImg();
	}

	/**
	 * Shows the link icons for app.combineState_EQ: front for 1, rear for 2, both for 3, the all
	 * icon for 4 and none for 0. Any other value leaves them as they are.
	 */
	private void judgeCombineImg() {
		switch (app.combineState_EQ) {
		case 0:
			imgFront.setVisibility(View.INVISIBLE);
			imgRear.setVisibility(View.INVISIBLE);
			imgAll.setVisibility(View.INVISIBLE);
			break;
		case 1:
			imgFront.setVisibility(View.VISIBLE);
			imgRear.setVisibility(View.INVISIBLE);
			imgAll.setVisibility(View.INVISIBLE);
			break;
		case 2:
			imgFront.setVisibility(View.INVISIBLE);
			imgRear.setVisibility(View.VISIBLE);
			imgAll.setVisibility(View.INVISIBLE);
			break;
		case 3:
			imgFront.setVisibility(View.VISIBLE);
			imgRear.setVisibility(View.VISIBLE);
			imgAll.setVisibility(View.INVISIBLE);
			break;
		case 4:
			imgFront.setVisibility(View.INVISIBLE);
			imgRear.setVisibility(View.INVISIBLE);
			imgAll.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Separates one pair. OK clears the flag of ch's pair and rebuilds the state from the two
	 * pair flags (none->0, front->1, rear->2, both->3), then the channel is reselected so the
	 * buttons and ch_eq match the new state.
	 */
	private void alertWindow(final int ch) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle("Separate EQ")
				.setMessage("Press OK to Separate");
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ch/2 maps FL and FR (0, 1) to flag 0 and RL and RR (2, 3) to flag 1. For
						// example, separating RR with both pairs linked clears flag 1, and the
						// state becomes 1.
						app.combineState_EQ_front_rear[ch/2]=false;
						if (!app.combineState_EQ_front_rear[0]&&!app.combineState_EQ_front_rear[1]) {
							app.combineState_EQ=0;
						}
						if (app.combineState_EQ_front_rear[0]&&!app.combineState_EQ_front_rear[1]) {
							app.combineState_EQ=1;
						}
						if(!app.combineState_EQ_front_rear[0]&&app.combineState_EQ_front_rear[1]){
							app.combineState_EQ=2;
						}
						if (app.combineState_EQ_front_rear[0]&&app.combineState_EQ_front_rear[1]) {
							app.combineState_EQ=3;
						}
						onClickListener.onClick(btn_chs[ch]);
					}
				}).setNegativeButton("Cancel", null);
		// This local dialog is separate from the alertDialog field, which the link dialog uses.
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

	}
	
	/**
	 * Separates everything. The state goes straight back to 0, both pair flags are cleared and the
	 * button stored in temCH is reselected.
	 */
	private void alertWindow() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle("Separate EQ")
				.setMessage("Press OK to Separate");

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.combineState_EQ=0;
						Arrays.fill(app.combineState_EQ_front_rear, false);
						onClickListener.onClick(btn_chs[temCH]);
					}
				}).setNegativeButton("Cancel", null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

	}
	
	
	/**
	 * Set to "02" for f0 or "03" for q just before MyF0AndQSend, which picks the packet builder by
	 * comparing against "03".
	 */
	private String order;
	/**
	 * Toggles the flat compare mode for the current target on a worker thread. Turning it on sends
	 * bass 0 and then, for each band, gain 0, f0 fc[i] and q 1000 (1.0 scaled by 1000); turning it
	 * off resends the stored values. The contrast label stays disabled until the worker's final
	 * message, so a second toggle cannot be clicked while one runs.
	 */
	private void contrastCH() {
		// The worker keeps the target of this click, even if another channel is tapped meanwhile.
		final byte ch_eq=this.ch_eq;
		progressBarWait.setVisibility(View.VISIBLE);
		tvContrast.setEnabled(false);
		new Thread(){
			@Override
			public void run() {
				try {
					// contrast flips before any packet goes out, so slider edits made while the
					// sequence is still sending already follow the new mode.
					if (!contrast) {
						contrast=true;
						mHandler.sendEmptyMessage(CHANNEL_CONTRAST_TRUE);
						sendData(Buffer.buffer_eq_bass_output(0, ch_eq, 0));
						Thread.sleep(SENDDELAY);
						// The subwoofer target has five bands; every other target has 31.
						if (ch_eq != 4) {
							for (int i = 0; i < 31; i++) {
								sendData(Buffer.buffer_eq_gain_output(0, ch_eq, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_f0_output((int)fc[i], ch_eq, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_q_output(1000, ch_eq, i));
								Thread.sleep(SENDDELAY);
								
							}
							// The flat redraw is posted only after every packet has gone out, and
							// sendcan keeps the redraw's slider moves from being sent again.
							mHandler.sendEmptyMessage(CHANNEL_CONTRAST);
							last_ch_eq=ch_eq;
						} else {
							for (int i = 0; i < 5; i++) {
								sendData(Buffer.buffer_eq_gain_output(0, ch_eq, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_f0_output((int)fc[i], ch_eq, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_q_output(1000, ch_eq, i));
								Thread.sleep(SENDDELAY);
							}
							mHandler.sendEmptyMessage(CHANNEL_SUBW_CONTRAST);
							last_ch_eq=ch_eq;
						}
						
					} 
					else {
						contrast = false;
						// Restore reads the settings of the target saved when contrast went on.
						// For a group target, the stored settings are read from the channel index
						// kept in ch_index_joint, while packets are still addressed to the group
						// code.
						int ch=storedCh(last_ch_eq);
						Log.e(LOG_TAG, "聲場："+ch);
						mHandler.sendEmptyMessage(CHANNEL_CONTRAST_FALSE);
						// Example: with the front pair linked and FR selected, last_ch_eq is 5 and
						// ch_index_joint[0] is 1, so bass and bands are read from row 1 but go out
						// addressed to 5.
						sendData(Buffer.buffer_eq_bass_output(app._basses[ch], last_ch_eq, 0));
						Thread.sleep(SENDDELAY);
						
						// The redraw message is posted before the resend loop, so the sliders show
						// the stored values while packets are still going out; the spinner clears
						// on CANCEL_WAIT_PROGRESS.
						if (ch != 4) {
								if (last_ch_eq==5) {
									mHandler.sendEmptyMessage(CHANNEL_UNCONTRAST_FRONT);
								} else if (last_ch_eq==6) {
									mHandler.sendEmptyMessage(CHANNEL_UNCONTRAST_REAR);
								} else {
									mHandler.sendEmptyMessage(CHANNEL_UNCONTRAST);
								}
							for (int i = 0; i < 31; i++) {
								sendData(Buffer.buffer_eq_gain_output(app._boosts[ch][i], last_ch_eq, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_f0_output((int)app._f0s[ch][i], last_ch_eq, i));
								Thread.sleep(SENDDELAY);
								// Q is stored as a decimal and sent scaled by 1000 and rounded, so
								// 2.0 goes out as 2000 and 0.35 as 350.
								sendData(Buffer.buffer_eq_q_output((int)Math.round(app._qs[ch][i]*1000), last_ch_eq, i));
								Thread.sleep(SENDDELAY);
							}
							mHandler.sendEmptyMessage(CANCEL_WAIT_PROGRESS);
							last_ch_eq=ch_eq;
							
						} else {
							// For the subwoofer, storedCh returns 4 itself, so these packets are
							// addressed to ch, which is the same code.
							for (int i = 0; i < 5; i++) {
								sendData(Buffer.buffer_eq_gain_output(app._boosts[ch][i], ch, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_f0_output((int)app._f0s[ch][i], ch, i));
								Thread.sleep(SENDDELAY);
								sendData(Buffer.buffer_eq_q_output((int)Math.round(app._qs[ch][i]*1000), ch, i));
								Thread.sleep(SENDDELAY);
							}
							mHandler.sendEmptyMessage(CHANNEL_UN_SUBW_CONTRAST);
							last_ch_eq=ch_eq;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}.start();
	}

	/**
	 * Asks for confirmation, then on a worker thread writes defaults into the App arrays and sends
	 * them: bass 0 and, for each band, gain 0, f0 fc[i] and q 2.0 (sent as 2000). The subwoofer
	 * target covers five bands and the others cover 31. Each path ends with a message that redraws
	 * the matching panel and re-enables the contrast label.
	 */
	private void resetCH() {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Warm Prompt")
				.setMessage("Reset this Channel?")
				.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressBarWait.setVisibility(View.VISIBLE);
						tvContrast.setEnabled(false);
						// The worker keeps the target of this click, even if another channel is
						// tapped meanwhile.
						final byte ch_eq=EQActivity.this.ch_eq;
						new Thread(){
							@Override
							public void run() {
								try {
									// For the group codes 5..7, resetCH5 and resetCH6 also clear
									// the bass of every member channel.
									app._basses[ch_eq]=0;
									sendData(Buffer.buffer_eq_bass_output(0, ch_eq, 0));
									Thread.sleep(SENDDELAY);
									if (ch_eq != 4) {
										for (int i = 0; i < 31; i++) {

											// Group codes reset the stored band of each member
											// channel (5 for FL and FR, 6 for RL and RR, 7 for all
											// four), while the packets still go to the group code.
											if (ch_eq==5) {
												resetCH5(i);
											}else if (ch_eq==6) {
												resetCH6(i);
											}else if (ch_eq==7) {
												resetCH5(i);
												resetCH6(i);
											}else {
											    app._boosts[ch_eq][i] = 0;
											    app._f0s[ch_eq][i] = fc[i];
											    app._qs[ch_eq][i] = 2.0;
											}
											sendData(Buffer.buffer_eq_gain_output(0, ch_eq, i));
											Thread.sleep(SENDDELAY);
											sendData(Buffer.buffer_eq_f0_output((int)fc[i], ch_eq, i));
											Thread.sleep(SENDDELAY);
											sendData(Buffer.buffer_eq_q_output(2000, ch_eq, i));
											Thread.sleep(SENDDELAY);
										}

										mHandler.sendEmptyMessage(CHANNEL_RESET);
									} else {
										for (int i = 0; i < 5; i++) {
											app._boosts[ch_eq][i] = 0;
											app._f0s[ch_eq][i] = fc[i];
											app._qs[ch_eq][i] = 2.0;
											
											sendData(Buffer.buffer_eq_gain_output(0, ch_eq, i));
											Thread.sleep(SENDDELAY);
											sendData(Buffer.buffer_eq_f0_output((int)fc[i], ch_eq, i));
											Thread.sleep(SENDDELAY);
											sendData(Buffer.buffer_eq_q_output(2000, ch_eq, i));
											Thread.sleep(SENDDELAY);
										}
										
										mHandler.sendEmptyMessage(CHANNEL_RESET_SUBW);
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
							}

							// Resets band i of front rows 0 and 1 to their defaults. The pair's
							// bass is cleared again on each call, which leaves it at 0.
							private void resetCH5(int i) {
								 app._basses[0] = 0;
								 app._basses[1] = 0;
								 app._boosts[0][i] = 0;
								 app._boosts[1][i] = 0;
								 app._f0s[0][i] = fc[i];
								 app._f0s[1][i] = fc[i];
								 app._qs[0][i] = 2.0;
								 app._qs[1][i] = 2.0;
							}

							private void resetCH6(int i) {
								 app._basses[2] = 0;
								 app._basses[3] = 0;
								 app._boosts[2][i] = 0;
								 app._boosts[3][i] = 0;
								 app._f0s[2][i] = fc[i];
								 app._f0s[3][i] = fc[i];
								 app._qs[2][i] = 2.0;
								 app._qs[3][i] = 2.0;
							}
						}.start();
						
					}
				}).create();
		dialog.show();
	}
	
	
	
	/**
	 * Redraws the 31-band view from row ch with the send gate closed, so the slider listeners it
	 * fires still run but their packets are dropped. f0 labels show the value cut to whole hertz,
	 * and q labels show the decimal, such as 2.0.
	 */
	private void showEQProgress(int ch) {
		sendcan=1;
		sb_bass.setProgress(app._basses[ch]);
		tv_bass.setText(String.valueOf(app._basses[ch]));
		
		for (int i = 0; i < tv_eqs.length; i++) {
			vsb_eqs[i].setProgress(app._boosts[ch][i] + 12);
			tv_eqs[i].setText(String.valueOf(app._boosts[ch][i]));
			tv_f0s[i].setText(String.valueOf((int)(app._f0s[ch][i])));
			tv_qs[i].setText(String.valueOf((app._qs[ch][i])));
		}
		sendcan=0;
	} 
	
	/**
	 * Draws the flat values that contrastCH sends: bars at 12 (gain 0), each band's fc frequency
	 * and q 1.0. contrast is already true when this runs, so the listeners it fires store nothing.
	 */
	private void showContrastEQProgress(int ch) {
		sendcan=1;

		sb_bass.setProgress(0);
		tv_bass.setText(String.valueOf(0));
		
		for (int i = 0; i < tv_eqs.length; i++) {
			vsb_eqs[i].setProgress(12);
			tv_eqs[i].setText(String.valueOf(0));
			tv_f0s[i].setText(String.valueOf((int)(fc[i])));
			tv_qs[i].setText(String.valueOf(1.0));
		}
		sendcan=0;
	} 
	
	/**
	 * Subwoofer counterpart of showEQProgress: it sets the five band bars and labels from row ch,
	 * the limit bar from app._basses[ch], and the f0 and q labels, all with the gate closed.
	 */
	private void showEQProgressWithLimit(int ch) {
		sendcan=1;
		vsb_eq1_subw.setProgress(app._boosts[ch][0] + 12);
		vsb_eq2_subw.setProgress(app._boosts[ch][1] + 12);
		vsb_eq3_subw.setProgress(app._boosts[ch][2] + 12);
		vsb_eq4_subw.setProgress(app._boosts[ch][3] + 12);
		vsb_eq5_subw.setProgress(app._boosts[ch][4] + 12);
		
		tv_eq1_subw.setText(String.valueOf(app._boosts[ch][0]));
		tv_eq2_subw.setText(String.valueOf(app._boosts[ch][1]));
		tv_eq3_subw.setText(String.valueOf(app._boosts[ch][2]));
		tv_eq4_subw.setText(String.valueOf(app._boosts[ch][3]));
		tv_eq5_subw.setText(String.valueOf(app._boosts[ch][4]));
		
		sb_limit.setProgress(app._basses[ch]);
		tv_limit.setText(String.valueOf(app._basses[ch]));
		
		tv_f01_subw.setText(String.valueOf((int)(app._f0s[ch][0])));
		tv_f02_subw.setText(String.valueOf((int)(app._f0s[ch][1])));
		tv_f03_subw.setText(String.valueOf((int)(app._f0s[ch][2])));
		tv_f04_subw.setText(String.valueOf((int)(app._f0s[ch][3])));
		tv_f05_subw.setText(String.valueOf((int)(app._f0s[ch][4])));
		
		tv_q1_subw.setText(String.valueOf(app._qs[ch][0]));
		tv_q2_subw.setText(String.valueOf(app._qs[ch][1]));
		tv_q3_subw.setText(String.valueOf(app._qs[ch][2]));
		tv_q4_subw.setText(String.valueOf(app._qs[ch][3]));
		tv_q5_subw.setText(String.valueOf(app._qs[ch][4]));
		sendcan=0;
	} 
	/**
	 * Flat subwoofer redraw that matches the contrast packets: bars at 12, limit 0, f0 from
	 * fc[0..4] and q 1.0.
	 */
	private void showContrastEQProgressWithLimit(int ch) {
		sendcan=1;
		
		vsb_eq1_subw.setProgress(12);
		vsb_eq2_subw.setProgress(12);
		vsb_eq3_subw.setProgress(12);
		vsb_eq4_subw.setProgress(12);
		vsb_eq5_subw.setProgress(12);
		
		tv_eq1_subw.setText(String.valueOf(0));
		tv_eq2_subw.setText(String.valueOf(0));
		tv_eq3_subw.setText(String.valueOf(0));
		tv_eq4_subw.setText(String.valueOf(0));
		tv_eq5_subw.setText(String.valueOf(0));
		
		sb_limit.setProgress(0);
		tv_limit.setText(String.valueOf(0));
	
		tv_f01_subw.setText(String.valueOf((int)(fc[0])));
		tv_f02_subw.setText(String.valueOf((int)(fc[1])));
		tv_f03_subw.setText(String.valueOf((int)(fc[2])));
		tv_f04_subw.setText(String.valueOf((int)(fc[3])));
		tv_f05_subw.setText(String.valueOf((int)(fc[4])));
		
		tv_q1_subw.setText(String.valueOf(1.0));
		tv_q2_subw.setText(String.valueOf(1.0));
		tv_q3_subw.setText(String.valueOf(1.0));
		tv_q4_subw.setText(String.valueOf(1.0));
		tv_q5_subw.setText(String.valueOf(1.0));
		sendcan=0;
	} 
	
	
	/**
	 * Opens a dialog prefilled with the label's text to edit band seg's f0 (f0_or_q 0) or q (1)
	 * for the current target. A valid value is stored for every covered channel, sent once and
	 * written back to the label. Invalid input shows a toast and keeps the dialog open through
	 * canCloseDialog.
	 */
	private void alertEditText(final TextView textView,final int f0_or_q,final byte seg) {
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		View promptView = layoutInflater.inflate(R.layout.prompts,
				null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setView(promptView);

		final EditText userInput = promptView
				.findViewById(R.id.editTextDialogUserInput);
		userInput.setText(textView.getText().toString());
		userInput.setSelection(userInput.getText().length());
		
		switch (f0_or_q) {
		case 0:
			// TYPE_CLASS_NUMBER without the decimal flag takes whole numbers only, so f0 is
			// entered in whole hertz; q keeps the input type set by the prompt layout.
			userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;

		default:
			
			break;
		}
		
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int id) {
								// Calling canCloseDialog(false) before returning keeps the dialog
								// up after this click, so the entry can be corrected.
								if (TextUtils.isEmpty(userInput.getText())) {
									toastRunOnUi("Please Enter");
									canCloseDialog(dialog,false);
									return;
								}
								switch (f0_or_q) {
								case 0:
									
									try {
										double f0 =Double.valueOf(userInput.getText().toString());
										
										// The accepted f0 range is 20 to 20000 inclusive. update
										// stores the value before the packet is sent, and the
										// label shows it as a whole number.
										if((f0 >20000)||(f0 <20)){
											toastRunOnUi("Type in 20~20000");
											canCloseDialog(dialog,false);
											return;
										}else {
											order="02";
											update(f0, app._f0s);
											MyF0AndQSend(f0);
											textView.setText(String.valueOf((int)f0));
										}
									} catch (NumberFormatException e) {
										// A parse failure here is only logged and then falls
										// through to the closing call, so the dialog closes with
										// nothing stored or sent.
										e.printStackTrace();
									}
									break;
								case 1:
									
									try {
										double q = Double.valueOf(userInput.getText().toString());
										
										// round to one decimal place by trimming the last three digits
										DecimalFormat decimalFormat = new DecimalFormat("0.0000");
										String p = decimalFormat.format(q);
										// Example: 2.37 formats as "2.3700", loses its last three
										// characters and becomes "2.3", which is both stored and
										// shown.
										p = p.substring(0, p.length()-3);
										q=Double.valueOf(p);
										// The range is checked after trimming: 0.29 becomes 0.2
										// and is rejected, while 9.95 becomes 9.9 and is accepted.
										if((q >9.9)||(q <0.3)){
											toastRunOnUi("Type in 0.3~9.9");
											canCloseDialog(dialog,false);
											return;
										}
										else 
										{
											order="03";
											update(q, app._qs);
											MyF0AndQSend(q);
											textView.setText(p);
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
										toastRunOnUi("Type in 0.3~9.9");
										canCloseDialog(dialog,false);
										return;
									}
								// Case 1 has no break and runs into default, which only breaks, so
								// a valid q also reaches the closing call.
								default:
									break;
								}
								// Restores the showing flag so the automatic dismiss after the
								// click can close the dialog.
								canCloseDialog(dialog,true);
							}

							// Sends one packet for band seg to the current target, which may be a
							// group code. Q is scaled by 1000 and rounded (2.3 becomes 2300), and
							// f0 is cut to whole hertz.
							private void MyF0AndQSend(double f0) {
								if (order.equals("03")) {
									sendData(Buffer.buffer_eq_q_output((int)Math.round(f0*1000), ch_eq, seg));
								} else {
									sendData(Buffer.buffer_eq_f0_output((int)f0, ch_eq, seg));
								}
							}

							// Stores the value for every channel covered by the current target.
							private void update(double value, double[][] f0s) {
								switch (ch_eq) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
									updateF0OrQList(ch_eq, value, f0s);
									break;
								case 5:
									updateF0OrQList(0, value, f0s);
									updateF0OrQList(1, value, f0s);
									break;
								case 6:
									updateF0OrQList(2, value, f0s);
									updateF0OrQList(3, value, f0s);
									break;
								case 7:
									updateF0OrQList(0, value, f0s);
									updateF0OrQList(1, value, f0s);
									updateF0OrQList(2, value, f0s);
									updateF0OrQList(3, value, f0s);
									break;
								default:
									break;
								}
							}

							// The ch_eq parameter hides the field; it is the row to write, and
							// callers pass a single channel 0..4.
							private void updateF0OrQList(int ch_eq,double f0, double[][] f0s) {
								f0s[ch_eq][seg]=f0;
							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// After a failed OK has left the flag false, cancel alone does not
								// close the dialog. Setting the flag back to true lets the dismiss
								// that follows the button click close it.
								dialog.cancel();
								canCloseDialog(dialog,true);
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
		
	}

	// Sets the dialog's internal mShowing flag so a button click can keep the dialog open.
	private void canCloseDialog(DialogInterface dialog, boolean showing){
		try {
			
			// The superclass of the AlertDialog class is Dialog, which declares mShowing. If the
			// field cannot be found or set, the error is only logged and the dialog closes as
			// usual.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
            field.setAccessible(true);   
            field.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Attaches listeners to the 31 band bars and to their f0 and q labels. Each listener finds its
	 * band by looking its view up in the matching array with GetViewIndex.
	 */
	private void initEvent() {
		
		for (final VerticalSeekBar vsb_eq : vsb_eqs) {
			vsb_eq.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					int eq_gain=progress - 12;
					
					
					byte index=GetViewIndex.getVerticalSeekBarIndex(vsb_eqs, vsb_eq);
					
					// Sent to the current target. With a group code the device gets one packet,
					// while judgeCHToUpdateArray writes the gain to each member row.
					sendData(Buffer.buffer_eq_gain_output(eq_gain,ch_eq, index));
					Log.e(LOG_TAG,"setOnSeekBarChangeListener"+TransUtils.Bytes2Hex(Buffer.buffer_eq_gain_output(eq_gain,ch_eq,index), 9));
					tv_eqs[index].setText(String.valueOf(eq_gain));
					judgeCHToUpdateArray(index, eq_gain);
				}
			});
		}
		
		for (final TextView textView : tv_f0s) {
			textView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					byte index=GetViewIndex.getTextviewIndex(tv_f0s, textView);
					alertEditText(textView, 0, index);
				}
			});
		}
		
		for (final TextView tv_q : tv_qs) {
			tv_q.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					byte index=GetViewIndex.getTextviewIndex(tv_qs, tv_q);
					alertEditText(tv_q, 1, index);
				}
			});
		}
		
	}

	/**
	 * Builds every view and listener before opening the send gate. viewsBuilt lets the link dialog
	 * open only after that setup.
	 */
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_eq);
		app = App.getInstance();
		initControls();
		viewsBuilt=true;
		app.eqLoadbtn=0;
		// sendcan starts at 1, so slider moves made during setup are never sent; from here on,
		// user edits go out.
		sendcan=0;
	}
	
	/**
	 * initBassView and initLimitView must fill the view fields before initBtn, whose closing click
	 * redraws them and switches the two layouts. initEvent attaches the 31 band listeners only
	 * after that first redraw.
	 */
	private void initControls() {
		selectedBtn = new Button(context);

		progressBarWait = findViewById(R.id.pb_wait);
		progressBarWait.setVisibility(View.INVISIBLE);
		
		initJointBtn();
		initBassView();
		initLimitView();
		initBtn();
		initEvent();
		
		addSegNum();
		
	}

	private void initJointBtn() {
		tv_joint = findViewById(R.id.tv_joint_eq);
		tv_joint.setOnClickListener(onClickListener);
		
		imgAll = findViewById(R.id.img_combine_all);
		imgFront = findViewById(R.id.img_combine_front);
		imgRear = findViewById(R.id.img_combine_rear);
	}

	/**
	 * Fills the four 31-entry arrays so that index i is band i in every one. initEvent finds a
	 * view's index in one array and uses it for the others.
	 */
	private void initBassView() {
		vsb_eqs[0] = findViewById(R.id.vsb_eq1);
		vsb_eqs[1] = findViewById(R.id.vsb_eq2);
		vsb_eqs[2] = findViewById(R.id.vsb_eq3);
		vsb_eqs[3] = findViewById(R.id.vsb_eq4);
		vsb_eqs[4] = findViewById(R.id.vsb_eq5);
		vsb_eqs[5] = findViewById(R.id.vsb_eq6);
		vsb_eqs[6] = findViewById(R.id.vsb_eq7);
		vsb_eqs[7] = findViewById(R.id.vsb_eq8);
		vsb_eqs[8] = findViewById(R.id.vsb_eq9);
		vsb_eqs[9] = findViewById(R.id.vsb_eq10);
		vsb_eqs[10] = findViewById(R.id.vsb_eq11);
		vsb_eqs[11] = findViewById(R.id.vsb_eq12);
		vsb_eqs[12] = findViewById(R.id.vsb_eq13);
		vsb_eqs[13] = findViewById(R.id.vsb_eq14);
		vsb_eqs[14] = findViewById(R.id.vsb_eq15);
		vsb_eqs[15] = findViewById(R.id.vsb_eq16);
		vsb_eqs[16] = findViewById(R.id.vsb_eq17);
		vsb_eqs[17] = findViewById(R.id.vsb_eq18);
		vsb_eqs[18] = findViewById(R.id.vsb_eq19);
		vsb_eqs[19] = findViewById(R.id.vsb_eq20);
		vsb_eqs[20] = findViewById(R.id.vsb_eq21);
		vsb_eqs[21] = findViewById(R.id.vsb_eq22);
		vsb_eqs[22] = findViewById(R.id.vsb_eq23);
		vsb_eqs[23] = findViewById(R.id.vsb_eq24);
		vsb_eqs[24] = findViewById(R.id.vsb_eq25);
		vsb_eqs[25] = findViewById(R.id.vsb_eq26);
		vsb_eqs[26] = findViewById(R.id.vsb_eq27);
		vsb_eqs[27] = findViewById(R.id.vsb_eq28);
		vsb_eqs[28] = findViewById(R.id.vsb_eq29);
		vsb_eqs[29] = findViewById(R.id.vsb_eq30);
		vsb_eqs[30] = findViewById(R.id.vsb_eq31);
		// The bass bar shares seekBarChangeListener with the subwoofer bars and is told apart by
		// its id.
		sb_bass = findViewById(R.id.sb_bass);
		sb_bass.setOnSeekBarChangeListener(seekBarChangeListener);
		
		tv_eqs[0] = findViewById(R.id.tv_eq1);
		tv_eqs[1] = findViewById(R.id.tv_eq2);
		tv_eqs[2] = findViewById(R.id.tv_eq3);
		tv_eqs[3] = findViewById(R.id.tv_eq4);
		tv_eqs[4] = findViewById(R.id.tv_eq5);
		tv_eqs[5] = findViewById(R.id.tv_eq6);
		tv_eqs[6] = findViewById(R.id.tv_eq7);
		tv_eqs[7] = findViewById(R.id.tv_eq8);
		tv_eqs[8] = findViewById(R.id.tv_eq9);
		tv_eqs[9] = findViewById(R.id.tv_eq10);
		tv_eqs[10] = findViewById(R.id.tv_eq11);
		tv_eqs[11] = findViewById(R.id.tv_eq12);
		tv_eqs[12] = findViewById(R.id.tv_eq13);
		tv_eqs[13] = findViewById(R.id.tv_eq14);
		tv_eqs[14] = findViewById(R.id.tv_eq15);
		tv_eqs[15] = findViewById(R.id.tv_eq16);
		tv_eqs[16] = findViewById(R.id.tv_eq17);
		tv_eqs[17] = findViewById(R.id.tv_eq18);
		tv_eqs[18] = findViewById(R.id.tv_eq19);
		tv_eqs[19] = findViewById(R.id.tv_eq20);
		tv_eqs[20] = findViewById(R.id.tv_eq21);
		tv_eqs[21] = findViewById(R.id.tv_eq22);
		tv_eqs[22] = findViewById(R.id.tv_eq23);
		tv_eqs[23] = findViewById(R.id.tv_eq24);
		tv_eqs[24] = findViewById(R.id.tv_eq25);
		tv_eqs[25] = findViewById(R.id.tv_eq26);
		tv_eqs[26] = findViewById(R.id.tv_eq27);
		tv_eqs[27] = findViewById(R.id.tv_eq28);
		tv_eqs[28] = findViewById(R.id.tv_eq29);
		tv_eqs[29] = findViewById(R.id.tv_eq30);
		tv_eqs[30] = findViewById(R.id.tv_eq31);
		
		tv_bass = findViewById(R.id.tv_bass_sb);
		
		tv_f0s[0] = findViewById(R.id.tv_f01);
		tv_f0s[1] = findViewById(R.id.tv_f02);
		tv_f0s[2] = findViewById(R.id.tv_f03);
		tv_f0s[3] = findViewById(R.id.tv_f04);
		tv_f0s[4] = findViewById(R.id.tv_f05);
		tv_f0s[5] = findViewById(R.id.tv_f06);
		tv_f0s[6] = findViewById(R.id.tv_f07);
		tv_f0s[7] = findViewById(R.id.tv_f08);
		tv_f0s[8] = findViewById(R.id.tv_f09);
		tv_f0s[9] = findViewById(R.id.tv_f010);
		tv_f0s[10] = findViewById(R.id.tv_f011);
		tv_f0s[11] = findViewById(R.id.tv_f012);
		tv_f0s[12] = findViewById(R.id.tv_f013);
		tv_f0s[13] = findViewById(R.id.tv_f014);
		tv_f0s[14] = findViewById(R.id.tv_f015);
		tv_f0s[15] = findViewById(R.id.tv_f016);
		tv_f0s[16] = findViewById(R.id.tv_f017);
		tv_f0s[17] = findViewById(R.id.tv_f018);
		tv_f0s[18] = findViewById(R.id.tv_f019);
		tv_f0s[19] = findViewById(R.id.tv_f020);
		tv_f0s[20] = findViewById(R.id.tv_f021);
		tv_f0s[21] = findViewById(R.id.tv_f022);
		tv_f0s[22] = findViewById(R.id.tv_f023);
		tv_f0s[23] = findViewById(R.id.tv_f024);
		tv_f0s[24] = findViewById(R.id.tv_f025);
		tv_f0s[25] = findViewById(R.id.tv_f026);
		tv_f0s[26] = findViewById(R.id.tv_f027);
		tv_f0s[27] = findViewById(R.id.tv_f028);
		tv_f0s[28] = findViewById(R.id.tv_f029);
		tv_f0s[29] = findViewById(R.id.tv_f030);
		tv_f0s[30] = findViewById(R.id.tv_f031);
		
		tv_qs[0] = findViewById(R.id.tv_q1);
		tv_qs[1] = findViewById(R.id.tv_q2);
		tv_qs[2] = findViewById(R.id.tv_q3);
		tv_qs[3] = findViewById(R.id.tv_q4);
		tv_qs[4] = findViewById(R.id.tv_q5);
		tv_qs[5] = findViewById(R.id.tv_q6);
		tv_qs[6] = findViewById(R.id.tv_q7);
		tv_qs[7] = findViewById(R.id.tv_q8);
		tv_qs[8] = findViewById(R.id.tv_q9);
		tv_qs[9] = findViewById(R.id.tv_q10);
		tv_qs[10] = findViewById(R.id.tv_q11);
		tv_qs[11] = findViewById(R.id.tv_q12);
		tv_qs[12] = findViewById(R.id.tv_q13);
		tv_qs[13] = findViewById(R.id.tv_q14);
		tv_qs[14] = findViewById(R.id.tv_q15);
		tv_qs[15] = findViewById(R.id.tv_q16);
		tv_qs[16] = findViewById(R.id.tv_q17);
		tv_qs[17] = findViewById(R.id.tv_q18);
		tv_qs[18] = findViewById(R.id.tv_q19);
		tv_qs[19] = findViewById(R.id.tv_q20);
		tv_qs[20] = findViewById(R.id.tv_q21);
		tv_qs[21] = findViewById(R.id.tv_q22);
		tv_qs[22] = findViewById(R.id.tv_q23);
		tv_qs[23] = findViewById(R.id.tv_q24);
		tv_qs[24] = findViewById(R.id.tv_q25);
		tv_qs[25] = findViewById(R.id.tv_q26);
		tv_qs[26] = findViewById(R.id.tv_q27);
		tv_qs[27] = findViewById(R.id.tv_q28);
		tv_qs[28] = findViewById(R.id.tv_q29);
		tv_qs[29] = findViewById(R.id.tv_q30);
		tv_qs[30] = findViewById(R.id.tv_q31);
	}

	/**
	 * Wires the subwoofer panel: five band bars and the limit bar use seekBarChangeListener, and
	 * the ten f0 and q labels use onClickListener.
	 */
	private void initLimitView() {
		relativeLayout = findViewById(R.id.layout_bassView);
		linearLayout_subw = findViewById(R.id.layout_subwView);
		
		vsb_eq1_subw = findViewById(R.id.vsb_eq1_subw);
		vsb_eq1_subw.setOnSeekBarChangeListener(seekBarChangeListener);
		vsb_eq2_subw = findViewById(R.id.vsb_eq2_subw);
		vsb_eq2_subw.setOnSeekBarChangeListener(seekBarChangeListener);
		vsb_eq3_subw = findViewById(R.id.vsb_eq3_subw);
		vsb_eq3_subw.setOnSeekBarChangeListener(seekBarChangeListener);
		vsb_eq4_subw = findViewById(R.id.vsb_eq4_subw);
		vsb_eq4_subw.setOnSeekBarChangeListener(seekBarChangeListener);
		vsb_eq5_subw = findViewById(R.id.vsb_eq5_subw);
		vsb_eq5_subw.setOnSeekBarChangeListener(seekBarChangeListener);

		sb_limit = findViewById(R.id.sb_limit);
		sb_limit.setOnSeekBarChangeListener(seekBarChangeListener);
		
		tv_eq1_subw = findViewById(R.id.tv_eq1_subw);
		tv_eq2_subw = findViewById(R.id.tv_eq2_subw);
		tv_eq3_subw = findViewById(R.id.tv_eq3_subw);
		tv_eq4_subw = findViewById(R.id.tv_eq4_subw);
		tv_eq5_subw = findViewById(R.id.tv_eq5_subw);
		
		tv_limit = findViewById(R.id.tv_limit_sb);
		
		tv_f01_subw = findViewById(R.id.tv_f01_subw);
		tv_f01_subw.setOnClickListener(onClickListener);
		tv_f02_subw = findViewById(R.id.tv_f02_subw);
		tv_f02_subw.setOnClickListener(onClickListener);
		tv_f03_subw = findViewById(R.id.tv_f03_subw);
		tv_f03_subw.setOnClickListener(onClickListener);
		tv_f04_subw = findViewById(R.id.tv_f04_subw);
		tv_f04_subw.setOnClickListener(onClickListener);
		tv_f05_subw = findViewById(R.id.tv_f05_subw);
		tv_f05_subw.setOnClickListener(onClickListener);
		
		tv_q1_subw = findViewById(R.id.tv_q1_subw);
		tv_q1_subw.setOnClickListener(onClickListener);
		tv_q2_subw = findViewById(R.id.tv_q2_subw);
		tv_q2_subw.setOnClickListener(onClickListener);
		tv_q3_subw = findViewById(R.id.tv_q3_subw);
		tv_q3_subw.setOnClickListener(onClickListener);
		tv_q4_subw = findViewById(R.id.tv_q4_subw);
		tv_q4_subw.setOnClickListener(onClickListener);
		tv_q5_subw = findViewById(R.id.tv_q5_subw);
		tv_q5_subw.setOnClickListener(onClickListener);
	}

	/**
	 * Finds the contrast and reset labels and the channel buttons, labels buttons 0..3 FL, FR, RL
	 * and RR, then reselects the last used target from App, or FL on first entry.
	 */
	private void initBtn() {
		findViewById(R.id.tv_eq_reset).setOnClickListener(onClickListener);
		tvContrast = findViewById(R.id.tv_eq_contrast);
		tvContrast.setOnClickListener(onClickListener);
		tvContrast.setVisibility(View.INVISIBLE);
		
		btn_chs[0] = findViewById(R.id.btn_ch1);
		btn_chs[0].setOnClickListener(onClickListener);
		btn_chs[0].setOnLongClickListener(onLongClickListener);
		btn_chs[1] = findViewById(R.id.btn_ch2);
		btn_chs[1].setOnClickListener(onClickListener);
		btn_chs[1].setOnLongClickListener(onLongClickListener);
		btn_chs[2] = findViewById(R.id.btn_ch3);
		btn_chs[2].setOnClickListener(onClickListener);
		btn_chs[2].setOnLongClickListener(onLongClickListener);
		btn_chs[3] = findViewById(R.id.btn_ch4);
		btn_chs[3].setOnClickListener(onClickListener);
		btn_chs[3].setOnLongClickListener(onLongClickListener);
		btn_chs[4] = findViewById(R.id.btn_ch5);
		btn_chs[4].setOnClickListener(onClickListener);
		btn_chs[5] = findViewById(R.id.btn_ch6);
		btn_chs[5].setOnClickListener(onClickListener);
		btn_chs[6] = findViewById(R.id.btn_ch7);
		btn_chs[6].setOnClickListener(onClickListener);
		btn_chs[7] = findViewById(R.id.btn_ch8);
		btn_chs[7].setOnClickListener(onClickListener);
		btn_subw_eq = findViewById(R.id.btn_subw_eq);
		btn_subw_eq.setOnClickListener(onClickListener);
		
		for(int i=0;i<8;i++){
			btn_chs[i].setTextColor(btn_chs[i].getResources().getColor(R.color.white));
		}
		
		btn_chs[0].setText("FL");
		btn_chs[1].setText("FR");
		btn_chs[2].setText("RL");
		btn_chs[3].setText("RR");
		for(int i=0;i<tv_eqs.length;i++){
			tv_eqs[i].setTextColor(Color.WHITE);
			tv_f0s[i].setTextColor(Color.WHITE);
			tv_qs[i].setTextColor(Color.WHITE);
		}
		
		// onClick reads only the view id, so a button kept on App from an earlier instance of this
		// screen selects the matching target here and is then replaced by this instance's button.
		if (app.lastBtn_eq!=null)
		{	
			onClickListener.onClick(app.lastBtn_eq);
		}
		else
		{
			// The placeholder is replaced at once by the FL click below, which stores btn_chs[0].
			app.lastBtn_eq=new Button(this);
			onClickListener.onClick(btn_chs[0]);
		}
	}


	/**
	 * Link dialog for the long-pressed channel temCH. The first item copies its settings to
	 * partner ch and links the pair as ch_eq_current (5 front, 6 rear); the second copies them to
	 * every other channel and links all four. A datacover packet is sent for each destination
	 * before the App arrays are copied the same way, and temCH is then reselected.
	 */
	private void alertWindow(String title, final int ch,final byte ch_eq_current) {
		if (viewsBuilt) {
			final String[] items={"Cover "+title,"Cover ALL"};
	    	AlertDialog.Builder builder=new AlertDialog.Builder(context);
	    	builder.setTitle("Integrate Channel");
	    	builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(context, items[which], Toast.LENGTH_SHORT).show();
					switch (which) {
					case 0:
						
						sendData(Buffer.buffer_eq_datacover(temCH, ch));
						updateBtnStyleAndData(ch_eq_current);						
						break;
					case 1:
						// Three packets, one for each channel other than temCH; for example, temCH
						// 2 sends to 0, 1 and 3.
						for (int i = 0; i < 4; i++) {
							if (i!=temCH) {
								sendData(Buffer.buffer_eq_datacover(temCH, i));
							}
						}
						coverALL();
						break;
					default:
						break;
					}
					// The field holds this dialog, since it is assigned just before show.
					alertDialog.dismiss();
				}

				// Copies the pressed channel's 31 bands and its bass onto its partner: 0 to 1, 1
				// to 0, 2 to 3 and 3 to 2. The bass is reassigned on every pass of the loop but
				// ends up the same.
				private void updateData() {
					switch (temCH) {
					case 0:
						for(int j=0;j<tv_eqs.length;j++)
						{
							app._boosts[1][j]=app._boosts[0][j];
							app._f0s[1][j]=app._f0s[0][j];
							app._qs[1][j]= app._qs[0][j];
							app._basses[1] = app._basses[0];
						}
						break;
					case 1:
						for(int j=0;j<tv_eqs.length;j++)
						{
							app._boosts[0][j]=app._boosts[1][j];
							app._f0s[0][j]=app._f0s[1][j];
							app._qs[0][j]= app._qs[1][j];
							app._basses[0] = app._basses[1];
						}
						break;
					case 2:
						for(int j=0;j<tv_eqs.length;j++)
						{
							app._boosts[3][j]=app._boosts[2][j];
							app._f0s[3][j]=app._f0s[2][j];
							app._qs[3][j]= app._qs[2][j];
							app._basses[3] = app._basses[2];
						}
						break;
					case 3:
						for(int j=0;j<tv_eqs.length;j++)
						{
							app._boosts[2][j]=app._boosts[3][j];
							app._f0s[2][j]=app._f0s[3][j];
							app._qs[2][j]= app._qs[3][j];
							app._basses[2] = app._basses[3];
						}
						break;
					default:
						break;
					}
				}
				
				// Callers pass 5 or 6, so one flag has just been set and equal flags can only mean
				// both pairs are linked (state 3). For example, linking the rear while the front
				// is already linked gives 3.
				private void updateBtnStyleAndData(byte ch_eq_current) {
					updateData();
					if (ch_eq_current==5) {
						app.combineState_EQ_front_rear[0]=true;
					}
					if (ch_eq_current==6) {
						app.combineState_EQ_front_rear[1]=true;
					}
					
					if(app.combineState_EQ_front_rear[0]&&!app.combineState_EQ_front_rear[1]){
						app.combineState_EQ=1;
					}
					if (!app.combineState_EQ_front_rear[0]&&app.combineState_EQ_front_rear[1]) {
						app.combineState_EQ=2;
					}
					if (app.combineState_EQ_front_rear[0]==app.combineState_EQ_front_rear[1]) {
						app.combineState_EQ=3;
					}
					
					btn_chs[temCH].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
					btn_chs[ch].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
					selectedBtn=btn_chs[ch];
					ch_eq=ch_eq_current;
 					// The click sets ch_eq back to temCH and runs updateBtnStyle, which turns it
 					// into the group code again and records temCH in ch_index_joint.
 					onClickListener.onClick(btn_chs[temCH]);
				}
				
				// Copies temCH's bands and bass to the other three channels, sets state 4 and
				// reselects temCH, whose click makes ch_eq 7. The pair flags stay as they were;
				// the separate-all dialog clears them.
				private void coverALL() {
					for(int i=0;i<4;i++)
					{
						if (i!=temCH) {
							for (int j = 0; j < tv_eqs.length; j++) 
							{
								app._boosts[i][j]= app._boosts[temCH][j];
								app._f0s[i][j]= app._f0s[temCH][j];
								app._qs[i][j]= app._qs[temCH][j];
							}
							app._basses[i] = app._basses[temCH];
							btn_chs[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_selected,null));
						}
					}
					ch_eq=7;
					app.combineState_EQ=4;
					onClickListener.onClick(btn_chs[temCH]);
				}
			});
	    	// This button, labelled Cancel, only closes the dialog; nothing is sent or copied.
	    	builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					alertDialog.dismiss();
				}
			});
	    	alertDialog = builder.create();
			alertDialog.show();
		}
		
	}

	/**
	 * Back finishes the screen and consumes the key; the stored values and last button remain on
	 * App.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(LOG_TAG, "终结此页面");
			finish();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts the toast to the UI thread. The callers here already run there from dialog clicks, and
	 * in that case runOnUiThread runs it at once.
	 */
	private void toastRunOnUi(final String msg){
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() {
				ToastUtils.showToast(getApplicationContext(), msg);
				
			}
		});
	}
	
	private void addSegNum(){
		
	}

}
