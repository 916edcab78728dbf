/*
 * Drives the output settings screen over a BLE-linked AmpRig. For each control it checks what the
 * screen shows, what is stored in the App's _settings or _noise, and the frame written for each
 * change, in the order the controls were used. Frames follow AmpRig.frame's layout: channel,
 * command, slot, then a little-endian value. So "AA000800A0FFFFFFBB" is channel 0, command 08,
 * value 0xFFFFFFA0, which is -96.
 */
package com.mibenor.OutputSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import com.mibenor.Send.Buffer;
import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OutputSettingActivityTest {

    /**
     * A fresh rig per test builds the main screen and the AMP, and close tears both down after
     * each test.
     */
    private final AmpRig rig = new AmpRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void levelsPhaseMuteAndNoiseGateReachTheAmpAndApp() throws Exception {
        Activity output = rig.openLinked(R.id.btn_outputsetting);
        assertTrue("opening sends nothing", rig.frames.isEmpty());
        assertEquals("0dB", AmpRig.text(output, R.id.tv_ch1_setting));
        assertEquals("Mute", AmpRig.text(output, R.id.btn_ch3_m));

        // Progress 0 shows OFF and stores -96, while progress 95 shows 0dB and stores 0. The noise
        // bar's 56 giving -40 fits the same rule of progress minus 96.
        AmpRig.drag(output.findViewById(R.id.sb_ch1_setting), 0);
        assertEquals("OFF", AmpRig.text(output, R.id.tv_ch1_setting));
        // CH2 is dragged to 0 and back to 95, and each drag writes its own frame: -96 then 0.
        AmpRig.drag(output.findViewById(R.id.sb_ch2_setting), 0);
        AmpRig.drag(output.findViewById(R.id.sb_ch2_setting), 95);
        assertEquals("0dB", AmpRig.text(output, R.id.tv_ch2_setting));
        // The asserts index _settings as [row][channel]: levels in row 0, CH1's phase in row 1 and
        // CH3's mute in row 2.
        assertEquals(-96, rig.app._settings[0][0]);
        assertEquals(0, rig.app._settings[0][1]);

        // Each click toggles its button: phase goes between 0° and 180° (0 and 1), and mute goes
        // between Mute and RL (0 and 1).
        AmpRig.click(output, R.id.btn_ch1_p);
        assertEquals("180°", AmpRig.text(output, R.id.btn_ch1_p));
        assertEquals(1, rig.app._settings[1][0]);
        AmpRig.click(output, R.id.btn_ch1_p);
        assertEquals("0°", AmpRig.text(output, R.id.btn_ch1_p));
        AmpRig.click(output, R.id.btn_ch3_m);
        assertEquals("RL", AmpRig.text(output, R.id.btn_ch3_m));
        assertEquals(1, rig.app._settings[2][2]);
        AmpRig.click(output, R.id.btn_ch3_m);
        assertEquals("Mute", AmpRig.text(output, R.id.btn_ch3_m));
        assertEquals(0, rig.app._settings[2][2]);

        SeekBar noise = output.findViewById(R.id.sb_noise);
        AmpRig.drag(noise, 56);
        assertEquals("-40dB", AmpRig.text(output, R.id.tv_noise));
        assertEquals(-40, rig.app._noise);
        AmpRig.drag(noise, 0);
        assertEquals("OFF", AmpRig.text(output, R.id.tv_noise));
        // Clearing earlier started intents makes the null check below see only what toNoise itself
        // starts.
        shadowOf(output).clearNextStartedActivities();
        ((OutputSettingActivity) output).toNoise(null);
        assertNull("the noise gate is a view here, not a screen", shadowOf(output).getNextStartedActivity());

        // Seven fixed frames come first, then the two noise frames built by Buffer.buffer_noise,
        // so the noise bar's OFF position writes the same frame as -96.
        assertEquals(Arrays.asList("AA000800A0FFFFFFBB", "AA010800A0FFFFFFBB", "AA01080000000000BB",
                "AA000A0001000000BB", "AA000A0000000000BB", "AA02090001000000BB", "AA02090000000000BB",
                TransUtils.Bytes2Hex(Buffer.buffer_noise(-40), 9), TransUtils.Bytes2Hex(Buffer.buffer_noise(-96), 9)), rig.frames);
    }
}
