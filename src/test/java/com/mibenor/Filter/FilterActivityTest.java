/*
 * Robolectric test of the crossover screen through AmpRig. It sets slopes and frequencies with
 * real taps and dialog entries, then checks the hex frames the rig recorded and the rows in
 * rig.app._filters. Finally it reopens the screen to check that the labels come back from App.
 */
package com.mibenor.Filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;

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

    @Test
    public void slopesAndFrequenciesAreStoredSentAndShownAgain() throws Exception {
        Activity filter = rig.openLinked(R.id.btn_crossover);

        AmpRig.click(filter, R.id.btn_high_slope1);
        AmpRig.click(filter, R.id.tv_high_freq1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 19 is below 20, so the dialog stays open for the next entry.
        AmpRig.type(dialog, "19");
        assertEquals("Type in 20~20000", ShadowToast.getTextOfLatestToast());
        AmpRig.type(dialog, "80");
        AmpRig.click(filter, R.id.btn_low_slope5);
        AmpRig.click(filter, R.id.btn_low_slope5);
        AmpRig.click(filter, R.id.tv_low_freq5);
        AmpRig.type(ShadowAlertDialog.getLatestAlertDialog(), "5000");

        // 80 is 0x50, so frame two ends 50000000BB. The two SubW low-slope taps send slope indexes
        // 1 and 2 with the default 20000 Hz (204E0000), and the last frame sends 5000 Hz with
        // index 2.
        assertEquals(Arrays.asList("AA00040114000000BB", "AA00040150000000BB", "AA040501204E0000BB",
                "AA040502204E0000BB", "AA04050288130000BB"), rig.frames);
        assertArrayEquals(new int[]{6, 80, 20000, 0}, rig.app._filters[0]);
        assertArrayEquals(new int[]{0, 20, 5000, 12}, rig.app._filters[4]);

        filter.finish();
        AmpRig.click(rig.main, R.id.btn_crossover);
        filter = rig.open(rig.main);
        assertEquals("FL HP 6dB", AmpRig.text(filter, R.id.btn_high_slope1));
        assertEquals("80Hz", AmpRig.text(filter, R.id.tv_high_freq1));
        assertEquals("5000Hz", AmpRig.text(filter, R.id.tv_low_freq5));
        assertEquals("SubW LP 12dB", AmpRig.text(filter, R.id.btn_low_slope5));
    }
}
