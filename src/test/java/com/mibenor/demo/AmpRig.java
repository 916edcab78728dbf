package com.mibenor.demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibenor.ble.R;
import com.mibenor.blelib.Constants;
import com.mibenor.blelib.TransUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The app's main screen, with an AMP named MAC played through Robolectric's Bluetooth shadows:
 * it advertises the ffe0 service, accepts the GATT link, records each frame written to ffe1 and
 * answers with notifications.
 */
public class AmpRig {

    public static final String MAC = "00:11:22:33:44:55";

    /**
     * Index 0 of screens, so close() destroys it first.
     */
    public final ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
    public final DebugActivity main = controller.get();
    public final App app = App.getInstance();
    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    /** Hex of every frame written to the AMP's ffe1 characteristic. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    public AmpRig() {
        // The AMP is found by the name "MAC", which is the text itself and not the address.
        shadowOf(device).setName("MAC");
        screens.add(controller);
    }

    /** Presses Connect while the AMP advertises, and lets the AMP accept the link. */
    public AmpRig connectBle() {
        // BLE advertising structures, each a length then a type: flags 06, the 16-bit service UUID
        // FFE0 stored low byte first, and the complete local name "MAC".
        byte[] advertisement = {2, 1, 6, 3, 3, (byte) 0xE0, (byte) 0xFF, 4, 9, 'M', 'A', 'C'};
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0L));
        click(main, R.id.btn_connect);
        // Present only if pressing Connect made the app open a GATT link. Without one, get(0)
        // throws.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constants.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(Constants.WRITE_CHARACTER),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                frames.add(TransUtils.Bytes2Hex(value, value.length));
                return super.setValue(value);
            }
        };
        // 2902 is the client characteristic configuration descriptor, which the app writes to turn
        // on notifications.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        return this;
    }

    /** Discovery reports the AMP, bonded, and BT20Manager links to it over RFCOMM: the AMP's end. */
    public BluetoothSocket connectSpp() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        waitUntil(() -> app.bt20Manager.isconnect);
        // 00001101-… is the Serial Port Profile UUID. The socket returned is the AMP's end of the
        // link.
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** The next frame the app wrote to the AMP over RFCOMM. */
    public static String read(BluetoothSocket socket) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        waitUntil(() -> {
            try {
                // Waits for a whole 9-byte frame, so a frame written in pieces is read as one.
                return sink.available() >= 9;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        byte[] frame = new byte[9];
        sink.read(frame);
        return TransUtils.Bytes2Hex(frame, 9);
    }

    public void disconnectBle() {
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
    }

    /** The AMP sends data as notifications of at most 20 bytes. */
    public void notifyFromAmp(byte[] data) {
        // Twenty bytes is the payload of the default 23-byte ATT MTU. Because frames are 9 bytes,
        // every third frame is split across two notifications.
        for (int i = 0; i < data.length; i += 20) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, part);
        }
        idle();
    }

    /** With the BLE link up and its frames cleared, taps a main screen button and opens its screen. */
    public <T extends Activity> T openLinked(int buttonId) throws ClassNotFoundException {
        connectBle();
        frames.clear();
        click(main, buttonId);
        return open(main);
    }

    /** Starts the screen that the next startActivity asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Throws NullPointerException when no start is pending, including one already taken by an
        // earlier call.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Starts a screen by its intent, as the host starts any activity the manifest names. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /** Closes the screens; the AMP drops its link, which outlives them. */
    public void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // gatt stays null when connectBle was never called. An already dropped link is not dropped
        // twice.
        if (gatt != null && shadowOf(gatt).isConnected()) {
            disconnectBle();
        }
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types value into the dialog's input field and presses OK. */
    public static void type(AlertDialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A finger put down on the bar where progress lies, and lifted there. */
    public static void drag(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // x is paddingLeft + width × progress / max. At progress 0 the finger is at the left edge,
        // and at max it is at the right.
        touch(bar, bar.getPaddingLeft() + width * progress / (float) bar.getMax(), bar.getHeight() / 2f,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    public static void touch(View view, float x, float y, int... actions) {
        long now = SystemClock.uptimeMillis();
        for (int action : actions) {
            // Every action shares one down time and event time, so the events form a single
            // gesture.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done holds, for work the app does on its own threads. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // About 40 seconds in 10 ms steps. Each round runs the main looper so that work posted
        // from app threads can land.
        for (int i = 0; i < 4000; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static String frame(int ch, int cmd, int slot, int value) {
        // The value is written low byte first. The top byte uses >>> so that -96 gives A0 FF FF FF
        // rather than a sign-extended format argument.
        return String.format("AA%02X%02X%02X%02X%02X%02X%02XBB", ch, cmd, slot, value & 0xFF,
                (value >> 8) & 0xFF, (value >> 16) & 0xFF, (value >>> 24));
    }

    /**
     * A settings dump of 502 records: for each output, 31 gains, frequencies and Qs, bass, delay,
     * level, phase, route name and both filters; the noise gate; last the record with command lastCmd
     * (0E: favorite, EQ link 3, crossover link 1).
     */
    public static byte[] dump(int favorite, int lastCmd) {
        StringBuilder hex = new StringBuilder();
        for (int ch = 0; ch < 5; ch++) {
            for (int band = 0; band < 31; band++) {
                hex.append(frame(ch, 0x01, band, (ch + band) % 13 - 6))
                        .append(frame(ch, 0x02, band, 100 + ch * 10 + band))
                        .append(frame(ch, 0x03, band, 1000 + band * 100));
            }
            // Records 0x07, 0x06, 0x08, 0x0A and 0x21 carry the channel in the slot. Route 0x21
            // gives sound ch and frequency ch % 4.
            hex.append(frame(ch, 0x07, ch, ch + 1)).append(frame(ch, 0x06, ch, 10 * ch + 5))
                    .append(frame(ch, 0x08, ch, -3 * ch)).append(frame(ch, 0x0A, ch, ch % 2))
                    .append(frame(ch, 0x21, ch, ch % 4)).append(frame(ch, 0x04, 2, 80 + ch))
                    .append(frame(ch, 0x05, 4, 5000 + ch));
        }
        // Record count: 5 × (31 × 3 + 7) + 2 = 502, or 4518 bytes.
        hex.append(frame(0, 0x18, 0, -40)).append(frame(0, lastCmd, favorite, 0x0103));
        return TransUtils.hexStringToBytes(hex.toString());
    }
}
