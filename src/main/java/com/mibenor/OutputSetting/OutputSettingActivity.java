/*
 * Shows five output channels, each with a level bar, a phase button and a mute button, and copies
 * every change into the shared App settings before sending it as a packet through
 * DebugActivity.writeData. The settings hold three rows indexed by channel: levels in dB in row 0,
 * phase flags in row 1 and mute flags in row 2. onCreate fills the widgets from those rows while
 * sendcan is 1, so the bar listener neither stores nor sends, and then clears the flag. Bar
 * changes, phase clicks and mute clicks all set the shared order field and call MySeekBarChange,
 * which packs the value and the channel code into one packet. The screen also embeds the
 * noise-gate panel.
 */
package com.mibenor.OutputSetting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibenor.NoiseReduction.NoiseReductionActivity;
import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;
import com.mibenor.demo.DebugActivity;
import com.mibenor.demo.ToastUtils;

public class OutputSettingActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Shared App instance whose _settings rows this screen reads at startup and writes on every
     * change.
     */
    private App app;
    private SeekBar sb_ch1,sb_ch2,sb_ch3,sb_ch4,sb_ch5;
    private TextView tv_ch1,tv_ch2,tv_ch3,tv_ch4,tv_ch5;
    private Button btn_ch1_p,btn_ch2_p,btn_ch3_p,btn_ch4_p,btn_ch5_p;
    private Button btn_ch1_m,btn_ch2_m,btn_ch3_m,btn_ch4_m,btn_ch5_m;
    /**
     * Phase buttons by channel index 0 to 4, matching the column of _settings[1] that each one
     * shows.
     */
    private Button buttons_p[];
    /**
     * Mute buttons by channel index, matching the columns of _settings[2].
     */
    private Button buttons_m[];
    private NoiseReductionActivity mNoiseReductionActivity;
    /**
     * Starts at 1 so the setProgress calls in onCreate, which fire onProgressChanged, neither
     * overwrite the stored levels nor send packets; it is set to 0 at the end of onCreate.
     */
    private int sendcan = 1;
    private String lastBtnname;
    /**
     * Two-digit channel code that onClick sets before checkMute or checkPhase, which pass it on to
     * MySeekBarChange.
     */
    private String ch_setting;
    /**
     * Command code that MySeekBarChange reads instead of taking it as an argument; each caller
     * sets it first: 08 for a level, 09 for mute, 0A for phase.
     */
    private String order;
    private static final String LOG_TAG = "MY_LOG_TAG";

    Spinner province, city;
    String tProvince,tCity;

    private TextView[] textViews;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏APP标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after the title bar is removed, because Android rejects window feature requests
        // once content is set.
        setContentView(R.layout.activity_outputsetting);
        app = App.getInstance();

        RelativeLayout rr = findViewById(R.id.layout_noise_gate);
        // The noise panel is a view built in code and added to the layout_noise_gate container, so
        // it lives on this screen.
        mNoiseReductionActivity = new NoiseReductionActivity(this);
        rr.addView(mNoiseReductionActivity);

        //初始化滑动条、开关、和滑动条的字符值等参数
        sb_ch1 = findViewById(R.id.sb_ch1_setting);
        // This activity listens to all five bars and tells them apart by view id in
        // onProgressChanged.
        sb_ch1.setOnSeekBarChangeListener(this);
        sb_ch2 = findViewById(R.id.sb_ch2_setting);
        sb_ch2.setOnSeekBarChangeListener(this);
        sb_ch3 = findViewById(R.id.sb_ch3_setting);
        sb_ch3.setOnSeekBarChangeListener(this);
        sb_ch4 = findViewById(R.id.sb_ch4_setting);
        sb_ch4.setOnSeekBarChangeListener(this);
        sb_ch5 = findViewById(R.id.sb_ch5_setting);
        sb_ch5.setOnSeekBarChangeListener(this);

        tv_ch1 = findViewById(R.id.tv_ch1_setting);
        tv_ch2 = findViewById(R.id.tv_ch2_setting);
        tv_ch3 = findViewById(R.id.tv_ch3_setting);
        tv_ch4 = findViewById(R.id.tv_ch4_setting);
        tv_ch5 = findViewById(R.id.tv_ch5_setting);

        btn_ch1_p = findViewById(R.id.btn_ch1_p);
        // Every phase and mute button shares one click handler, onClick, which switches on the
        // view id.
        btn_ch1_p.setOnClickListener(this);
        btn_ch2_p = findViewById(R.id.btn_ch2_p);
        btn_ch2_p.setOnClickListener(this);
        btn_ch3_p = findViewById(R.id.btn_ch3_p);
        btn_ch3_p.setOnClickListener(this);
        btn_ch4_p = findViewById(R.id.btn_ch4_p);
        btn_ch4_p.setOnClickListener(this);
        btn_ch5_p = findViewById(R.id.btn_ch5_p);
        btn_ch5_p.setOnClickListener(this);

        btn_ch1_m = findViewById(R.id.btn_ch1_m);
        btn_ch1_m.setOnClickListener(this);
        btn_ch2_m = findViewById(R.id.btn_ch2_m);
        btn_ch2_m.setOnClickListener(this);
        btn_ch3_m = findViewById(R.id.btn_ch3_m);
        btn_ch3_m.setOnClickListener(this);
        btn_ch4_m = findViewById(R.id.btn_ch4_m);
        btn_ch4_m.setOnClickListener(this);
        btn_ch5_m = findViewById(R.id.btn_ch5_m);
        btn_ch5_m.setOnClickListener(this);

        //将dB值按指数换算后设定为滑动条的数值
        sb_ch1.setProgress((int) (Math.pow(2.718281828,(app._settings[0][0] + 96)/21.0)-1));
        // As for channel 1, the level is mapped back with e^((dB+96)/21) - 1: -96 gives progress
        // 0, while 0 dB gives about 95.7, truncated to 95, which onProgressChanged would read as
        // about -0.15 and store as 0.
        sb_ch2.setProgress((int) (Math.pow(2.718281828,(app._settings[0][1] + 96)/21.0)-1));
        sb_ch3.setProgress((int) (Math.pow(2.718281828,(app._settings[0][2] + 96)/21.0)-1));
        sb_ch4.setProgress((int) (Math.pow(2.718281828,(app._settings[0][3] + 96)/21.0)-1));
        sb_ch5.setProgress((int) (Math.pow(2.718281828,(app._settings[0][4] + 96)/21.0)-1));

        textViews = new TextView[]{tv_ch1, tv_ch2, tv_ch3, tv_ch4, tv_ch5};
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        // The listener ignores the setProgress calls above, so the labels show the stored values
        // from here.
        checkProgress(tv_ch1, app._settings[0][0]);
        checkProgress(tv_ch2, app._settings[0][1]);
        checkProgress(tv_ch3, app._settings[0][2]);
        checkProgress(tv_ch4, app._settings[0][3]);
        checkProgress(tv_ch5, app._settings[0][4]);


        // The arrays let the loops below reach each channel's buttons by the same index as the
        // settings columns.
        buttons_p = new Button[5];
        buttons_p[0] = btn_ch1_p;
        buttons_p[1] = btn_ch2_p;
        buttons_p[2] = btn_ch3_p;
        buttons_p[3] = btn_ch4_p;
        buttons_p[4] = btn_ch5_p;
        buttons_m = new Button[5];
        buttons_m[0] = btn_ch1_m;
        buttons_m[1] = btn_ch2_m;
        buttons_m[2] = btn_ch3_m;
        buttons_m[3] = btn_ch4_m;
        buttons_m[4] = btn_ch5_m;

        //初始化文字
        for (int i = 0; i < app._settings[1].length; i++) {
            // A phase flag of 0 shows 0° and any other value shows 180°; each entry of
            // _settings[1] indexes buttons_p, so the row can hold at most five channels.
            if (app._settings[1][i] == 0) {
                buttons_p[i].setText("0°");
            } else {
                buttons_p[i].setText("180°");
            }
            buttons_p[i].setTextColor(Color.WHITE);
            buttons_p[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
        }

        for (int i = 0; i < app._settings[2].length; i++) {
            // A mute flag of 0 means muted, so the text becomes Mute in red; any other value keeps
            // the layout's text and only turns it white.
            if (app._settings[2][i] == 0) {
                buttons_m[i].setText("Mute");
                buttons_m[i].setTextColor(buttons_m[i].getResources().getColor(R.color.red));
            } else {
                buttons_m[i].setTextColor(buttons_m[i].getResources().getColor(R.color.white));
            }
            buttons_m[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal,null));
        }

        sendcan = 0;
    }

    /**
     * Labels a channel level: -96, the bottom of the scale, shows OFF in red, and any other value
     * shows with a dB suffix in white, so -45 reads -45dB.
     */
    private void checkProgress(TextView view, int progress) {
        if (progress == -96) {
            view.setText("OFF");
            view.setTextColor(view.getResources().getColor(R.color.red));
        } else {
            view.setText(String.valueOf(progress) + "dB");
            view.setTextColor(view.getResources().getColor(R.color.white));
        }
    }

    private void checkProgressLoad(TextView view, int progress) {
        if (progress == -96) {
            view.setText("OFF");
            view.setTextColor(view.getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A bar placed from a stored level is not read back, as it would round the level.
        if (sendcan == 1) return;
        order = "08";
        double dbvolume;
        // Maps progress to dB on a log scale of 21 dB per factor of e: progress 0 gives exactly
        // -96, and progress 10 gives ln 11 × 21 - 96 ≈ -45.64, which the int cast below truncates
        // toward zero to -45.
        dbvolume = (Math.log(progress+1) * 21) - 96;
        //将滑动条的数值按对数转换为dB值dbvolume


        switch (seekBar.getId()) {
            case R.id.sb_ch1_setting:
                app._settings[0][0] = (int) dbvolume;
                checkProgress(tv_ch1, app._settings[0][0]);
                MySeekBarChange("00", app._settings[0][0]);
                break;
            case R.id.sb_ch2_setting:
                app._settings[0][1] = (int) dbvolume;
                checkProgress(tv_ch2, app._settings[0][1]);
                MySeekBarChange("01", app._settings[0][1]);
                break;
            case R.id.sb_ch3_setting:
                app._settings[0][2] = (int) dbvolume;
                checkProgress(tv_ch3, app._settings[0][2]);
                MySeekBarChange("02", app._settings[0][2]);
                break;
            case R.id.sb_ch4_setting:
                app._settings[0][3] = (int) dbvolume;
                checkProgress(tv_ch4, app._settings[0][3]);
                MySeekBarChange("03", app._settings[0][3]);
                break;
            case R.id.sb_ch5_setting:
                app._settings[0][4] = (int) dbvolume;
                checkProgress(tv_ch5, app._settings[0][4]);
                MySeekBarChange("04", app._settings[0][4]);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends one packet unless sendcan is 1, in which case it only logs. The int is split into four
     * bytes, lowest first. The hex text AA, the channel code, the current order, 00, the four
     * bytes as written by TransUtils.Bytes2Hex, and BB is then turned into bytes by
     * TransUtils.hexStringToBytes. Because order is read rather than passed, the caller must set
     * it first.
     */
    private void MySeekBarChange(String ch_num, int dbvolume) {
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");

            //int 按小端序拆成4个字节
            byte[] value_4B = new byte[4];
            // Each shifted byte is masked, so a negative level keeps its two's complement form:
            // -45, which is hex FFFFFFD3, gives the bytes D3 FF FF FF, lowest first.
            value_4B[0] = (byte) (dbvolume & 0xFF);
            value_4B[1] = (byte) ((dbvolume >> 8) & 0xFF);
            value_4B[2] = (byte) ((dbvolume >> 16) & 0xFF);
            value_4B[3] = (byte) ((dbvolume >> 24) & 0xFF);

            //输出频道序号，数据包序号
            byte[] data = TransUtils.hexStringToBytes("AA" + ch_num + order + "00" + TransUtils.Bytes2Hex(value_4B, 4) + "BB");
            sendData(data);
        }
    }

    @Override
    public void onClick(View v) {
        // The channel code goes into ch_setting before checkMute or checkPhase runs, since both
        // send with it; the names FL, FR, RL, RR and SubW become the mute button text when a
        // channel is unmuted.
        switch (v.getId()) {
            case R.id.btn_ch1_m:
                ch_setting = "00";
                checkMute(0, btn_ch1_m, "FL");
                break;
            case R.id.btn_ch1_p:
                ch_setting = "00";
                checkPhase(0, btn_ch1_p);
                break;
            case R.id.btn_ch2_m:
                ch_setting = "01";
                checkMute(1, btn_ch2_m, "FR");
                break;
            case R.id.btn_ch2_p:
                ch_setting = "01";
                checkPhase(1, btn_ch2_p);
                break;
            case R.id.btn_ch3_m:
                ch_setting = "02";
                checkMute(2, btn_ch3_m, "RL");
                break;
            case R.id.btn_ch3_p:
                ch_setting = "02";
                checkPhase(2, btn_ch3_p);
                break;
            case R.id.btn_ch4_m:
                ch_setting = "03";
                checkMute(3, btn_ch4_m, "RR");
                break;
            case R.id.btn_ch4_p:
                ch_setting = "03";
                checkPhase(3, btn_ch4_p);
                break;
            case R.id.btn_ch5_m:
                ch_setting = "04";
                checkMute(4, btn_ch5_m, "SubW");
                break;
            case R.id.btn_ch5_p:
                ch_setting = "04";
                checkPhase(4, btn_ch5_p);
                break;
        }

    }

    /**
     * Flips the phase flag of channel i between 0 and 1, relabels the button to match and sends
     * the new flag with order 0A; for example, flag 0 becomes 1, the text becomes 180° and the
     * value bytes are 01 00 00 00.
     */
    private void checkPhase(int i, Button button) {
        order = "0A";
        if (app._settings[1][i] == 0) {
            button.setText("180°");

            app._settings[1][i] = 1;
            MySeekBarChange(ch_setting, 1);

        } else {
            button.setText("0°");
            app._settings[1][i] = 0;
            MySeekBarChange(ch_setting, 0);

        }
    }

    /**
     * Flips the mute flag of channel i: 0 (muted) becomes 1, shows CHName in white and sends 1
     * with order 09, while 1 becomes 0, shows Mute in red and sends 0.
     */
    private void checkMute(int i, Button button, String CHName) {
        order = "09";
        if (app._settings[2][i] == 0) {
            button.setText(CHName);
            button.setTextColor(button.getResources().getColor(R.color.white));

            app._settings[2][i] = 1;
            MySeekBarChange(ch_setting, 1);

        } else {
            button.setText("Mute");
            button.setTextColor(button.getResources().getColor(R.color.red));
            app._settings[2][i] = 0;
            MySeekBarChange(ch_setting, 0);

        }
    }


    /**
     * The single send path for this screen; the noise panel sends through the same
     * DebugActivity.writeData call.
     */
    private void sendData(byte[] data) {
        DebugActivity.writeData(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and returns true, so the key is consumed; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(LOG_TAG, "终结此页面");
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    private void toastRunOnUi(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), str);
            }
        });
    }

    public void toNoise(View view){
        // NoiseReductionActivity is a LinearLayout view that onCreate put on this screen, not an
        // Activity to start, so the noise gate is shown here.
        mNoiseReductionActivity.setVisibility(View.VISIBLE);
    }
}
