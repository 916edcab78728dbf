/*
 * Lets the user step five delay channels, held in app._tdls and shown both in centimetres and as a
 * derived microsecond figure, then sends each channel's value as a framed byte packet. Long-touch
 * handlers on the ten adjust buttons change one array slot per step and refresh its two labels
 * without sending. The shared touch listener sends that slot on finger lift through send(), which
 * clamps, packs and frames the value before sendData() hands the bytes to DebugActivity.writeData.
 * Reset sends zero for every channel and clears the array, and load() repaints all labels from the
 * array at startup and after reset.
 */
package com.mibenor.Timedelay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;
import com.mibenor.demo.DebugActivity;
import com.mibenor.util.LongTouchBtn;

/**
 * 延时页面处理类
 */
@SuppressLint("SetTextI18n")
public class TimedelayCarActivity extends Activity {
    /**
     * Holds _tdls, the five channel values this screen reads and writes; index 0 pairs with the fl
     * labels, 1 with fr, 2 with rl, 3 with rr and 4 with subw.
     */
    private App app;
    private Context context = TimedelayCarActivity.this;
    private TextView tv_toSlide,tv_fl_cm_car_tdl,tv_fl_us_car_tdl,tv_fr_cm_car_tdl,tv_fr_us_car_tdl,
            tv_rl_cm_car_tdl,tv_rl_us_car_tdl,tv_rr_cm_car_tdl,tv_rr_us_car_tdl,tv_subw_cm_car_tdl,tv_subw_us_car_tdl;
    /**
     * Upper bound for every channel, in cm; the add handlers clamp to it and send() clamps to it
     * again, while the lower bound is 0.
     */
    private static int TDLVALUE = 420;
    /**
     * Repeat interval in ms passed to each setOnLongTouchListener call below.
     */
    private static int SLEEPTIME = 100;
    private int btnID;

