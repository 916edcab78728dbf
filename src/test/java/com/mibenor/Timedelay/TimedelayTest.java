/*
 * Checks the two time-delay screens: the button screen opened from the main screen over BLE, and
 * the slider screen over an RFCOMM link. Each shows a delay in centimetres and microseconds,
 * stores it in the App's _tdls and writes a command 06 frame for the channel. Both reset paths
 * write five zero frames for channels 0 to 4 and leave _tdls all zero.
 */
package com.mibenor.Timedelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.mibenor.ble.R;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimedelayTest {

    private final AmpRig rig = new AmpRig();

    @After
    public void close() {
        rig.close();
    }

    /** Pressed, held for repeats times 100 ms, released. */
    private static void press(Activity screen, int id, int repeats) {
        View button = screen.findViewById(id);
        AmpRig.touch(button, 5, 5, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < repeats; i++) {
            // Each pass advances the main looper's clock by 100 ms, so any repeat the held button
            // schedules can run before the release.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AmpRig.touch(button, 5, 5, MotionEvent.ACTION_UP);
    }

    @Test
    public void carScreenStepsShowsAndSendsTheSameValue() throws Exception {
        rig.app._tdls[1] = 419;
        Activity car = rig.openLinked(R.id.btn_timedelay);

        // With 0 repeats the press is a tap: the delay goes from 0 to 1cm, shown as 28us.
        press(car, R.id.btn_fl_tdl_add, 0);
        assertEquals("1cm", AmpRig.text(car, R.id.tv_flcm));
        assertEquals("28us", AmpRig.text(car, R.id.tv_flus));
        // Held for three repeats, CH1 goes from 1 to 5, and the press writes a single frame
        // carrying 5.
        press(car, R.id.btn_fl_tdl_add, 3);
        assertEquals("5cm", AmpRig.text(car, R.id.tv_flcm));
        assertEquals(5, rig.app._tdls[0]);
        // Subtracting at 0 stays at 0cm, yet it still writes a frame.
        press(car, R.id.btn_subw_tdl_subtract, 0);
        assertEquals("0cm", AmpRig.text(car, R.id.tv_subwcm));
        // FR starts at 419. The first tap reaches 420 and the second stays at 420; both write 420,
        // which is A4 01 little-endian. 420cm is shown as 12138us.
        press(car, R.id.btn_fr_tdl_add, 0);
        press(car, R.id.btn_fr_tdl_add, 0);
        assertEquals("420cm", AmpRig.text(car, R.id.tv_frcm));
        assertEquals("12138us", AmpRig.text(car, R.id.tv_frus));
        assertEquals(Arrays.asList("AA00060001000000BB", "AA00060005000000BB", "AA04060000000000BB",
                "AA010600A4010000BB", "AA010600A4010000BB"), rig.frames);

        rig.frames.clear();
        // Reset writes every channel in order and zeroes all five delays.
        AmpRig.click(car, R.id.btn_reset_car);
        assertEquals(Arrays.asList("AA00060000000000BB", "AA01060000000000BB", "AA02060000000000BB",
                "AA03060000000000BB", "AA04060000000000BB"), rig.frames);
        assertEquals("0cm", AmpRig.text(car, R.id.tv_frcm));
        assertTrue(Arrays.equals(new int[5], rig.app._tdls));
    }

    @Test
    public void sliderScreenSendsWhenTheDragEndsAndResetsOnADoubleTap() throws Exception {
        BluetoothSocket amp = rig.connectSpp();
        // This is the first frame the app writes once the RFCOMM link is up. It is read before the
        // screen starts so it is not mixed into later reads.
        assertEquals("AA000B0000000000BB", AmpRig.read(amp));
        rig.app._tdls[3] = 200;
        // _tdls[3] is set before start, and the screen shows it on CH4 as 200cm.
        Activity slider = rig.start(TimedelayActivity.class, new Intent(rig.main, TimedelayActivity.class));
        assertEquals("200cm", AmpRig.text(slider, R.id.tv_ch4cm));

        AmpRig.drag(slider.findViewById(R.id.sb_ch1), 420);
        assertEquals("420cm", AmpRig.text(slider, R.id.tv_ch1cm));
        assertEquals("12138us", AmpRig.text(slider, R.id.tv_ch1us));
        assertEquals(420, rig.app._tdls[0]);
        assertEquals("AA000600A4010000BB", AmpRig.read(amp));

        // Two clicks make the double tap that resets.
        AmpRig.click(slider, R.id.btn_reset);
        AmpRig.click(slider, R.id.btn_reset);
        for (int ch = 0; ch < 5; ch++) {
            assertEquals("AA0" + ch + "060000000000BB", AmpRig.read(amp));
        }
        // Polls, running the main looper between tries, until all five delays read zero.
        AmpRig.waitUntil(() -> Arrays.equals(new int[5], rig.app._tdls));
        assertEquals("0cm", AmpRig.text(slider, R.id.tv_ch4cm));
    }
}
