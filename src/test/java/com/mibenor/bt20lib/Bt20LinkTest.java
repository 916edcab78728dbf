package com.mibenor.bt20lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The AMP over classic Bluetooth: found by discovery, linked over RFCOMM by BT20Manager. */
@RunWith(RobolectricTestRunner.class)
public class Bt20LinkTest {

    private final AmpRig rig = new AmpRig();
    private BluetoothSocket socket;

    @Before
    public void ampFoundByDiscovery() throws Exception {
        socket = rig.connectSpp();
        assertEquals("AA000B0000000000BB", AmpRig.read(socket));
        AmpRig.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connected", ((Button) rig.main.findViewById(R.id.btn_connect)).getText().toString());
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void dumpIsReadIntoApp() throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(AmpRig.dump(2, 0x0E));
        TextView title = rig.main.findViewById(R.id.tv_title_main);
        AmpRig.waitUntil(() -> title.getText().toString().equals("Favorite 2"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(new int[]{5, 15, 25, 35, 45}, rig.app._tdls);
        assertArrayEquals(new int[]{12, 84, 5004, 24}, rig.app._filters[4]);
        assertEquals(-1, rig.app._boosts[1][30]);
        assertEquals(-40, rig.app._noise);
    }

    @Test
    public void dumpNotEndingWithTheLoadRecordFails() throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(AmpRig.dump(2, 0x06));
        AmpRig.waitUntil(() -> "Load failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("AMP Setup", ((TextView) rig.main.findViewById(R.id.tv_title_main)).getText().toString());
    }
}
