/*
 * Robolectric tests of the amplifier link as the main screen sees it. Connecting sends one request
 * frame and relabels the button. A dump notified back is parsed into App fields and the title,
 * even when it arrives split over two notifications. Frames from DebugActivity go out on the same
 * link, and a lost link resets the button and sends nothing more.
 */
package com.mibenor.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private final AmpRig rig = new AmpRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void connectRequestsTheDumpAndLoadsItIntoApp() throws Exception {
        rig.connectBle();
        // Connecting alone yields exactly one frame of 18 hex digits, nine bytes; any extra write
        // would lengthen this list and fail.
        assertEquals(Arrays.asList("AA000B0000000000BB"), rig.frames);
        Button connect = rig.main.findViewById(R.id.btn_connect);
        assertEquals("Connected", connect.getText().toString());

        // Favorite 4's dump is built now but sent in two pieces, cut after byte 20, to show that a
        // partial dump neither disturbs the one before it nor gets lost.
        byte[] next = AmpRig.dump(4, 0x0E);
        rig.notifyFromAmp(AmpRig.dump(3, 0x0E));
        // The next dump starts while this one is still being read.
        rig.notifyFromAmp(Arrays.copyOf(next, 20));
        TextView title = rig.main.findViewById(R.id.tv_title_main);
        AmpRig.waitUntil(() -> title.getText().toString().equals("Favorite 3"));

        App app = rig.app;
        // These values all come from the favorite 3 dump and still hold after 20 bytes of the next
        // dump, so those bytes were held back and not applied yet.
        assertEquals(3, app._config);
        assertEquals(-6, app._boosts[0][0]);
        assertEquals(6, app._boosts[2][10]);
        assertEquals(148.0, app._f0s[4][8], 0);
        assertEquals(4.0, app._qs[1][30], 0);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, Arrays.copyOf(app._basses, 5));
        assertArrayEquals(new int[]{5, 15, 25, 35, 45}, app._tdls);
        assertArrayEquals(new int[]{0, -3, -6, -9, -12}, app._settings[0]);
        assertArrayEquals(new int[]{0, 1, 0, 1, 0}, app._settings[1]);
        assertArrayEquals(new int[]{12, 83, 5003, 24}, app._filters[3]);
        assertEquals(-40, app._noise);
        assertEquals("FR-Mid", app._routeSettingNames[2]);
        assertEquals(3, app.combineState_EQ);
        assertTrue(app.combineState_EQ_front_rear[1]);
        assertEquals(1, app.allData.combineState_Crossover);
        // The remaining bytes complete the second dump; the title only reaches Favorite 4 if both
        // pieces were joined.
        rig.notifyFromAmp(Arrays.copyOfRange(next, 20, next.length));
        AmpRig.waitUntil(() -> title.getText().toString().equals("Favorite 4"));
        // Every screen's frames go over the same link.
        DebugActivity.writeData(TransUtils.hexStringToBytes(AmpRig.frame(0, 0x18, 0, -20)));
        // The two frames are the request from connecting and the debug frame, so the static
        // writeData reached the same recorder as the main screen.
        assertEquals(2, rig.frames.size());
        assertTrue(app.manager.cubicBLEDevice.isConnected());
    }

    @Test
    public void connectWhileConnectedOnlySaysSoAndALostLinkResetsTheButton() throws Exception {
        rig.connectBle();
        AmpRig.click(rig.main, R.id.btn_connect);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());

        rig.disconnectBle();
        assertEquals("Connect", ((Button) rig.main.findViewById(R.id.btn_connect)).getText().toString());
        assertTrue(!rig.app.manager.cubicBLEDevice.isConnected());
        DebugActivity.writeData(TransUtils.hexStringToBytes(AmpRig.frame(0, 0x18, 0, -20)));
        // Queued main-thread work runs before counting, so a late write would still show. The
        // single frame is the request from connecting, which also shows the second Connect press
        // sent nothing.
        AmpRig.idle();
        assertEquals(1, rig.frames.size());
    }
}
