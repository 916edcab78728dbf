/*
 * Edits the sound and frequency setting of eight output channels and sends each confirmed setting
 * to the connected BLE device. Touching a channel field records that channel in ch_routesetting
 * and editText, loads its saved spinner positions from App and shows the spinner panel. The
 * spinner listeners write each pick into the local soundAndFreqs row for that channel, and OK
 * copies the row back to App, writes the label into the field and sends a hex command. While the
 * panel is hidden, the go buttons open RouteSoundChannelActivity instead, and onPause saves the
 * field texts to App, where onCreate reads them back.
 */
package com.mibenor.RouteSetting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenor.RouteSoundChannel.RouteSoundChannelActivity;
import com.mibenor.ble.R;
import com.mibenor.blelib.CubicBLEDevice;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;

import java.util.Arrays;

public class RouteSettingActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
    /**
     * Kept as the Activity itself so the anonymous listeners and onClick can pass it to
     * RouteSoundChannelActivity.actionStart.
     */
    private Context context = this;
    private App app;
    private static final String LOG_TAG = "MY_LOG_TAG";
    // labels
    private EditText[] editTexts;
    private TextView tvName;
    private Button btnReturn, btnOK;
    private RelativeLayout relativeLayout;
    private Spinner spinner_freq, spinner_sound;

    /**
     * Label pieces for the confirmed channel: OK joins strSound and strFreq into the field text.
     */
    private String strSound = "";
    private String strFreq = "";
    /**
     * Keeps the last frequency picked, because OK blanks strFreq for an "OFF" sound and would
     * otherwise lose it for the next confirm.
     */
    private String lastStrFreq = "";

    private EditText editText1, editText;
    /**
     * Row index 0..7 of the channel whose panel is open; set only by onTouch, and read by the
     * spinner listeners, OK and MySendData.
     */
    private int ch_routesetting;
    /**
     * Latest spinner positions, written straight into the device command by MySendData.
     */
    private int orderSound;
    private int orderFreq;

    /**
     * One row per channel (0..7), started from App's routes. Column 0 holds the sound spinner
     * position and column 1 the frequency spinner position.
     */
    private int[][] soundAndFreqs = new int[8][2];

    private EditText editText2, editText3, editText4, editText5, editText6, editText7, editText8;
    private Button btnch1, btnch2, btnch3, btnch4, btnch5, btnch6, btnch7, btnch8;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routesetting);
        // get singleton
        app = App.getInstance();
        // Each row is cloned so spinner changes stay local until OK copies that row back to App;
        // Return leaves App's row as it was.
        for (int i = 0; i < 8; i++) soundAndFreqs[i] = app._soundAndFreqs[i].clone();
        // 定义spinner layout
        relativeLayout = findViewById(R.id.layout_spinners_view);
        // hide spinner layout until a channel input is touched
        relativeLayout.setVisibility(View.INVISIBLE);
        // The panel takes touches too, so onTouch also runs while it is shown, when its VISIBLE
        // branch only logs.
        relativeLayout.setOnTouchListener(this);

        // Inhibit IME of EditText( Still can show mouse )
        editText1 = findViewById(R.id.et_ch1_out);
        // TYPE_NULL keeps the soft keyboard from opening, so a touch only picks the channel for
        // the spinner panel.
        editText1.setInputType(InputType.TYPE_NULL);
        editText1.setOnTouchListener(this);
        editText2 = findViewById(R.id.et_ch2_out);
        editText2.setInputType(InputType.TYPE_NULL);
        editText2.setOnTouchListener(this);
        editText3 = findViewById(R.id.et_ch3_out);
        editText3.setInputType(InputType.TYPE_NULL);
        editText3.setOnTouchListener(this);
        editText4 = findViewById(R.id.et_ch4_out);
        editText4.setInputType(InputType.TYPE_NULL);
        editText4.setOnTouchListener(this);
        editText5 = findViewById(R.id.et_ch5_out);
        editText5.setInputType(InputType.TYPE_NULL);
        editText5.setOnTouchListener(this);
        editText6 = findViewById(R.id.et_ch6_out);
        editText6.setInputType(InputType.TYPE_NULL);
        editText6.setOnTouchListener(this);
        editText7 = findViewById(R.id.et_ch7_out);
        editText7.setInputType(InputType.TYPE_NULL);
        editText7.setOnTouchListener(this);
        editText8 = findViewById(R.id.et_ch8_out);
        editText8.setInputType(InputType.TYPE_NULL);
        editText8.setOnTouchListener(this);

        // go buttons
        btnch1 = findViewById(R.id.btn_ch1_outGo);
        btnch1.setOnClickListener(this);
        btnch2 = findViewById(R.id.btn_ch2_outGo);
        btnch2.setOnClickListener(this);
        btnch3 = findViewById(R.id.btn_ch3_outGo);
        btnch3.setOnClickListener(this);
        btnch4 = findViewById(R.id.btn_ch4_outGo);
        btnch4.setOnClickListener(this);
        btnch5 = findViewById(R.id.btn_ch5_outGo);
        btnch5.setOnClickListener(this);
        btnch6 = findViewById(R.id.btn_ch6_outGo);
        btnch6.setOnClickListener(this);
        btnch7 = findViewById(R.id.btn_ch7_outGo);
        btnch7.setOnClickListener(this);
        btnch8 = findViewById(R.id.btn_ch8_outGo);
        btnch8.setOnClickListener(this);

        // Same order as the channels, so editTexts[i] pairs with App's name i and soundAndFreqs
        // row i.
        editTexts = new EditText[]{editText1, editText2, editText3, editText4, editText5,
                editText6, editText7, editText8};
        for(int i=0; i<8; i++){
            editTexts[i].setText(app._routeSettingNames[i]);
        }// for

        // name of channel
        tvName = findViewById(R.id.tv_chname);

        // cancle and ok buttons
        btnReturn = findViewById(R.id.btn_noise_return);
        btnReturn.setOnClickListener(this);
        btnOK = findViewById(R.id.btn_noise_ok);
        btnOK.setOnClickListener(this);

        // sound spinner
        spinner_sound = findViewById(R.id.sp_sound);
        spinner_sound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String[] sounds = getResources().getStringArray(R.array.sound);
                Log.d(LOG_TAG, "您点击了:"+position);
                // Looks the label up by position in the same array the spinner shows, so the array
                // and the spinner entries must stay aligned.
                strSound = sounds[position];
                orderSound = position;
                // Writes into the row of whichever channel onTouch last chose; App's copy is
                // untouched until OK.
                soundAndFreqs[ch_routesetting][0] = position;
                // With the sound at position 0 the frequency cannot be changed, though its
                // previous position is still kept in the row and sent.
                if(position == 0)
                    spinner_freq.setEnabled(false); // set freq spinner disabled
                else
                    spinner_freq.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // frequency spinner
        spinner_freq = findViewById(R.id.sp_frequency);
        spinner_freq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String[] freqs = getResources().getStringArray(R.array.freq);
                strFreq = freqs[position];
                lastStrFreq = freqs[position]; // for inhibit null
                orderFreq = position;
                // Column 1 of the open channel's row; for example, channel 3 with the fifth entry
                // picked sets soundAndFreqs[2][1] to 4.
                soundAndFreqs[ch_routesetting][1] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }// onCreate

    @Override
    public void onClick(View view){
        // Which buttons react depends on the panel: OK and Return act only while it is shown, the
        // go buttons only while it is hidden, and any other visibility does nothing.
        switch(relativeLayout.getVisibility()){
            // spinner layout shown
            case View.VISIBLE:
                switch(view.getId()){
                    case R.id.btn_noise_ok:
                        // save the sound setting of the confirmed channel
                        app._soundAndFreqs[ch_routesetting] = soundAndFreqs[ch_routesetting].clone();
                        // set value
                        if(strSound.equals("OFF"))
                            strFreq = "";
                        else
                            strFreq = lastStrFreq;
                        // editText was set by onTouch to the field of the same channel, so the
                        // label lands where the user touched.
                        editText.setText(strSound + strFreq);
                        // send to device
                        MySendData();
                        // hidden spinner
                        relativeLayout.setVisibility(View.INVISIBLE);
                        break;
                    // Hides the panel without saving; the local row may keep the unsaved picks,
                    // but mySelection reloads App's values on the next touch.
                    case R.id.btn_noise_return:
                        relativeLayout.setVisibility(View.INVISIBLE);
                        break;
                }// inner switch
                break;
            // spinner layout hidden
            case View.INVISIBLE:
                switch(view.getId()){
                    case R.id.btn_ch1_outGo:
                        // Passes the zero-based channel as two characters ("00" for CH1 through
                        // "07" for CH8) plus a title built from the field's current text.
                        RouteSoundChannelActivity.actionStart(context, "00", "CH1:OUT-" + editText1.getText());
                        break;
                    case R.id.btn_ch2_outGo:
                        RouteSoundChannelActivity.actionStart(context, "01", "CH2:OUT-" + editText2.getText());
                        break;
                    case R.id.btn_ch3_outGo:
                        RouteSoundChannelActivity.actionStart(context, "02", "CH3:OUT-" + editText3.getText());
                        break;
                    case R.id.btn_ch4_outGo:
                        RouteSoundChannelActivity.actionStart(context, "03", "CH4:OUT-" + editText4.getText());
                        break;
                    case R.id.btn_ch5_outGo:
                        RouteSoundChannelActivity.actionStart(context, "04", "CH5:OUT-" + editText5.getText());
                        break;
                    case R.id.btn_ch6_outGo:
                        RouteSoundChannelActivity.actionStart(context, "05", "CH6:OUT-" + editText6.getText());
                        break;
                    case R.id.btn_ch7_outGo:
                        RouteSoundChannelActivity.actionStart(context, "06", "CH7:OUT-" + editText7.getText());
                        break;
                    case R.id.btn_ch8_outGo:
                        RouteSoundChannelActivity.actionStart(context, "07", "CH8:OUT-" + editText8.getText());
                        break;
                }// inner switch
                break;
        }// outer switch
    }// onClick

    /**
     * Builds the command as hex text and hands its bytes to sendData.
     */
    private void MySendData(){
        // Each value is appended in decimal with no padding; for channel 2 (index 2), sound 3 and
        // frequency 5 the text is "AA02210305000000BB", and a position of 10 or more adds a
        // character and shifts the rest.
        String str = "AA0" + ch_routesetting + "210" + orderSound + "0" + orderFreq +"000000BB";
        byte[] data_sent = TransUtils.hexStringToBytes(str);
        sendData(data_sent);
    }// MySendData

    /**
     * Writes only when a device exists and reports connected; otherwise a toast is shown and
     * nothing is retried.
     */
    private void sendData(byte[] data){
        CubicBLEDevice cbd = app.manager.cubicBLEDevice;
        // By this point OK has already updated App and the field text, so a failed send still
        // leaves the new setting shown and saved.
        if (cbd != null && cbd.isConnected()){
            Log.v(LOG_TAG, "你要发送的数据为:" + Arrays.toString(data));
            cbd.writeValue(data);
        }
        else{
            Toast.makeText(this, "No Connect", Toast.LENGTH_SHORT).show();
        }

    }//sendData

    // touching a channel input opens the spinner layout for that channel
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(relativeLayout.getVisibility()){
            case View.VISIBLE:
                // With the panel already open, a touch does not change the channel; this branch
                // only writes a log line.
                Integer intbin = Integer.valueOf("4E20",16);
                Log.d(LOG_TAG, intbin.toString());
                break;
            case View.INVISIBLE:
                switch(view.getId()){
                    case R.id.et_ch1_out:
                        // Channel state must be set before mySelection and before the panel opens,
                        // because the listeners and OK use ch_routesetting and editText.
                        ch_routesetting = 0;
                        tvName.setText("CH1");
                        editText = editText1;
                        // Loads App's saved positions rather than the local row, so picks
                        // abandoned with Return are dropped.
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        // Only CH1 also hands the event to its field directly; the other channels
                        // rely on the false return.
                        editText1.onTouchEvent(motionEvent);
                        break;
                    case R.id.et_ch2_out:
                        ch_routesetting = 1;
                        tvName.setText("CH2");
                        editText = editText2;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case R.id.et_ch3_out:
                        ch_routesetting = 2;
                        tvName.setText("CH3");
                        editText = editText3;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case R.id.et_ch4_out:
                        ch_routesetting = 3;
                        tvName.setText("CH4");
                        editText = editText4;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case R.id.et_ch5_out:
                        ch_routesetting = 4;
                        tvName.setText("CH5");
                        editText = editText5;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case R.id.et_ch6_out:
                        ch_routesetting = 5;
                        tvName.setText("CH6");
                        editText = editText6;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case R.id.et_ch7_out:
                        ch_routesetting = 6;
                        tvName.setText("CH7");
                        editText = editText7;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case R.id.et_ch8_out:
                        ch_routesetting = 7;
                        tvName.setText("CH8");
                        editText = editText8;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }
        // do not consume the touch event
        return(false);
    }// onTouch

    /**
     * Replaces each field's listener with one that returns the given flag, which detaches this
     * activity's onTouch so touching a field no longer opens the panel; true consumes the touch as
     * well. Assumes the array holds at least eight fields.
     */
    private void cancelOnTouch(EditText[] editTexts, final boolean bool){
        for(int i = 0; i<8; i++)
            editTexts[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return(bool);
                }// onTouch
            });
    }// cancelOnTouch

    private void mySelection(int ch_NO){
        // The true flag asks the spinner to animate; any resulting selection events write the
        // positions into the current channel's local row.
        spinner_sound.setSelection(app._soundAndFreqs[ch_NO][0], true);
        spinner_freq.setSelection(app._soundAndFreqs[ch_NO][1], true);
    }// mySelection

    @Override
    protected void onPause(){
        // save edittexts' value to model in MVC frame
        for(int i=0; i<8; i++){
            // Saved before super.onPause so App holds the latest labels that onCreate loads into
            // the fields.
            app._routeSettingNames[i] = editTexts[i].getText().toString();
        }// for
        super.onPause();
    }// onPause
}// class
