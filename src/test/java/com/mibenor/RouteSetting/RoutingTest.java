/*
 * Routes outputs through the route screen's spinner panel, with the screen on its own controller
 * beside the AmpRig. It checks the shown names, the App's _soundAndFreqs and the frames written,
 * then follows one output into its input-level screen. A route frame carries the sound index in
 * the slot byte and the frequency index in the value. For example, "AA00210201000000BB" is CH1
 * with sound 2 and frequency 1. The second test checks the toast and the shown route when no link
 * is up.
 */
package com.mibenor.RouteSetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.mibenor.ble.R;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private final AmpRig rig = new AmpRig();
    /**
     * The controller is built here but not started; each test calls setup, and close tears it down
     * itself because the rig does not track it.
     */
    private final ActivityController<RouteSettingActivity> routeScreen =
            Robolectric.buildActivity(RouteSettingActivity.class, new Intent(rig.main, RouteSettingActivity.class));

    @After
    public void close() {
        // The route screen is destroyed before rig.close drops the BLE link.
        routeScreen.pause().stop().destroy();
        rig.close();
    }

    /** Touches the output's field, picks the sound and frequency in the panel, presses OK. */
    private static void route(Activity screen, int fieldId, int sound, int freq) {
        // Pressing the field opens the panel. Each selection is followed by idle so the spinner's
        // listener runs before the next step.
        AmpRig.touch(screen.findViewById(fieldId), 5, 5, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_spinners_view).getVisibility());
        ((Spinner) screen.findViewById(R.id.sp_sound)).setSelection(sound);
        AmpRig.idle();
        ((Spinner) screen.findViewById(R.id.sp_frequency)).setSelection(freq);
        AmpRig.idle();
        AmpRig.click(screen, R.id.btn_noise_ok);
    }

    @Test
    public void outputsAreRoutedAndTheirInputLevelsSet() throws Exception {
        // The dump's CH4 route record has slot 3 and value 3, which the app names RL-Low. Waiting
        // on that name shows the dump has been read.
        rig.connectBle().notifyFromAmp(AmpRig.dump(3, 0x0E));
        AmpRig.waitUntil(() -> "RL-Low".equals(rig.app._routeSettingNames[3]));
        // Drops any frames written before the route screen opens, so the list below holds only the
        // three routes.
        rig.frames.clear();
        Activity routes = routeScreen.setup().get();
        route(routes, R.id.et_ch1_out, 2, 1);
        route(routes, R.id.et_ch3_out, 5, 3);
        route(routes, R.id.et_ch2_out, 0, 0);
        assertEquals(View.INVISIBLE, routes.findViewById(R.id.layout_spinners_view).getVisibility());
        // Sound 2 with frequency 1 reads FR-High, and sound 0 reads OFF.
        assertEquals("FR-High", AmpRig.text(routes, R.id.et_ch1_out));
        assertEquals("OFF", AmpRig.text(routes, R.id.et_ch2_out));
        assertEquals(Arrays.asList("AA00210201000000BB", "AA02210503000000BB", "AA01210000000000BB"), rig.frames);
        assertArrayEquals(new int[]{5, 3}, rig.app._soundAndFreqs[2]);
        assertArrayEquals("CH4 keeps the AMP's route", new int[]{3, 3}, rig.app._soundAndFreqs[3]);
        // Touching CH4's field preselects both spinners with its stored route, {3, 3}.
        AmpRig.touch(routes.findViewById(R.id.et_ch4_out), 5, 5, MotionEvent.ACTION_DOWN);
        AmpRig.idle();
        assertEquals(3, ((Spinner) routes.findViewById(R.id.sp_sound)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) routes.findViewById(R.id.sp_frequency)).getSelectedItemPosition());
        AmpRig.click(routes, R.id.btn_noise_return);
        // Return closes the panel without sending or storing: CH1 keeps {2, 1} even though 4 and 2
        // were selected.
        AmpRig.touch(routes.findViewById(R.id.et_ch1_out), 5, 5, MotionEvent.ACTION_DOWN);
        ((Spinner) routes.findViewById(R.id.sp_sound)).setSelection(4);
        ((Spinner) routes.findViewById(R.id.sp_frequency)).setSelection(2);
        AmpRig.idle();
        AmpRig.click(routes, R.id.btn_noise_return);
        assertArrayEquals("Return keeps CH1's route", new int[]{2, 1}, rig.app._soundAndFreqs[0]);

        // The name is checked after pause, and the screen is then resumed for the button below.
        routeScreen.pause();
        assertEquals("SubW-Low", rig.app._routeSettingNames[2]);
        routeScreen.resume();
        rig.frames.clear();
        AmpRig.click(routes, R.id.btn_ch3_outGo);
        // rig.open starts the input screen that btn_ch3_outGo asked for; its title names output
        // CH3 and that output's route.
        Activity inputs = rig.open(routes);
        assertEquals("CH3:OUT-SubW-Low", inputs.getTitle().toString());
        assertTrue("opening sends nothing", rig.frames.isEmpty());
        // The slot names the input: CH1's input is slot 00 and CH4's is slot 03, all under output
        // channel 02 with command 12. _chIns is indexed [output][input].
        AmpRig.drag(inputs.findViewById(R.id.sb_ch1_in), 0);
        AmpRig.drag(inputs.findViewById(R.id.sb_ch4_in), 0);
        AmpRig.drag(inputs.findViewById(R.id.sb_ch4_in), 95);
        assertEquals("OFF", AmpRig.text(inputs, R.id.tv_ch1_in));
        assertEquals("0dB", AmpRig.text(inputs, R.id.tv_ch4_in));
        assertEquals(-96, rig.app._chIns[2][0]);
        assertEquals(Arrays.asList("AA021200A0FFFFFFBB", "AA021203A0FFFFFFBB", "AA02120300000000BB"), rig.frames);
    }

    @Test
    public void withoutALinkNothingIsSent() {
        Activity routes = routeScreen.setup().get();
        route(routes, R.id.et_ch1_out, 2, 1);
        // With no link the route is refused with a No Connect toast, yet the field already shows
        // the picked FR-High.
        assertEquals("No Connect", ShadowToast.getTextOfLatestToast());
        assertEquals("FR-High", AmpRig.text(routes, R.id.et_ch1_out));
    }
}