    private LongTouchBtn btn_fl_tdl_add,btn_fl_tdl_subtract,btn_fr_tdl_add,btn_fr_tdl_subtract,
            btn_rl_tdl_add,btn_rl_tdl_subtract,btn_rr_tdl_add,btn_rr_tdl_subtract,
            btn_subw_tdl_add,btn_subw_tdl_subtract;
    private Button btn_reset_tdl_car;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android refuses window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_timedelay_car);
        app = App.getInstance();
        // This label only closes the screen; it does not send or reset anything.
        tv_toSlide = findViewById(R.id.tv_toMain);
        tv_toSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimedelayCarActivity.this.finish();
            }
        });
        // Each channel has a cm label and a us label; the us text is floor(cm / 0.0346), so 1 cm
        // shows 28us and 420 cm shows 12138us.
        tv_fl_cm_car_tdl = findViewById(R.id.tv_flcm);
        tv_fl_us_car_tdl = findViewById(R.id.tv_flus);
        tv_fr_cm_car_tdl = findViewById(R.id.tv_frcm);
        tv_fr_us_car_tdl = findViewById(R.id.tv_frus);
        tv_rl_cm_car_tdl = findViewById(R.id.tv_rlcm);
        tv_rl_us_car_tdl = findViewById(R.id.tv_rlus);
        tv_rr_cm_car_tdl = findViewById(R.id.tv_rrcm);
        tv_rr_us_car_tdl = findViewById(R.id.tv_rrus);
        tv_subw_cm_car_tdl = findViewById(R.id.tv_subwcm);
        tv_subw_us_car_tdl = findViewById(R.id.tv_subwus);

        btn_fl_tdl_add = findViewById(R.id.btn_fl_tdl_add);
        // The click listener is attached to every adjust button but acts only on the reset id, so
        // a click here does nothing; sending is done by the touch listener.
        btn_fl_tdl_add.setOnClickListener(onClickListener);
        btn_fl_tdl_add.setOnTouchListener(onTouchListener);
        // Fires when the button is pressed, then again every SLEEPTIME ms while it is held. Each call raises
        // channel 0 by one, capped at TDLVALUE, and refreshes both labels. No frame is sent here;
        // the value goes out when the finger lifts.
        btn_fl_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[0]++;
                // The clamp comes after the increment: at 420 a further step gives 421, which is
                // set back to 420, so neither the array nor the label ever passes the cap.
                if (app._tdls[0] > TDLVALUE){
                    app._tdls[0] = TDLVALUE;
                    tv_fl_cm_car_tdl.setText(app._tdls[0]+"cm");
                    tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[0] /0.0346)+"us");
                }else{
                    tv_fl_cm_car_tdl.setText(app._tdls[0]+"cm");
                    tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[0] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        btn_fl_tdl_subtract = findViewById(R.id.btn_fl_tdl_subtract);
        btn_fl_tdl_subtract.setOnClickListener(onClickListener);
        btn_fl_tdl_subtract.setOnTouchListener(onTouchListener);
        // Mirror of the add handler for channel 0: it steps down by one and floors at 0, so
        // holding it at 0 keeps showing 0cm and 0us.
        btn_fl_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[0]--;
                if (app._tdls[0] < 0){
                    app._tdls[0] = 0;
                    tv_fl_cm_car_tdl.setText(app._tdls[0]+"cm");
                    tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[0] /0.0346)+"us");
                }else{
                    tv_fl_cm_car_tdl.setText(app._tdls[0]+"cm");
                    tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[0] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        // Channel 1 pair, with the same cap at TDLVALUE on add and floor at 0 on subtract as
        // channel 0.
        btn_fr_tdl_add = findViewById(R.id.btn_fr_tdl_add);
        btn_fr_tdl_add.setOnClickListener(onClickListener);
        btn_fr_tdl_add.setOnTouchListener(onTouchListener);
        btn_fr_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[1]++;
                if (app._tdls[1] > TDLVALUE){
                    app._tdls[1] = TDLVALUE;
                    tv_fr_cm_car_tdl.setText(app._tdls[1]+"cm");
                    tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[1] /0.0346)+"us");
                }else{
                    tv_fr_cm_car_tdl.setText(app._tdls[1]+"cm");
                    tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[1] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        btn_fr_tdl_subtract = findViewById(R.id.btn_fr_tdl_subtract);
        btn_fr_tdl_subtract.setOnClickListener(onClickListener);
        btn_fr_tdl_subtract.setOnTouchListener(onTouchListener);
        btn_fr_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[1]--;
                if (app._tdls[1] < 0){
                    app._tdls[1] = 0;
                    tv_fr_cm_car_tdl.setText(app._tdls[1]+"cm");
                    tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[1] /0.0346)+"us");
                }else{
                    tv_fr_cm_car_tdl.setText(app._tdls[1]+"cm");
                    tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[1] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        // Channel 2 pair; its values land in app._tdls[2] and are sent with item code 02 on lift.
        btn_rl_tdl_add = findViewById(R.id.btn_rl_tdl_add);
        btn_rl_tdl_add.setOnClickListener(onClickListener);
        btn_rl_tdl_add.setOnTouchListener(onTouchListener);
        btn_rl_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[2]++;
                if (app._tdls[2] > TDLVALUE){
                    app._tdls[2] = TDLVALUE;
                    tv_rl_cm_car_tdl.setText(app._tdls[2]+"cm");
                    tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[2] /0.0346)+"us");
                }else{
                    tv_rl_cm_car_tdl.setText(app._tdls[2]+"cm");
                    tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[2] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        btn_rl_tdl_subtract = findViewById(R.id.btn_rl_tdl_subtract);
        btn_rl_tdl_subtract.setOnClickListener(onClickListener);
        btn_rl_tdl_subtract.setOnTouchListener(onTouchListener);
        btn_rl_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[2]--;
                if (app._tdls[2] < 0){
                    app._tdls[2] = 0;
                    tv_rl_cm_car_tdl.setText(app._tdls[2]+"cm");
                    tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[2] /0.0346)+"us");
                }else{
                    tv_rl_cm_car_tdl.setText(app._tdls[2]+"cm");
                    tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[2] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        // Channel 3 pair; its values land in app._tdls[3] and are sent with item code 03 on lift.
        btn_rr_tdl_add = findViewById(R.id.btn_rr_tdl_add);
        btn_rr_tdl_add.setOnClickListener(onClickListener);
        btn_rr_tdl_add.setOnTouchListener(onTouchListener);
        btn_rr_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[3]++;
                if (app._tdls[3] > TDLVALUE){
                    app._tdls[3] = TDLVALUE;
                    tv_rr_cm_car_tdl.setText(app._tdls[3]+"cm");
                    tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[3] /0.0346)+"us");
                }else{
                    tv_rr_cm_car_tdl.setText(app._tdls[3]+"cm");
                    tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[3] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        btn_rr_tdl_subtract = findViewById(R.id.btn_rr_tdl_subtract);
        btn_rr_tdl_subtract.setOnClickListener(onClickListener);
        btn_rr_tdl_subtract.setOnTouchListener(onTouchListener);
        btn_rr_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[3]--;
                if (app._tdls[3] < 0){
                    app._tdls[3] = 0;
                    tv_rr_cm_car_tdl.setText(app._tdls[3]+"cm");
                    tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[3] /0.0346)+"us");
                }else{
                    tv_rr_cm_car_tdl.setText(app._tdls[3]+"cm");
                    tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[3] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        // Channel 4 pair for the subw labels; its values are sent with item code 04 on lift.
        btn_subw_tdl_add = findViewById(R.id.btn_subw_tdl_add);
        btn_subw_tdl_add.setOnClickListener(onClickListener);
        btn_subw_tdl_add.setOnTouchListener(onTouchListener);
        btn_subw_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[4]++;
                if (app._tdls[4] > TDLVALUE){
                    app._tdls[4] = TDLVALUE;
                    tv_subw_cm_car_tdl.setText(app._tdls[4]+"cm");
                    tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] /0.0346)+"us");
                }else{
                    tv_subw_cm_car_tdl.setText(app._tdls[4]+"cm");
                    tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        btn_subw_tdl_subtract = findViewById(R.id.btn_subw_tdl_subtract);
        btn_subw_tdl_subtract.setOnClickListener(onClickListener);
        btn_subw_tdl_subtract.setOnTouchListener(onTouchListener);
        btn_subw_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            @Override
            public void onLongTouch() {
                app._tdls[4]--;
                if (app._tdls[4] < 0){
                    app._tdls[4] = 0;
                    tv_subw_cm_car_tdl.setText(app._tdls[4]+"cm");
                    tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] /0.0346)+"us");
                }else{
                    tv_subw_cm_car_tdl.setText(app._tdls[4]+"cm");
                    tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] /0.0346)+"us");
                }
            }
        }, SLEEPTIME);

        // Reset gets only the click listener, with no touch or long-touch handler, so it acts once
        // per click.
        btn_reset_tdl_car = findViewById(R.id.btn_reset_car);
        btn_reset_tdl_car.setOnClickListener(onClickListener);

        // Paints all ten labels from the current array, so the screen shows values that were set
        // before it opened.
        load();
    }

    /**
     * Handles only the reset button; ids of the adjust buttons fall through the switch untouched.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_reset_car:
                    // Counts channels already at 0; when all five are 0 nothing is sent, so
                    // pressing reset twice in a row sends frames only once.
                    int count = 0;
                    for (int i = 0;i<5;i++){
                        if (app._tdls[i]==0){
                            count++;
                        }
                    }
                    if (count!=5){
                        for (int i = 0;i<5;i++){
                            // Item "0"+i yields "00" to "04", the same channel codes the touch
                            // listener uses; five zero frames go out in channel order, and load()
                            // afterwards repaints from the cleared array.
                            send("0"+i,0);
                            app._tdls[i] = 0;
                        }
                        load();
                    }
                    break;
            }
        }
    };

    LongTouchBtn.LongTouchListener longTouchListener = new LongTouchBtn.LongTouchListener() {
        @Override
        public void onLongTouch() {
        }
    };

    /**
     * Shared by all ten adjust buttons. On finger lift it sends the value that button's channel
     * shows, as its long-touch handler stepped it from the press on.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The switch on the view id is needed because one listener instance serves all ten
            // buttons; the add and subtract buttons of a channel send the same item code, since
            // the frame carries the value and not the direction.
            switch (v.getId()) {
                case R.id.btn_fl_tdl_add:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // app._tdls changes only in the long-touch handlers and in reset.
                        send("00",app._tdls[0]);
                    }
                    break;
                case R.id.btn_fl_tdl_subtract:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("00",app._tdls[0]);
                    }
                    break;
                case R.id.btn_fr_tdl_add:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("01",app._tdls[1]);
                    }
                    break;
                case R.id.btn_fr_tdl_subtract:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("01",app._tdls[1]);
                    }
                    break;
                case R.id.btn_rl_tdl_add:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("02",app._tdls[2]);
                    }
                    break;
                case R.id.btn_rl_tdl_subtract:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("02",app._tdls[2]);
                    }
                    break;
                case R.id.btn_rr_tdl_add:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("03",app._tdls[3]);
                    }
                    break;
                case R.id.btn_rr_tdl_subtract:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("03",app._tdls[3]);
                    }
                    break;
                case R.id.btn_subw_tdl_add:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("04",app._tdls[4]);
                    }
                    break;
                case R.id.btn_subw_tdl_subtract:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        send("04",app._tdls[4]);
                    }
                    break;

            }
            // Returning false leaves the event unconsumed, so the view's own onTouchEvent still
            // runs for every event this listener sees.
            return false;
        }
    };

    private void mLongTouch(int setdata, String index, TextView tv, TextView tv1){
        if (btnID == 0){
            setdata++;
        }else if (btnID == 1){
            setdata--;
        }
        if (setdata > TDLVALUE){
            setdata = TDLVALUE;
            send(index,setdata);
            tv.setText(setdata+"cm");
            tv1.setText((int) Math.floor(setdata /0.0346)+"us");
        }else{
            send(index,setdata);
            tv.setText(setdata+"cm");
            tv1.setText((int) Math.floor(setdata /0.0346)+"us");
        }
    }

    /**
     * Rebuilds every label from app._tdls with the same cm and floor(cm / 0.0346) us format the
     * long-touch handlers use, and sends nothing.
     */
    private void load(){
        tv_fl_cm_car_tdl.setText(app._tdls[0]+"cm");
        tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[0] /0.0346)+"us");
        tv_fr_cm_car_tdl.setText(app._tdls[1]+"cm");
        tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[1] /0.0346)+"us");
        tv_rl_cm_car_tdl.setText(app._tdls[2]+"cm");
        tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[2] /0.0346)+"us");
        tv_rr_cm_car_tdl.setText(app._tdls[3]+"cm");
        tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[3] /0.0346)+"us");
        tv_subw_cm_car_tdl.setText(app._tdls[4]+"cm");
        tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] /0.0346)+"us");
    }


    /**
     * Builds one frame for a channel from its two-digit item code and its value in cm, then passes
     * the bytes on.
     */
    private void send(String item,int data){
        // Clamps the value to 0..TDLVALUE, so -5 is sent as 0 and 500 as 420, whatever the caller
        // passes.
        if (data <= 0){
            data = 0;
        }
        if (data >= TDLVALUE){
            data = TDLVALUE;
        }
        // Packs the int in little-endian order, lowest byte first: 300 (0x012C) becomes 2C 01 00
        // 00.
        byte[] mbyte = new byte[4];
        mbyte[0] = (byte)(data  & 0xFF);
        mbyte[1] = (byte)((data >> 8) & 0xFF);
        mbyte[2] = (byte)((data >> 16) & 0xFF);
        mbyte[3] = (byte)((data >> 24) & 0xFF);
        // The frame text is AA, the item code, 0600, the four data bytes as hex, then BB; for item
        // 02 and value 300 that is AA 02 0600 2C010000 BB before it is turned back into bytes.
        sendData(TransUtils.hexStringToBytes("AA" + item + "0600" + TransUtils.Bytes2Hex(mbyte,4) + "BB"));
    }

    /**
     * Single exit point for outgoing frames; every send() on this screen ends here.
     */
    private void sendData(byte[] data){
        DebugActivity.writeData(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes only this screen and returns true, so the key is consumed and the default
        // back handling does not also run.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Log.d("MY_LOG_TAG", "终结此页面");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
