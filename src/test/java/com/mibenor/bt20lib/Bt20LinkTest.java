/*
 * Links the app to the AMP through AmpRig.connectSpp and plays the AMP by feeding the socket's
 * input side. Each link test first waits in connected for three things: the app's opening frame, a
 * showing dialog and the Connected label. It then checks how the app handles a full dump, a dump
 * with the wrong last record, an unframed record, an error record and a lost stream. The last test
 * drives the discovery and pairing broadcasts without a socket.
 */
package com.mibenor.bt20lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.AmpRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;

/** The AMP over classic Bluetooth: found by discovery, linked over RFCOMM by BT20Manager. */
@RunWith(RobolectricTestRunner.class)
public class Bt20LinkTest {

    private final AmpRig rig = new AmpRig();
    /**
     * Set by connected. Its shadow's input feeder plays the AMP's sending side, and its output
     * sink holds what the app wrote.
     */
    private BluetoothSocket socket;

    private void connected() throws Exception {
        socket = rig.connectSpp();
        assertEquals("AA000B0000000000BB", AmpRig.read(socket));
        // Later tests expect this dialog to be hidden once a dump or an error has been handled.
        AmpRig.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connected", ((Button) rig.main.findViewById(R.id.btn_connect)).getText().toString());
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void dumpIsReadIntoApp() throws Exception {
        connected();
        byte[] dump = AmpRig.dump(2, 0x0E);
        // The first frame comes in two pieces.
        shadowOf(socket).getInputStreamFeeder().write(dump, 0, 4);
        // The flush and the 300 ms pause let the reader see the first 4 bytes alone, so the app
        // must join a frame across reads.
        shadowOf(socket).getInputStreamFeeder().flush();
        Thread.sleep(300);
        shadowOf(socket).getInputStreamFeeder().write(dump, 4, dump.length - 4);
        TextView title = rig.main.findViewById(R.id.tv_title_main);
        // The title comes from the dump's last record, whose slot holds favorite 2.
        AmpRig.waitUntil(() -> title.getText().toString().equals("Favorite 2"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The delay records carry 10*ch+5 for each output, giving 5 to 45.
        assertArrayEquals(new int[]{5, 15, 25, 35, 45}, rig.app._tdls);
        // 84 and 5004 come from CH5's filter records: 80+4 and 5000+4.
        assertArrayEquals(new int[]{12, 84, 5004, 24}, rig.app._filters[4]);
        // CH2's band 30 gain record holds (1+30)%13-6, which is 5-6 = -1.
        assertEquals(-1, rig.app._boosts[1][30]);
        assertEquals(-40, rig.app._noise);
        // Route records use slot ch and value ch%4. CH1 gets sound 0, which reads OFF; CH5 gets
        // sound 4 with frequency 0, which reads RR-Full.
        assertEquals("OFF", rig.app._routeSettingNames[0]);
        assertEquals("RR-Full", rig.app._routeSettingNames[4]);
        // The last record's value 0x0103 puts 3 and 1 in its two low bytes. The flags match 3
        // setting both bits and 1 setting only the first.
        assertArrayEquals(new boolean[]{true, true}, rig.app.combineState_EQ_front_rear);
        assertArrayEquals(new boolean[]{true, false}, rig.app.allData.combineState_Crossover_front_rear);
    }

    @Test
    public void dumpNotEndingWithTheLoadRecordFails() throws Exception {
        connected();
        // The dump ends with command 06 instead of 0E, so the load fails with a toast, the dialog
        // closes and the title keeps AMP Setup.
        shadowOf(socket).getInputStreamFeeder().write(AmpRig.dump(2, 0x06));
        AmpRig.waitUntil(() -> "Load failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("AMP Setup", ((TextView) rig.main.findViewById(R.id.tv_title_main)).getText().toString());
    }

    @Test
    public void unframedRecordIsReported() throws Exception {
        connected();
        // Nine bytes without the AA and BB ends.
        shadowOf(socket).getInputStreamFeeder().write(TransUtils.hexStringToBytes("001122334455667788"));
        AmpRig.waitUntil(() -> "Error 0x01:disconnect".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ampSwitchedOffIsReported() throws Exception {
        connected();
        shadowOf(socket).getInputStreamFeeder().write(TransUtils.hexStringToBytes("AA00220000000000BB"));
        AmpRig.waitUntil(() -> "Error 0x02".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lostLinkResetsConnectAndAsksToQuit() throws Exception {
        connected();
        // The AMP's sending end goes away after one record: the next read fails.
        Thread amp = new Thread(() -> {
            try {
                // Only the first 9-byte record is sent. A PipedInputStream fails a read once the
                // thread that wrote to it has ended, which is why the write runs on its own thread
                // and that thread is joined.
                shadowOf(socket).getInputStreamFeeder().write(AmpRig.dump(1, 0x0E), 0, 9);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        amp.start();
        amp.join();
        Button connect = rig.main.findViewById(R.id.btn_connect);
        // A lost link turns the button back to Connect, asks whether to quit and clears
        // bt20Manager.isconnect.
        AmpRig.waitUntil(() -> connect.getText().toString().equals("Connect"));
        assertEquals("Do you want to quit this app?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(rig.app.bt20Manager.isconnect);
    }

    @Test
    public void foundAmpThatIsNotBondedIsAskedToBondAndPaired() {
        // Both devices are allowed to bond, so the states below show which one the app chose to
        // bond.
        shadowOf(rig.device).setCreatedBond(true);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Phone");
        shadowOf(other).setCreatedBond(true);
        // Both devices are reported as found; only the AMP ends up bonded, while the Phone device
        // stays BOND_NONE.
        for (BluetoothDevice found : new BluetoothDevice[]{rig.device, other}) {
            rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        AmpRig.idle();
        assertEquals(BluetoothDevice.BOND_BONDED, rig.device.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());

        // Sent as an ordered broadcast so a receiver can answer it. The app confirms the pairing
        // and sets PIN 1234.
        rig.app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device), null);
        AmpRig.idle();
        assertEquals("Pairing…", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(rig.device).getPairingConfirmation());
        assertArrayEquals("1234".getBytes(), shadowOf(rig.device).getPin());
    }
}
