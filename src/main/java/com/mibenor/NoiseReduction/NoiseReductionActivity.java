/*
 * Builds a panel view, not an activity, that inflates the noise layout and binds its seek bar to
 * the shared App _noise level. Each bar change stores the level as progress minus 96, refreshes
 * the label and writes a packet from Buffer.buffer_noise through DebugActivity.writeData.
 */
package com.mibenor.NoiseReduction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibenor.Send.Buffer;
import com.mibenor.ble.R;
import com.mibenor.demo.App;
import com.mibenor.demo.DebugActivity;

@SuppressLint("SetTextI18n")
public class NoiseReductionActivity extends LinearLayout {
    private App app;

    private TextView tv_noise;

    public NoiseReductionActivity(Context context){
        super(context);
        LayoutInflater.from(context).inflate(R.layout.activity_noisereduction, this, true);
        mOnCreate();
    }

    protected void mOnCreate(){
        app = App.getInstance();
        tv_noise = findViewById(R.id.tv_noise);

        final SeekBar sb_noiseReduction = findViewById(R.id.sb_noise);
        // Progress is the level plus 96, so a level of -20 gives 76; it is set before the listener
        // is attached, so this call triggers nothing.
        sb_noiseReduction.setProgress(app._noise+96);
        sb_noiseReduction.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                app._noise = progress-96;
                updateTXT();
                DebugActivity.writeData(Buffer.buffer_noise(app._noise));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Needed once here, since the setProgress above ran before any listener could call
        // updateTXT.
        updateTXT();

    }

    private void updateTXT(){
        // Level -96, which is progress 0, reads OFF in red; any other level reads like -20dB in
        // white.
        if(app._noise == -96){
            tv_noise.setText("OFF");
            tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.red));

        }else{
            tv_noise.setText(app._noise +"dB");
            tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.white));

        }
    }
}
