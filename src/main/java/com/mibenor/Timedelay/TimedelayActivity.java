/*
 * Lets the user set a delay distance in centimetres for each of five channels with seek bars,
 * shows each one also in microseconds, and sends each released value to the device as a byte frame
 * through the app's BLE manager. Values live in App._tdls: onCreate restores the bars and labels
 * from it, and onProgressChanged writes back into it. onProgressChanged records the latest
 * progress in iProgress, which onStopTrackingTouch then sends through MySeekBarChange. Sending is
 * blocked while sendcan is 1, which holds only until onCreate ends. A reset button needing two
 * clicks zeroes and sends all five channels, and tapping tv_toPress switches to
 * TimedelayCarActivity.
 */
package com.mibenor.Timedelay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;
import com.mibenor.demo.ToastUtils;

public class TimedelayActivity extends Activity  implements SeekBar.OnSeekBarChangeListener{
	private static final String LOG_TAG = "MY_LOG_TAG";
	private App app;
	private SeekBar sb_ch1;
	private SeekBar sb_ch2;
	private SeekBar sb_ch3;
	private SeekBar sb_ch4;
	private SeekBar sb_ch5;
	private TextView tv_toPress;
	private TextView tv_ch1cm;
	private TextView tv_ch1us;
	private TextView tv_ch2cm;
	private TextView tv_ch2us;
	private TextView tv_ch3cm;
	private TextView tv_ch3us;
	private TextView tv_ch4cm;
	private TextView tv_ch4us;
	private TextView tv_ch5cm;
	private TextView tv_ch5us;
	private Button btnReset;
	/**
	 * Starts at 1 so MySeekBarChange sends nothing while onCreate restores the bars; onCreate sets
	 * it to 0 at its end and nothing sets it back to 1.
	 */
	private int sendcan =1;
	/**
	 * Last progress reported by any bar; onStopTrackingTouch sends it, which relies on the
	 * released bar being the one that last moved.
	 */
	private int iProgress;
	private String ch_tdl;
	private Context context=this;
	private TextView[] textViews;
	private TextView[] textViews2;
	/**
	 * Reset click count: 1 after a first click, set back to 0 by the second click or by the first
	 * click's timer.
	 */
	private volatile int cont=0;
	/** The timer of the latest first click; only it may clear cont. */
	private volatile Thread resetTimer;
	

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_timedelay);
		app = App.getInstance();
		
		btnReset=findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(onClickListener);
		
		sb_ch1=findViewById(R.id.sb_ch1);
		sb_ch1.setOnSeekBarChangeListener(this);
		sb_ch2=findViewById(R.id.sb_ch2);
		sb_ch2.setOnSeekBarChangeListener(this);
		sb_ch3=findViewById(R.id.sb_ch3);
		sb_ch3.setOnSeekBarChangeListener(this);
		sb_ch4=findViewById(R.id.sb_ch4);
		sb_ch4.setOnSeekBarChangeListener(this);
		sb_ch5=findViewById(R.id.sb_ch5);
		sb_ch5.setOnSeekBarChangeListener(this);
		tv_toPress=findViewById(R.id.tv_toPress);
		// Switches to TimedelayCarActivity and closes this screen instead of keeping it
		// underneath.
		tv_toPress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, TimedelayCarActivity.class);
				startActivity(intent);
				finish();
			}
		});
		tv_ch1cm=findViewById(R.id.tv_ch1cm);
		tv_ch1us=findViewById(R.id.tv_ch1us);
		tv_ch2cm=findViewById(R.id.tv_ch2cm);
		tv_ch2us=findViewById(R.id.tv_ch2us);
		tv_ch3cm=findViewById(R.id.tv_ch3cm);
		tv_ch3us=findViewById(R.id.tv_ch3us);
		tv_ch4cm=findViewById(R.id.tv_ch4cm);
		tv_ch4us=findViewById(R.id.tv_ch4us);
		tv_ch5cm=findViewById(R.id.tv_ch5cm);
		tv_ch5us=findViewById(R.id.tv_ch5us);
		

		textViews2=new TextView[]{tv_ch1cm,tv_ch1us,tv_ch2cm,tv_ch2us,tv_ch3cm,tv_ch3us,tv_ch4cm,tv_ch4us,tv_ch5cm,tv_ch5us};
			
			for (int i = 0; i < textViews2.length; i++) {
				 
				 textViews2[i].setTextColor(Color.WHITE);
				
		      } 
		
		
		
		// distance in cm shown with its delay in microseconds (0.0346 cm per us)
		sb_ch1.setProgress(app._tdls[0]);
		tv_ch1cm.setText(app._tdls[0]+"cm");
		// Example: 10 cm gives 10 / 0.0346 = 289.02, floored to 289us.
		tv_ch1us.setText((int)Math.floor(app._tdls[0] / 0.0346 ) +"us");
		sb_ch2.setProgress(app._tdls[1]);
		tv_ch2cm.setText(app._tdls[1]+"cm");
		tv_ch2us.setText((int)Math.floor(app._tdls[1] / 0.0346) +"us");
		sb_ch3.setProgress(app._tdls[2]);
		tv_ch3cm.setText(app._tdls[2]+"cm");
		tv_ch3us.setText((int)Math.floor (app._tdls[2] / 0.0346 ) +"us");
		sb_ch4.setProgress(app._tdls[3]);
		tv_ch4cm.setText(app._tdls[3]+"cm");
		tv_ch4us.setText((int) Math.floor (app._tdls[3] / 0.0346 ) +"us");
		sb_ch5.setProgress(app._tdls[4]);
		tv_ch5cm.setText(app._tdls[4]+"cm");
		tv_ch5us.setText((int)Math.floor (app._tdls[4] / 0.0346 ) +"us");
		
		// Sending is enabled only now, after all five bars and labels hold the stored values.
		sendcan =0;
		
	}
	
	 /**
	  * Reset needs two clicks within about one second. The first click shows a hint and starts a
	  * thread that sets cont back to 0 after 1000 ms, unless a later first click has started its
	  * own. A second click in that window zeroes all five channels.
	  */
	 View.OnClickListener onClickListener=new View.OnClickListener() {
		 
	        @Override
	        public void onClick(View v) {
	        	
	           
	        	   // A third click never counts as a second one: the second click sets cont to 0,
	        	   // so the next click opens a new window.
	        	   cont++;
	        		  if (cont == 1){
	        			  
	            		  resetTimer = new Thread(){
	                  		@Override
	                  		public void run(){
	                  			super.run();
	                  			try {
	                  				toastRunOnUi("Click again to reset");
	                  				Thread.sleep(1000L);
	                  				// If a click pair has finished and a new first click started
	                  				// another timer within this second, resetTimer no longer
	                  				// points here, so this stale timer must not clear the newer
	                  				// window's count.
	                  				if (resetTimer == this) {
	                  					cont=0;
	                  				}
	                  			} catch (InterruptedException e) {
	                  				e.printStackTrace();
	                  			}
	                  			
	                  			
	                  		}  
	              			

	              	};
	              	resetTimer.start();
	              		
	            		  
	            	  
	            	  }
	        		  else if(cont == 2){
	        			  
	                		  
	                		  // Zeroing runs on a worker thread so the 10 ms pauses between
	                		  // channel frames do not block the UI thread; when a bar changes,
	                		  // onProgressChanged also stores 0 in app._tdls.
	                		  new Thread(){
	                      		@Override
	                      		public void run(){
	                      			super.run();
	                      			try {
	                      				SeekBar [] sb=new SeekBar[5];
	                      				sb[0]=sb_ch1;
	                      				sb[1]=sb_ch2;
	                      				sb[2]=sb_ch3;
	                      				sb[3]=sb_ch4;
	                      				sb[4]=sb_ch5;
	                      				for (int i = 0; i < sb.length; i++) {
	                      					
	                      					sb[i].setProgress(0);
	                      					// Channel codes "00" to "04" match the ones
	                      					// onStopTrackingTouch uses for the same bars.
	                      					MySeekBarChange("0" + i, 0);
	                      					Thread.sleep(10L);
	                      					}
	                      			} catch (InterruptedException e) {
	                      				e.printStackTrace();
	                      			}
	                      			
	                      			
	                      		}
	                  			

	                  	}.start();
	            			  // Cleared at once, so the Finish toast below can appear before the
	            			  // worker thread has sent all five frames.
	            			  cont=0;
	                		  
	                		  
	                	
	            			  toastRunOnUi("Finish");
	                	  } 
	           
	        	
	           
	        }
	    };
	
	
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Kept for onStopTrackingTouch to send; writing into app._tdls keeps the value for the
		// next onCreate.
		iProgress = progress;
		switch (seekBar.getId()) {
		case R.id.sb_ch1:
			app._tdls[0]=iProgress;
			tv_ch1cm.setText(sb_ch1.getProgress()+"cm");
			tv_ch1us.setText((int)Math.floor(sb_ch1.getProgress() / 0.0346) +"us");
			break;
		case R.id.sb_ch2:
			app._tdls[1]=iProgress;
			tv_ch2cm.setText(sb_ch2.getProgress()+"cm");
			tv_ch2us.setText((int)Math.floor((sb_ch2.getProgress() / 0.0346)) +"us");
			break;
		case R.id.sb_ch3:
			app._tdls[2]=iProgress;
			tv_ch3cm.setText(sb_ch3.getProgress()+"cm");
			tv_ch3us.setText((int)Math.floor((sb_ch3.getProgress() / 0.0346)) +"us");
			break;
		case R.id.sb_ch4:
			app._tdls[3]=iProgress;
			tv_ch4cm.setText(sb_ch4.getProgress()+"cm");
			tv_ch4us.setText((int)Math.floor((sb_ch4.getProgress() / 0.0346)) +"us");
			break;
		case R.id.sb_ch5:
			app._tdls[4]=iProgress;
			tv_ch5cm.setText(sb_ch5.getProgress()+"cm");
			tv_ch5us.setText((int)Math.floor((sb_ch5.getProgress() / 0.0346)) +"us");
			break;
		default:
			break;
		}
	}
	
	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	// Only the release sends a frame, so dragging updates the labels without a write for every
    	// step.
    	switch (seekBar.getId()) {
		case R.id.sb_ch1:
			MySeekBarChange("00", iProgress);
			break;
		case R.id.sb_ch2:
			MySeekBarChange("01", iProgress);
			break;
		case R.id.sb_ch3:
			MySeekBarChange("02", iProgress);
			break;
		case R.id.sb_ch4:
			MySeekBarChange("03", iProgress);
			break;
		case R.id.sb_ch5:
			MySeekBarChange("04", iProgress);
			break;
		default:
			break;
		}
    }
    
    // frame: "AA" + channel + "0600" + value as 4 little-endian bytes + "BB"
    private void MySeekBarChange(String channel, int value) {
    	if(sendcan == 1)  {
    		Log.v(LOG_TAG,"sendcan==1") ;
    		return;}
    	else Log.v(LOG_TAG,"sendcan==0") ;
    	
    	// Example: value 300 (0x12C) becomes bytes 2C 01 00 00, so channel "02" gives the
    	// nine-byte frame AA 02 06 00 2C 01 00 00 BB.
    	byte[] array = { (byte) (value & 0xFF),
                         (byte) ((value >> 8) & 0xFF), 
                         (byte) ((value >> 16) & 0xFF), 
                         (byte) ((value >> 24) & 0xFF)};
        String temp = TransUtils.Bytes2Hex(array, 4);
        String head = "AA" + channel + "0600";
        String end  = "BB";
	    byte[] v = TransUtils.hexStringToBytes(head + temp + end);
		sendData(v);
    }
    
    private void sendData(byte[] msg) {
    	// Every frame goes out through the app-wide bt20Manager; this screen keeps no connection
    	// state of its own.
    	app.bt20Manager.writeByteMessage(msg);
    }
    

    private void toastRunOnUi(final String s){
    	// The reset timer calls this from a worker thread, so the toast is posted to the UI
    	// thread.
    	this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			ToastUtils.showToast(getApplicationContext(), s);
    		}
    	});
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//++++++++++++++back key
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		Log.d(LOG_TAG, "终结此页面");
        	finish();
        	return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    
    
	
	
	
	
	
}
