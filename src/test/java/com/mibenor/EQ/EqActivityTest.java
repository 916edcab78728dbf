/*
 * Robolectric tests for the EQ screen, each opened from AmpRig's main screen with a link in place,
 * which records every frame sent as hex text in rig.frames. Each test drives the real controls:
 * bars by touch, values by dialog and links by long click. It then checks the frames against those
 * Buffer builds, the shared values in rig.app, and what the screen shows. The channel code in a
 * frame follows the link state: 0..4 for one output, 5 for the linked front pair, 6 for the rear
 * pair and 7 for all four.
 */
package com.mibenor.EQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mibenor.Send.Buffer;
import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EqActivityTest {

    /**
     * A new rig for each test; openEq opens the EQ screen from it before each test, and close
     * releases it afterwards.
     */
    private final AmpRig rig = new AmpRig();
    private EQActivity eq;

    @Before
    public void openEq() throws Exception {
        eq = rig.openLinked(R.id.btn_eq);
    }

    @After
    public void close() {
        rig.close();
    }

    /**
     * rig.frames holds strings, so the bytes Buffer builds are turned into the same hex text
     * before comparing.
     */
    private static String hex(byte[] frame) {
        return TransUtils.Bytes2Hex(frame, frame.length);
    }

    /** A finger on the band's upright bar at the height of gain (-12..12). */
    private void setGain(int bandId, int gain) {
        View bar = eq.findViewById(bandId);
        // The touch height maps gain linearly onto the bar: 12 at the top, 0 halfway and -12 at
        // the bottom, so gain 6 touches a quarter of the way down. Down and up at one point set
        // the value without a drag.
        AmpRig.touch(bar, bar.getWidth() / 2f, bar.getHeight() * (12 - gain) / 24f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** Types value into the dialog that a tap on view opened, and presses OK. */
    private AlertDialog type(int viewId, String value) {
        // Passing 0 skips the tap and reuses the dialog that is still open, which is how a refused
        // value is typed again.
        if (viewId != 0) {
            AmpRig.click(eq, viewId);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AmpRig.type(dialog, value);
        return dialog;
    }

    private boolean selected(int buttonId) {
        // A channel button counts as selected when its background was made from the selected
        // drawable resource.
        return shadowOf(eq.findViewById(buttonId).getBackground()).getCreatedFromResId() == R.drawable.btn_bg_selected;
    }

    @Test
    public void bandsFrequencyQCoverAndResetReachTheAmpAndApp() throws Exception {
        assertTrue("showing a channel sends nothing", rig.frames.isEmpty());
        setGain(R.id.vsb_eq8, 6);
        // Bar 8 is band index 7 of channel 0, the FL row.
        assertEquals(6, rig.app._boosts[0][7]);
        assertEquals("6", ((TextView) eq.findViewById(R.id.tv_eq8)).getText().toString());
        type(R.id.tv_f03, "1000");
        assertEquals(1000.0, rig.app._f0s[0][2], 0);
        assertEquals("1000", ((TextView) eq.findViewById(R.id.tv_f03)).getText().toString());
        type(R.id.tv_q3, "1.26");
        // Q 1.26 is kept as 1.2, dropping the second decimal, and its frame carries 1200, the Q
        // times 1000.
        assertEquals(1.2, rig.app._qs[0][2], 0);
        AmpRig.drag(eq.findViewById(R.id.sb_bass), 12);
        assertEquals(12, rig.app._basses[0]);
        // One frame per change, in the order the changes were made.
        assertEquals(Arrays.asList(hex(Buffer.buffer_eq_gain_output(6, 0, 7)), hex(Buffer.buffer_eq_f0_output(1000, 0, 2)),
                hex(Buffer.buffer_eq_q_output(1200, 0, 2)), hex(Buffer.buffer_eq_bass_output(12, 0, 0))), rig.frames);

        rig.frames.clear();
        // Item 0 of the long-click menu links ch1 with its pair: the datacover frame goes out, and
        // row 1 takes channel 0's gain and bass.
        eq.findViewById(R.id.btn_ch1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AmpRig.idle();
        assertEquals(Arrays.asList(hex(Buffer.buffer_eq_datacover(0, 1))), rig.frames);
        assertEquals(1, rig.app.combineState_EQ);
        assertEquals(6, rig.app._boosts[1][7]);
        assertEquals(12, rig.app._basses[1]);
        assertTrue(selected(R.id.btn_ch1) && selected(R.id.btn_ch2));
        assertEquals(View.VISIBLE, eq.findViewById(R.id.img_combine_front).getVisibility());
        setGain(R.id.vsb_eq1, -12);
        // Index 1, because the datacover frame is still at index 0; the linked front pair sends
        // under code 5 and stores the value in row 1 as well.
        assertEquals(hex(Buffer.buffer_eq_gain_output(-12, 5, 0)), rig.frames.get(1));
        assertEquals(-12, rig.app._boosts[1][0]);

        rig.frames.clear();
        AmpRig.click(eq, R.id.tv_eq_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the reset is under way, so that the tap on channel 3 lands while it is still
        // sending.
        AmpRig.waitUntil(() -> rig.frames.size() >= 10);
        AmpRig.click(eq, R.id.btn_ch3);
        AmpRig.waitUntil(() -> eq.findViewById(R.id.pb_wait).getVisibility() == View.INVISIBLE);
        // The reset of the linked pair sends 94 frames, 1 + 31 × 3, and none of them is for
        // channel 3; the last one, index 93, carries band 30's Q of 2.0 as 2000.
        assertEquals(1 + 31 * 3, rig.frames.size());
        assertTrue("a tap during the reset leaves its target", rig.frames.stream().allMatch(f -> f.startsWith("AA05")));
        assertEquals(hex(Buffer.buffer_eq_q_output(2000, 5, 30)), rig.frames.get(93));
        assertEquals(0, rig.app._basses[0]);
        assertEquals(0, rig.app._basses[1]);
        for (int ch = 0; ch < 2; ch++) {
            assertEquals(0, rig.app._boosts[ch][7]);
            // Band index 2 returns to 32 Hz, its entry in the default list App starts with.
            assertEquals(32.0, rig.app._f0s[ch][2], 0);
            assertEquals(2.0, rig.app._qs[ch][2], 0);
        }

        // Negative on the ch2 prompt leaves the front link, so linking the rear pair as well gives
        // combineState 3, with both link images shown.
        eq.findViewById(R.id.btn_ch2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        eq.findViewById(R.id.btn_ch3).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AmpRig.idle();
        assertEquals("Cancel on Separate keeps the front link", 3, rig.app.combineState_EQ);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.img_combine_front).getVisibility());
        assertEquals(View.VISIBLE, eq.findViewById(R.id.img_combine_rear).getVisibility());
    }

    @Test
    public void dialogKeepsAskingUntilTheValueIsInRange() {
        // Band 5's frequency starts at 50 Hz. An empty field and 20001 are both refused with a
        // toast, nothing is sent and the value stays. 20000, the upper bound, is taken in the same
        // dialog, which then closes.
        AlertDialog dialog = type(R.id.tv_f05, "");
        assertEquals("Please Enter", ShadowToast.getTextOfLatestToast());
        type(0, "20001");
        assertEquals("Type in 20~20000", ShadowToast.getTextOfLatestToast());
        assertTrue(rig.frames.isEmpty());
        assertEquals(50.0, rig.app._f0s[0][4], 0);
        assertEquals(dialog, type(0, "20000"));
        assertEquals(20000.0, rig.app._f0s[0][4], 0);
        assertFalse(dialog.isShowing());

        // Q 10 is above 9.9, so it is refused, and the only frame sent is the one for the
        // frequency.
        type(R.id.tv_q5, "10");
        assertEquals("Type in 0.3~9.9", ShadowToast.getTextOfLatestToast());
        assertEquals(2.0, rig.app._qs[0][4], 0);
        assertEquals(1, rig.frames.size());
    }

    @Test
    public void contrastOffRestoresTheRearPairsOwnValues() throws Exception {
        // Gain and bass are set on channel 3 (RL, row 2) before item 0 links the rear pair.
        AmpRig.click(eq, R.id.btn_ch3);
        setGain(R.id.vsb_eq2, 4);
        AmpRig.drag(eq.findViewById(R.id.sb_bass), 9);
        eq.findViewById(R.id.btn_ch3).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AmpRig.idle();
        rig.frames.clear();
        // Each contrast pass sends a full set of 94 frames under code 6 and waits until the wait
        // indicator hides.
        for (int pass = 0; pass < 2; pass++) {
            AmpRig.click(eq, R.id.tv_eq_contrast);
            AmpRig.waitUntil(() -> eq.findViewById(R.id.pb_wait).getVisibility() == View.INVISIBLE);
        }
        // The first pass sends flat values, with band 1's gain as 0 at frame 4. The second pass
        // starts at frame 94 with the bass of 9 and sends the pair's own values back, with band
        // 1's gain of 4 at frame 98, and the labels show them again.
        assertEquals(2 * (1 + 31 * 3), rig.frames.size());
        assertEquals(hex(Buffer.buffer_eq_gain_output(0, 6, 1)), rig.frames.get(4));
        assertEquals(hex(Buffer.buffer_eq_bass_output(9, 6, 0)), rig.frames.get(94));
        assertEquals(hex(Buffer.buffer_eq_gain_output(4, 6, 1)), rig.frames.get(98));
        assertEquals("4", AmpRig.text(eq, R.id.tv_eq2));
        assertEquals("9", AmpRig.text(eq, R.id.tv_bass_sb));
    }

    @Test
    public void coverAllLinksEveryChannelUntilSeparatedAndReopeningKeepsTheChannel() throws Exception {
        // The front link comes first, then item 1 on ch3 links all four: combineState 4, the gain
        // of 4 set on channel 3 copied to every row, and all buttons selected.
        eq.findViewById(R.id.btn_ch1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AmpRig.click(eq, R.id.btn_ch3);
        setGain(R.id.vsb_eq2, 4);
        eq.findViewById(R.id.btn_ch3).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AmpRig.idle();
        assertEquals(4, rig.app.combineState_EQ);
        for (int ch = 0; ch < 4; ch++) {
            assertEquals(4, rig.app._boosts[ch][1]);
            assertTrue(selected(new int[]{R.id.btn_ch1, R.id.btn_ch2, R.id.btn_ch3, R.id.btn_ch4}[ch]));
        }
        assertEquals(View.VISIBLE, eq.findViewById(R.id.img_combine_all).getVisibility());
        setGain(R.id.vsb_eq2, -2);
        // While all four are linked, a change goes out under code 7 and is stored in row 0 too.
        assertEquals(hex(Buffer.buffer_eq_gain_output(-2, 7, 1)), rig.frames.get(rig.frames.size() - 1));
        assertEquals(-2, rig.app._boosts[0][1]);
        type(R.id.tv_f02, "900");
        type(R.id.tv_q2, "3.5");
        AmpRig.drag(eq.findViewById(R.id.sb_bass), 7);

        // Positive on the ch4 prompt separates everything: combineState becomes 0 and ch3 is no
        // longer selected. A gain change then goes out under code 3, and row 2 keeps the -2 set
        // while linked.
        eq.findViewById(R.id.btn_ch4).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AmpRig.idle();
        assertEquals(0, rig.app.combineState_EQ);
        assertFalse(selected(R.id.btn_ch3));
        setGain(R.id.vsb_eq2, 3);
        assertEquals(hex(Buffer.buffer_eq_gain_output(3, 3, 1)), rig.frames.get(rig.frames.size() - 1));
        assertEquals(-2, rig.app._boosts[2][1]);
        // Frequency, Q and bass set while all four were linked show on every channel afterwards.
        for (int id : new int[]{R.id.btn_ch1, R.id.btn_ch2, R.id.btn_ch3, R.id.btn_ch4}) {
            AmpRig.click(eq, id);
            assertEquals("900", ((TextView) eq.findViewById(R.id.tv_f02)).getText().toString());
            assertEquals("3.5", ((TextView) eq.findViewById(R.id.tv_q2)).getText().toString());
            assertEquals("7", ((TextView) eq.findViewById(R.id.tv_bass_sb)).getText().toString());
        }
        // Linking the rear pair again after the separation gives combineState 2, rear only, with
        // the front link image hidden.
        eq.findViewById(R.id.btn_ch3).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AmpRig.idle();
        assertEquals("Separate left no earlier pair linked", 2, rig.app.combineState_EQ);
        assertEquals(View.INVISIBLE, eq.findViewById(R.id.img_combine_front).getVisibility());

        // The subwoofer view swaps the bass slider for a limit slider, whose value is stored and
        // sent as channel 4's bass.
        AmpRig.click(eq, R.id.btn_subw_eq);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.layout_subwView).getVisibility());
        assertEquals(View.INVISIBLE, eq.findViewById(R.id.layout_bassView).getVisibility());
        AmpRig.drag(eq.findViewById(R.id.sb_limit), 12);
        assertEquals(12, rig.app._basses[4]);
        assertEquals(hex(Buffer.buffer_eq_bass_output(12, 4, 0)), rig.frames.get(rig.frames.size() - 1));
        // Finishing and reopening from the main screen shows the subwoofer view and its selected
        // button again.
        eq.finish();
        AmpRig.click(rig.main, R.id.btn_eq);
        eq = rig.open(rig.main);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.layout_subwView).getVisibility());
        assertTrue(selected(R.id.btn_subw_eq));
    }
}
