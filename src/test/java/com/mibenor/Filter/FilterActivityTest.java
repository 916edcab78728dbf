package com.mibenor.Filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private final AmpRig rig = new AmpRig();

    @After
    public void close() {
        rig.close();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(AlertDialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AmpRig.idle();
    }

    @Test
    public void slopesAndFrequenciesAreStoredSentAndShownAgain() throws Exception {
        rig.connectBle();
        rig.frames.clear();
        AmpRig.click(rig.main, R.id.btn_crossover);
        Activity filter = rig.open(rig.main);

        AmpRig.click(filter, R.id.btn_high_slope1);
        AmpRig.click(filter, R.id.tv_high_freq1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, "19");
        assertEquals("Type in 20~20000", ShadowToast.getTextOfLatestToast());
        type(dialog, "80");
        AmpRig.click(filter, R.id.btn_low_slope5);
        AmpRig.click(filter, R.id.btn_low_slope5);
        AmpRig.click(filter, R.id.tv_low_freq5);
        type(ShadowAlertDialog.getLatestAlertDialog(), "5000");

        assertEquals(Arrays.asList("AA00040114000000BB", "AA00040150000000BB", "AA040501204E0000BB",
                "AA040502204E0000BB", "AA04050288130000BB"), rig.frames);
        assertArrayEquals(new int[]{6, 80, 20000, 0}, rig.app._filters[0]);
        assertArrayEquals(new int[]{0, 20, 5000, 12}, rig.app._filters[4]);

        filter.finish();
        AmpRig.click(rig.main, R.id.btn_crossover);
        filter = rig.open(rig.main);
        assertEquals("FL HP 6dB", text(filter, R.id.btn_high_slope1));
        assertEquals("80Hz", text(filter, R.id.tv_high_freq1));
        assertEquals("5000Hz", text(filter, R.id.tv_low_freq5));
        assertEquals("SubW LP 12dB", text(filter, R.id.btn_low_slope5));
    }
}
