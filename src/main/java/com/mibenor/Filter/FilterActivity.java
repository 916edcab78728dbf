/*
 * Crossover editor for five outputs. onCreate binds four controls per channel to one click
 * handler, pairing them by position in the id and view arrays. The handler either steps a slope or
 * opens a frequency dialog. Each accepted change is written into app._filters first, then send
 * builds the frame from that stored row and show redraws the row's labels from it. The screen
 * keeps no values of its own, so reopening it shows what App kept.
 */
package com.mibenor.Filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;
import com.mibenor.demo.DebugActivity;
import com.mibenor.demo.ToastUtils;

/**
 * Crossover screen: for each output FL, FR, RL, RR, SubW the high-pass slope and frequency and the
 * low-pass frequency and slope, kept in app._filters as {high slope, high freq, low freq, low slope}.
 * Each change is sent as the frame saveToPhone writes for it.
 */
@SuppressLint("SetTextI18n")
public class FilterActivity extends Activity implements View.OnClickListener {

    /**
     * Channel index 0..4 is the row of app._filters, the position in every id and view array
     * below, and the digit after "AA0" in each frame.
     */
    private static final String[] CH_NAMES = {"FL", "FR", "RL", "RR", "SubW"};
    /** Slopes in dB per octave; the position is the slope index sent in the frame. */
    private static final int[] SLOPES = {0, 6, 12, 18, 24};
    /**
     * The four id arrays must list channels in the order of CH_NAMES, since onCreate pairs ids and
     * views by index.
     */
    private static final int[] HIGH_SLOPE_IDS = {R.id.btn_high_slope1, R.id.btn_high_slope2,
            R.id.btn_high_slope3, R.id.btn_high_slope4, R.id.btn_high_slope5};
    private static final int[] HIGH_FREQ_IDS = {R.id.tv_high_freq1, R.id.tv_high_freq2,
            R.id.tv_high_freq3, R.id.tv_high_freq4, R.id.tv_high_freq5};
    private static final int[] LOW_FREQ_IDS = {R.id.tv_low_freq1, R.id.tv_low_freq2,
            R.id.tv_low_freq3, R.id.tv_low_freq4, R.id.tv_low_freq5};
    private static final int[] LOW_SLOPE_IDS = {R.id.btn_low_slope1, R.id.btn_low_slope2,
            R.id.btn_low_slope3, R.id.btn_low_slope4, R.id.btn_low_slope5};

