/*
 * Lets the user set six input levels, in dB, that feed one output channel chosen by the launching
 * intent, and sends each change to the connected BLE device. onCreate reads the output code, seeds
 * the seek bars and labels from the shared level table in App, then clears sendcan so later bar
 * moves count as edits. Each bar move maps its position to dB on a logarithmic curve, stores the
 * result back into the table, relabels the row and builds an AA…BB hex frame. sendData writes that
 * frame only when a device is connected.
 */
package com.mibenor.RouteSoundChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.CubicBLEDevice;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;

public class RouteSoundChannelActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private static final String LOG_TAG = "MY_LOG_TAG";
    private TextView tv_ch1_in;
    private TextView tv_ch2_in;
    private TextView tv_ch3_in;
    private TextView tv_ch4_in;
    private TextView tv_ch5_in;
    private TextView tv_ch6_in;
    private SeekBar sb_ch1_in;
    private SeekBar sb_ch2_in;
    private SeekBar sb_ch3_in;
    private SeekBar sb_ch4_in;
    private SeekBar sb_ch5_in;
    private SeekBar sb_ch6_in;

    private App app;
    /**
     * Two-character output code from the intent, placed verbatim in the hex text of every outgoing
     * frame.
     */
    private String ch_out;
    /**
     * While 1, level changes are neither stored nor sent; it starts at 1 and onCreate sets it to 0
     * once seeding is done.
     */
    private int sendcan = 1;

    /**
     * Row of app._chIns for this output; it stays 0 when ch_out is not one of "00" to "07".
     */
    private int chout_int;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routesoundchannel);

        app = App.getInstance();

        Intent intent = getIntent();
        String ch_name = intent.getStringExtra("ch_name");
        setTitle(ch_name);
        ch_out = intent.getStringExtra("ch_out");
        // The ch_out extra must be present, because a switch on a null String throws
        // NullPointerException; codes outside "00" to "07" fall to default and leave chout_int at
        // 0.
        switch (ch_out) {case "00": chout_int = 0; break;
            case "01": chout_int = 1; break;
            case "02": chout_int = 2; break;
            case "03": chout_int = 3; break;
            case "04": chout_int = 4; break;
            case "05": chout_int = 5; break;
            case "06": chout_int = 6; break;
            case "07": chout_int = 7; break;
            default: break;}

        ///////////////volume input////////////

        tv_ch1_in = findViewById(R.id.tv_ch1_in);
        tv_ch2_in = findViewById(R.id.tv_ch2_in);
        tv_ch3_in = findViewById(R.id.tv_ch3_in);
        tv_ch4_in = findViewById(R.id.tv_ch4_in);
        tv_ch5_in = findViewById(R.id.tv_ch5_in);
        tv_ch6_in = findViewById(R.id.tv_ch6_in);

        sb_ch1_in = findViewById(R.id.sb_ch1_in);
        sb_ch1_in.setOnSeekBarChangeListener(this);
        sb_ch2_in = findViewById(R.id.sb_ch2_in);
        sb_ch2_in.setOnSeekBarChangeListener(this);
        sb_ch3_in = findViewById(R.id.sb_ch3_in);
        sb_ch3_in.setOnSeekBarChangeListener(this);
        sb_ch4_in = findViewById(R.id.sb_ch4_in);
        sb_ch4_in.setOnSeekBarChangeListener(this);
        sb_ch5_in = findViewById(R.id.sb_ch5_in);
        sb_ch5_in.setOnSeekBarChangeListener(this);
        sb_ch6_in = findViewById(R.id.sb_ch6_in);
        sb_ch6_in.setOnSeekBarChangeListener(this);

        // Inverse of the mapping in onProgressChanged: progress = e^((dB+96)/21) - 1, truncated.
        // For -96 dB this gives e^0 - 1 = 0; for 0 dB, e^(96/21) ≈ 96.7, so progress is 95.
        sb_ch1_in.setProgress((int)(Math.pow(2.718281828,(app._chIns[chout_int][0]+96)/21.0)-1));
        sb_ch2_in.setProgress((int)(Math.pow(2.718281828,(app._chIns[chout_int][1]+96)/21.0)-1));
        sb_ch3_in.setProgress((int)(Math.pow(2.718281828,(app._chIns[chout_int][2]+96)/21.0)-1));
        sb_ch4_in.setProgress((int)(Math.pow(2.718281828,(app._chIns[chout_int][3]+96)/21.0)-1));
        sb_ch5_in.setProgress((int)(Math.pow(2.718281828,(app._chIns[chout_int][4]+96)/21.0)-1));
        sb_ch6_in.setProgress((int)(Math.pow(2.718281828,(app._chIns[chout_int][5]+96)/21.0)-1));
        // Labels are set from the stored levels directly, because onProgressChanged ignores the
        // setProgress calls above while sendcan is 1.
        checkProgress(tv_ch1_in,app._chIns[chout_int][0]);
        checkProgress(tv_ch2_in,app._chIns[chout_int][1]);
        checkProgress(tv_ch3_in,app._chIns[chout_int][2]);
        checkProgress(tv_ch4_in,app._chIns[chout_int][3]);
        checkProgress(tv_ch5_in,app._chIns[chout_int][4]);
        checkProgress(tv_ch6_in,app._chIns[chout_int][5]);

        // sendcan stays 1 while the seek bars are seeded above, so the onProgressChanged calls
        // triggered by setProgress neither round the stored levels nor send them. Clearing it
        // only after seeding keeps the stored levels from being echoed back to the device on open.
        sendcan = 0;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (sendcan == 1) return;
        double logV;
        // Maps bar position to dB as ln(progress+1)*21 - 96, so progress 0 gives exactly -96,
        // shown as OFF. The int cast truncates toward zero: progress 95 gives ln(96)*21 - 96 ≈
        // -0.15, stored as 0, which round-trips with the seeding in onCreate.
        logV=Math.log(progress+1)*21-96;
        // The column in the row is the bar number minus one, and the same index is sent as
        // two-digit input code text.
        switch (seekBar.getId()) {
            case R.id.sb_ch1_in:
                app._chIns[chout_int][0]=(int)logV;
                checkProgress(tv_ch1_in,app._chIns[chout_int][0]);
                MySeekBarChange("00",(int)logV);
                break;
            case R.id.sb_ch2_in:
                app._chIns[chout_int][1]=(int)logV;
                checkProgress(tv_ch2_in,app._chIns[chout_int][1]);
                MySeekBarChange("01",(int)logV);
                break;
            case R.id.sb_ch3_in:
                app._chIns[chout_int][2]=(int)logV;
                checkProgress(tv_ch3_in,app._chIns[chout_int][2]);
                MySeekBarChange("02",(int)logV);
                break;
            case R.id.sb_ch4_in:
                app._chIns[chout_int][3]=(int)logV;
                checkProgress(tv_ch4_in,app._chIns[chout_int][3]);
                MySeekBarChange("03",(int)logV);
                break;
            case R.id.sb_ch5_in:
                app._chIns[chout_int][4]=(int)logV;
                checkProgress(tv_ch5_in,app._chIns[chout_int][4]);
                MySeekBarChange("04",(int)logV);
                break;
            case R.id.sb_ch6_in:
                app._chIns[chout_int][5]=(int)logV;
                checkProgress(tv_ch6_in,app._chIns[chout_int][5]);
                MySeekBarChange("05",(int)logV);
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

    }

    //判斷音量進度，設定文字顏色
    private void checkProgress(TextView tv, int level) {
        if (level == -96) {
            tv.setText("OFF");
            tv.setTextColor(tv.getResources().getColor(R.color.red));
        } else {
            tv.setText(String.valueOf(level)+"dB");
            tv.setTextColor(tv.getResources().getColor(R.color.white));
        }
    }

    /**
     * Shows OFF in red only for a level of 0; any other level leaves the label's text and colour
     * untouched.
     */
    private void checkProgressLoad(TextView tv, int level) {
        if (level == 0) {
            tv.setText("OFF");
            tv.setTextColor(tv.getResources().getColor(R.color.red));
        }
    }

    /**
     * Frame text is "AA", the output code, the fixed command "12", the two-digit input code, the
     * four level bytes as hex, then "BB", turned into bytes by TransUtils.hexStringToBytes.
     */
    private void MySeekBarChange(String Iptnum, int logV) {
        if (sendcan == 1) {
            Log.v(LOG_TAG,"sendcan==1");
            return;
        }
        Log.v(LOG_TAG,"sendcan==0");
        byte[] buf = new byte[4];

        // Level bytes go low byte first in two's complement, so -10 becomes F6 FF FF FF.
        buf[0] = (byte) ((logV >> 0) & 0xff);
        buf[1] = (byte) ((logV >> 8) & 0xff);
        buf[2] = (byte) ((logV >> 16) & 0xff);
        buf[3] = (byte) ((logV >> 24) & 0xff);
        String level = TransUtils.Bytes2Hex(buf, buf.length);
        byte[] msg = TransUtils.hexStringToBytes("AA" + ch_out + "12" + Iptnum + level + "BB");
        sendData(msg);
    }

    private void sendData(byte[] datas) {
        // Writes are dropped silently when there is no device object or it is not connected; the
        // level already stored in app._chIns is kept either way.
        CubicBLEDevice cubicBLEDevice = app.manager.cubicBLEDevice;
        if (cubicBLEDevice == null) {
            return;
        }
        if (!cubicBLEDevice.isConnected()) {
            return;
        }

        Log.v(LOG_TAG, "你要发送的数据为:" + datas);
        cubicBLEDevice.writeValue(datas);
    }

    /**
     * Launch helper: ch_out selects the output row and frame code, and ch_name becomes the
     * activity title.
     */
    public static void actionStart(Context context, String ch_out, String ch_name) {
        Intent intent = new Intent(context, RouteSoundChannelActivity.class);
        intent.putExtra("ch_out", ch_out);
        intent.putExtra("ch_name", ch_name);
        context.startActivity(intent);
    }
}