    private App app;
    /**
     * Views per channel, filled by onCreate; onClick finds the channel by comparing the clicked
     * view with these by identity.
     */
    private final Button[] highSlopes = new Button[5];
    private final TextView[] highFreqs = new TextView[5];
    private final TextView[] lowFreqs = new TextView[5];
    private final Button[] lowSlopes = new Button[5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_filter);
        app = App.getInstance();
        for (int ch = 0; ch < CH_NAMES.length; ch++) {
            highSlopes[ch] = findViewById(HIGH_SLOPE_IDS[ch]);
            highFreqs[ch] = findViewById(HIGH_FREQ_IDS[ch]);
            lowFreqs[ch] = findViewById(LOW_FREQ_IDS[ch]);
            lowSlopes[ch] = findViewById(LOW_SLOPE_IDS[ch]);
            highSlopes[ch].setOnClickListener(this);
            highFreqs[ch].setOnClickListener(this);
            lowFreqs[ch].setOnClickListener(this);
            lowSlopes[ch].setOnClickListener(this);
            // Labels start from the stored row, so values set earlier in the app's life appear
            // again here.
            show(ch);
        }
    }

    @Override
    public void onClick(View v) {
        // Only one slot can equal v, so the loop needs no early exit; the column passed is the
        // app._filters column the control edits.
        for (int ch = 0; ch < CH_NAMES.length; ch++) {
            if (v == highSlopes[ch]) {
                stepSlope(ch, 0);
            } else if (v == highFreqs[ch]) {
                alertEditText(ch, 1);
            } else if (v == lowFreqs[ch]) {
                alertEditText(ch, 2);
            } else if (v == lowSlopes[ch]) {
                stepSlope(ch, 3);
            }
        }
    }

    /** OFF, 6, 12, 18, 24, then OFF again. */
    private void stepSlope(int ch, int column) {
        // Steps to the next entry of SLOPES and wraps: 24 is index 4, and (4 + 1) % 5 = 0, so it
        // becomes 0, shown as OFF. A stored slope that is not in SLOPES counts as index 0 and
        // steps to 6.
        app._filters[ch][column] = SLOPES[(slopeIndex(app._filters[ch][column]) + 1) % SLOPES.length];
        // Column 0 is the high-pass slope, so the other column used here (3) sends the low-pass
        // frame.
        send(ch, column == 0);
        show(ch);
    }

    private static int slopeIndex(int slope) {
        for (int i = 0; i < SLOPES.length; i++) {
            if (SLOPES[i] == slope) {
                return i;
            }
        }
        // Unknown slopes map to index 0, the OFF position, both when stepping and in the frame.
        return 0;
    }

    private void show(int ch) {
        highSlopes[ch].setText(CH_NAMES[ch] + " HP " + slopeText(app._filters[ch][0]));
        highFreqs[ch].setText(app._filters[ch][1] + "Hz");
        lowFreqs[ch].setText(app._filters[ch][2] + "Hz");
        lowSlopes[ch].setText(CH_NAMES[ch] + " LP " + slopeText(app._filters[ch][3]));
    }

    private static String slopeText(int slope) {
        return slope == 0 ? "OFF" : slope + "dB";
    }

    /** "AA0" + ch + "04" (high) or "05" (low) + "0" + slope index + frequency, 4 bytes LE + "BB". */
    private void send(int ch, boolean high) {
        // High uses columns 0 and 1, low uses 3 and 2, following the row layout {high slope, high
        // freq, low freq, low slope}.
        int slope = app._filters[ch][high ? 0 : 3];
        int freq = app._filters[ch][high ? 1 : 2];
        // Little-endian, low byte first: 5000 is 0x1388, which gives 88 13 00 00.
        byte[] value = {(byte) freq, (byte) (freq >> 8), (byte) (freq >> 16), (byte) (freq >> 24)};
        // With ch 4, low, slope 12 (index 2) and 5000 Hz the text is "AA04050288130000BB"; ch and
        // the slope index are single digits here, so the hex digits stay in pairs.
        DebugActivity.writeData(TransUtils.hexStringToBytes("AA0" + ch + (high ? "04" : "05") + "0"
                + slopeIndex(slope) + TransUtils.Bytes2Hex(value, 4) + "BB"));
    }

    /** Asks for a frequency (column 1 high, 2 low); empty or outside 20..20000 asks again. */
    private void alertEditText(final int ch, final int column) {
        View promptView = LayoutInflater.from(this).inflate(R.layout.prompts, null);
        ((TextView) promptView.findViewById(R.id.tv_prompts)).setText(CH_NAMES[ch] + (column == 1 ? " high" : " low") + " pass (Hz):");
        final EditText userInput = promptView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field opens with the stored value and the cursor at its end.
        userInput.setText(String.valueOf(app._filters[ch][column]));
        userInput.setSelection(userInput.getText().length());
        // Not cancelable, so only the buttons close it; Cancel has no listener and changes
        // nothing.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(promptView)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .show();
        // Set after show, so that OK closes the dialog only when the value is taken.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(userInput.getText())) {
                    ToastUtils.showToast(FilterActivity.this, "Please Enter");
                    return;
                }
                double f0;
                try {
                    f0 = Double.parseDouble(userInput.getText().toString());
                } catch (NumberFormatException e) {
                    // Input that is not a number becomes 0, which then fails the range check
                    // below.
                    f0 = 0;
                }
                // Both bounds are inclusive: 20 and 20000 pass, while 19 and 20001 are refused and
                // the dialog stays open.
                if (f0 > 20000 || f0 < 20) {
                    ToastUtils.showToast(FilterActivity.this, "Type in 20~20000");
                    return;
                }
                // The cast drops any fraction, so 80.9 is stored and sent as 80.
                app._filters[ch][column] = (int) f0;
                // Column 1 is the high-pass frequency and column 2 the low-pass one.
                send(ch, column == 1);
                show(ch);
                dialog.dismiss();
            }
        });
    }
}
