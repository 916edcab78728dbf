/*
 * Finds a Bluetooth Classic device whose name matches BTName or BTName2, bonds with it, opens an
 * RFCOMM socket on the SPP UUID, asks it for a data dump and parses the reply into the shared App
 * state. initBT must run first, because it builds the lists and registers mReceiver, whose
 * discovery and pairing callbacks set the static address and call createConnect. ConnectTask
 * connects on a background thread and then hands over to sendReturnCommand, which writes one
 * request frame and starts ReadThread. ReadThread gathers 9-byte frames as 18-character hex
 * strings, and once 9036 characters are in it passes each frame through ret to analysisData and
 * analysisChannelData, which store the values in App's arrays. Each status change is reported
 * through broadcastUpdate as an EventBus event, not as a system broadcast.
 */
package com.mibenor.bt20lib;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mibenor.ble.R;
import com.mibenor.blelib.BroadcastEvent;
import com.mibenor.blelib.TransUtils;
import com.mibenor.demo.App;
import com.mibenor.demo.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BT20Manager extends Service {

    private static final int REQUEST_ENABLE_BT = 2;
    private ArrayList<String> mArrayAdapter;
    private ArrayList<String> newDeviceArrayAdapter;
    private ArrayList<String> pairedDeviceArrayAdapter;
    private Context context = null;
    private BluetoothAdapter mBluetoothAdapter;
    private UUID uuid;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;

    private BluetoothSocket socket;

    /**
     * Target device address. It is static, so all instances share it; the receiver overwrites it
     * when a matching device turns up, and ConnectTask and broadcastUpdate then read it.
     */
    private static String address = "DC:0D:30:08:0D:9F";
    private static final String BTName = "MAC";
    private static final String BTName2 = "MDA";
    private App app;

    private static final String LOG_TAG = "MY_LOG_TAG";
    private String strFreq;
    private String strSound;

    public static final String ACTION_ISCONNECT = "ACTION_ISCONNECT";
    public static final String ACTION_ISDISCONNECT = "ACTION_ISDISCONNECT";
    public static final String ACTION_ISCONNECTFAIL = "ACTION_ISCONNECTFAIL";
    public static final String ACTION_ISREQUESTDATA = "ACTION_ISREQUESTDATA";
    public static final String ACTION_ISPAIRING = "ACTION_ISPAIRING";
    public static final String ACTION_LOAD_SUCCESS = "ACTION_LOAD_SUCCESS";
    public static final String ACTION_LOAD_FAIL = "ACTION_LOAD_FAIL";
    public static final String ACTION_NO_DEVICE = "ACTION_NO_DEVICE";
    public static final String ACTION_COMM_WRONG = "ACTION_COMM_WRONG";
    public static final String ACTION_AMP_CLOSE = "ACTION_AMP_CLOSE";

    private final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";//SPP服务UUID号

    /**
     * ConnectTask sets this true after a socket connects, and ReadThread sets it false when the
     * link drops; the receiver reads it to decide whether to report ACTION_NO_DEVICE when
     * discovery ends.
     */
    public boolean isconnect = false;
    public boolean isDisconnect = false;
    /**
     * Hex text of the frame being handled. ReadThread sets it and analysisData/analysisChannelData
     * read it, so it must hold the right frame before either is called.
     */
    public String ret = "";
    /**
     * This is a field, not a local, so a filter frame whose index is outside 0..4 stores whatever
     * slope the previous filter frame left here.
     */
    int slope = 0;

    private final IBinder kBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return kBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * getService gives bound clients this same instance, so they can call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BT20Manager getService() {
            return BT20Manager.this;
        }
    }


    /**
     * Keeps the given context for toasts, receiver registration, resources and events, and caches
     * the App singleton that analysisChannelData writes into.
     */
    public BT20Manager(Context context) {
        this.context = context;
        app = App.getInstance();
    }


    /**
     * Must run before any other call, because it creates the UUID and lists that the receiver and
     * ConnectTask use. With no Bluetooth adapter it shows a toast and returns without registering
     * mReceiver, so no discovery or pairing event will ever be handled.
     */
    public void initBT() {

        uuid = UUID.fromString(SPP_UUID);

        newDeviceArrayAdapter = new ArrayList<>();
        pairedDeviceArrayAdapter = new ArrayList<>();
        //用于保存搜索设备和配对设备
        mArrayAdapter = new ArrayList<>();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            ToastUtils.showToast(context, R.string.not_support);
            return;
        } else {
            registerBroadcastReceiver();
        }
    }

    /**
     * Handles the five actions registered in registerBroadcastReceiver. ACTION_FOUND and
     * ACTION_PAIRING_REQUEST drive bonding and connecting, and the other actions mostly log.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        String pin = "1234";  //此处为你要连接的蓝牙设备的初始密钥

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(LOG_TAG, "action:" + action);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 发现新设备

                // Unbonded devices are listed as name, newline, address. A matching one is bonded
                // here, and only a bonded match reaches createConnect in the branch below.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

                    newDeviceArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    Log.i(LOG_TAG, "未配对设备name:" + device.getName() + " address" + device.getAddress());

                    if (device != null) {
                        try {
                            // A null name makes equals throw NullPointerException. The catch below
                            // logs it, so a nameless device is skipped.
                            if (device.getName().equals(BTName) || device.getName().equals(BTName2)) {
                                address = device.getAddress();
                                Log.d(LOG_TAG, "找到目标设备,更新地址：" + address);
                                // Starts bonding; the pairing request that follows is answered in
                                // the ACTION_PAIRING_REQUEST branch.
                                ClsUtils.createBond(device.getClass(), device);
                            } else {
                                Log.e(LOG_TAG, "发现其他设备，不配对");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(LOG_TAG, String.valueOf(e));
                        }
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (device != null) {
                        try {
                            pairedDeviceArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                            Log.i(LOG_TAG, "已经配对过的设备name:" + device.getName() + " address" + device.getAddress());
                            // A bonded device with a matching name is connected at once.
                            // createConnect does nothing if an output stream already exists.
                            if (device.getName().equals(BTName) || device.getName().equals(BTName2)) {
                                address = device.getAddress();
                                Log.d(LOG_TAG, "找到目标设备,更新地址：" + address);
                                createConnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(LOG_TAG, String.valueOf(e));
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                //蓝牙变成关闭状态
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    Log.i(LOG_TAG, "STATE_OFF！");
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Log.i(LOG_TAG, "ACTION_CONNECTION_STATE_CHANGED");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                Log.i(LOG_TAG, "search finish!");
                // isconnect turns true only after socket.connect() returns, so a connect still in
                // progress also counts as not connected here and ACTION_NO_DEVICE is posted.
                if (!isconnect) {
                    broadcastUpdate(ACTION_NO_DEVICE);
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Log.e(LOG_TAG, action);
                // Uses contains, so any name that includes BTName or BTName2 is accepted here,
                // whereas ACTION_FOUND requires an exact match.
                if (device.getName() != null && (device.getName().contains(BTName) || device.getName().contains(BTName2))) {
                    Log.e(LOG_TAG, "OKOKOK，发送正在配对广播");
                    broadcastUpdate(ACTION_ISPAIRING);

                    try {
                        //1.确认配对,跳过编写PIN验证
                        ClsUtils.setPairingConfirmation(device.getClass(), device, true);
                        Log.i(LOG_TAG, "isOrderedBroadcast:" + isOrderedBroadcast() + ",isInitialStickyBroadcast:"
                                + isInitialStickyBroadcast());
                        //2.终止有序广播
                        abortBroadcast();
                        //3.调用setPin方法进行配对...
                        ClsUtils.setPin(device.getClass(), device, pin);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e(LOG_TAG, "这个设备不是目标蓝牙设备");
                }
            }
        }
    };

    /**
     * The guard keys on mmOutputStream, which stays non-null from a successful ConnectTask until
     * ReadThread closes it on an I/O error, so repeated discovery hits do not open a second socket
     * while one is live.
     */
    void createConnect() {

        if (mmOutputStream == null) {
            new ConnectTask().execute(address);
            Log.d(LOG_TAG, "mmOutputStream 为空,创建连接");
        }
    }


    class ConnectTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Runs off the main thread because socket.connect() blocks. Discovery is cancelled
            // first because ongoing discovery slows down or disturbs an RFCOMM connect.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(params[0]);
            mBluetoothAdapter.cancelDiscovery();

            try {
                Log.d(LOG_TAG, "尝试创建连接");
                //createRfcommSocketToServiceRecord -- 标准的SPP协议

                socket = device.createRfcommSocketToServiceRecord(uuid);
                Log.d(LOG_TAG, "正在创建连接");


                int count = 0;
                // socket.connect() throws IOException on failure, which leaves the loop at once
                // for the catch below. On success the flag is set and the loop ends, so each task
                // makes at most one connect call.
                while (count++ < 5) {
                    Log.d(LOG_TAG, "循环连接" + count);
                    if (!isconnect) {
                        socket.connect();
                        Log.d(LOG_TAG, "连接成功，发送连接成功广播");
                        broadcastUpdate(ACTION_ISCONNECT);
                        isconnect = true;
                        break;
                    }
                }
                Log.d(LOG_TAG, "ON RESUME: BT connection established, data transfer link open.");
            } catch (IOException e) {
                // On failure the socket is closed and ACTION_ISCONNECTFAIL is posted. The streams
                // stay null, so a later createConnect starts afresh.
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    Log.d(LOG_TAG, "Socket 创建失败，发送创建连接失败广播");
                    broadcastUpdate(ACTION_ISCONNECTFAIL);
                    return "Socket 创建失败";
                } catch (IOException e2) {
                    Log.d(LOG_TAG, "ON RESUME: Unable to close socket during connection failure", e2);
                    return "Socket 关闭失败";
                }
            }
            try {

                // The streams are taken only after a successful connect. Because mmOutputStream is
                // now set, the sendReturnCommand call below writes the request instead of starting
                // another task; the 100 ms pause comes before it.
                mmOutputStream = socket.getOutputStream();
                Log.d(LOG_TAG, "mmOutputStream 创建成功");

                mmInputStream = socket.getInputStream();
                Log.d(LOG_TAG, "mmInputStream 创建成功");

                Thread.sleep(100);

                sendReturnCommand();

            } catch (IOException e) {
                Log.d(LOG_TAG, "ON RESUME: Output stream creation failed.", e);
                return "Socket 流创建失败";
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return "蓝牙连接正常,Socket 创建成功";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * With no stream it only starts ConnectTask, which calls back here once the streams exist.
     * With a stream it writes the fixed request frame, posts ACTION_ISREQUESTDATA and, after a 100
     * ms pause, starts ReadThread to collect the reply. Called from ConnectTask, it runs on that
     * background thread.
     */
    void sendReturnCommand() {
        if (mmOutputStream == null) {
            new ConnectTask().execute(address);
            Log.d(LOG_TAG, "mmOutputStream 为空,创建连接");
        } else {
            try {
                Log.d(LOG_TAG, "mmOutputStream 不为空，发送请求成功广播");
                Log.d(LOG_TAG, String.valueOf(socket.isConnected()));
                writeByteMessage("AA000B0000000000BB");
                broadcastUpdate(ACTION_ISREQUESTDATA);

                Thread.sleep(100);

                new ReadThread().start();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts another reader on the current input stream without sending a request, so
     * mmInputStream must already be set.
     */
    public void createReadThread() {
        new ReadThread().start();
    }

    class ReadThread extends Thread {

        @Override
        public void run() {
            Log.d(LOG_TAG, "ReadThread::");
            super.run();

            // Each frame is read into the start of this buffer, so only its first 9 bytes are
            // used.
            byte[] buffer = new byte[1024];
            // Holds the count from the last read call. Each call asks for at most 9 bytes, so the
            // cast to byte keeps both the count and the -1 for end of stream.
            byte bytes = 0;
            int count = 0;

            // Gathers valid frames as hex text across loop passes, and is emptied on every exit
            // path.
            StringBuffer receiveCommand = new StringBuffer();
            while (true) {
                try {
                    // A frame may arrive in pieces: read until all 9 bytes are in, and take the
                    // end of the stream as a lost link.
                    int got = 0;
                    while (got < 9) {
                        bytes = (byte) mmInputStream.read(buffer, got, 9 - got); // 读取数据长度
                        if (bytes < 0) {
                            throw new IOException("end of stream");
                        }
                        got += bytes;
                    }
                    // Nine bytes become 18 hex characters: chars 0-1 are the header, 2-3 the
                    // channel byte, 4-5 the command byte, 6-7 the index byte, 8-11 the 16-bit
                    // value and 16-17 the trailer.
                    ret = TransUtils.Bytes2Hex(buffer, 9);
                    Log.d(LOG_TAG, "读到数据::" + bytes + "," + ret + "," + ++count);

                    Thread.sleep(20);
                    //正常的数据特征：开头为AA，结尾为BB
                    if (ret.substring(0, 2).equals("AA") || ret.substring(ret.length() - 2, ret.length()).equals("BB")) {
                        // The exact shutdown frame ends reading at once and posts
                        // ACTION_AMP_CLOSE, dropping any partial dump.
                        if (ret.equals("AA00220000000000BB")) {
                            Log.d(LOG_TAG, "主机关闭" + receiveCommand);
                            receiveCommand.delete(0, receiveCommand.length());
                            broadcastUpdate(ACTION_AMP_CLOSE);
                            return;
                        } else if (ret.substring(0, 2).equals("AA") && (ret.substring(ret.length() - 2, ret.length()).equals("BB"))) {

                            // 9036 characters are 502 frames of 18. Appending stops there, and the
                            // loop keeps reading until exactly that count is reached.
                            if (receiveCommand.length() < 9036) {
                                receiveCommand.append(ret);
                                Log.d(LOG_TAG, "正確數據，正在接拼");
                            }
                            if (receiveCommand.length() != 9036) {
                                continue;
                            }
                        } else {
                            //只有AA开头或只有BB结尾的数据，忽略并继续读取
                            continue;
                        }
                        // Checked on the frame that completed the 502. Only a last frame with
                        // command byte 0E makes the dump valid; any other last frame drops
                        // everything and posts ACTION_LOAD_FAIL.
                        if (ret.substring(4, 6).equals("0E")) {
                            Log.d(LOG_TAG, "接收完毕");
                            // Each 18-char slice is copied into ret because analysisData reads the
                            // field, not a parameter; for example, i = 2 takes chars 36 to 53.
                            for (int i = 0; i < receiveCommand.length() / 18; i++) {
                                ret = receiveCommand.substring(i * 18, i * 18 + 18);
                                analysisData();
                                Log.d(LOG_TAG, "截取:" + i + "-" + ret);
                            }
                            receiveCommand.delete(0, receiveCommand.length());
                            break;
                        } else {
                            Log.d(LOG_TAG, "不适用本程式的错误数据::");
                            receiveCommand.delete(0, receiveCommand.length());
                            broadcastUpdate(ACTION_LOAD_FAIL);
                            return;
                        }
                    } else {
                        // A frame that neither starts with AA nor ends with BB is treated as a
                        // wrong command, and reading stops with ACTION_COMM_WRONG.
                        Log.d(LOG_TAG, "指令不正确的错误数据::");
                        receiveCommand.delete(0, receiveCommand.length());
                        broadcastUpdate(ACTION_COMM_WRONG);
                        return;
                    }

                } catch (IOException e) {

                    // End of stream or a read error counts as a disconnect. The streams are closed
                    // and set to null and isconnect is cleared, so createConnect and
                    // sendReturnCommand will start a new ConnectTask next time.
                    Log.e(LOG_TAG, "断开连接，发送断开连接广播", e);
                    broadcastUpdate(ACTION_ISDISCONNECT);
                    receiveCommand.delete(0, receiveCommand.length());

                    try {
                        isconnect = false;

                        mmOutputStream.close();
                        mmOutputStream = null;
                        Log.d(LOG_TAG, "mmOutputStream 关闭");
                        mmInputStream.close();
                        mmInputStream = null;
                        Log.d(LOG_TAG, "mmInputStream 关闭");
                        socket.close();
                        Log.d(LOG_TAG, "Socket 关闭");

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts hex text such as the request frame to bytes and writes them. With no stream it only
     * logs, and any exception is swallowed, so callers get no sign that a write failed.
     */
    public void writeByteMessage(String msg) {

        byte[] buffer;
        Log.d(LOG_TAG, String.valueOf(msg.getBytes()));
        try {
            if (mmOutputStream != null) {
                buffer = TransUtils.hexStringToBytes(msg);
                mmOutputStream.write(buffer);
                Log.d(LOG_TAG, "成功发送数据");
            } else {
                Log.d(LOG_TAG, "输出流为空");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the raw bytes as given, and the log shows only their first 9 bytes as hex. Null-stream
     * and exception handling match the string overload.
     */
    public void writeByteMessage(byte[] msg) {
        String show = TransUtils.Bytes2Hex(msg, 9);
        Log.v(LOG_TAG, "你要发送的数据为:" + show);
        try {
            if (mmOutputStream != null) {
                mmOutputStream.write(msg);
                Log.d(LOG_TAG, "成功发送数据");
            } else {
                Log.d(LOG_TAG, "输出流为空");
            }
        } catch (Exception e) {
        }
    }

    /*
        解析数据
     */
    public void analysisData() {
        // The channel is char 3, the low hex digit of the second byte; for example, "AA05..."
        // yields "5", which is channel 5. Only 0 to 7 are handled, and any other digit leaves App
        // unchanged.
        String Ch = ret.substring(3, 4);
        switch (Ch) {
            case "0":
                analysisChannelData(0);//1
                break;
            case "1":
                analysisChannelData(1);//2
                break;
            case "2":
                analysisChannelData(2);//3
                break;
            case "3":
                analysisChannelData(3);//4
                break;
            case "4":
                analysisChannelData(4);//5
                break;
            case "5":
                analysisChannelData(5);//6
                break;
            case "6":
                analysisChannelData(6);//7
                break;
            case "7":

                analysisChannelData(7);//8
                break;
        }

    }

    /*
        解析数据，不同数据结果不同
     */

    private void analysisChannelData(int i) {
        // index is the fourth byte (chars 6-7). The value is little-endian, with chars 10-11 the
        // high byte and 8-9 the low, so "3412" in chars 8-11 gives 0x1234 = 4660. intValue stays
        // within 0..65535 while value is its signed short, so "FFFF" gives 65535 and -1; q is
        // intValue in thousandths, so 1500 gives 1.5.
        int index = Integer.valueOf(ret.substring(6, 8), 16);
        short value = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16).shortValue();
        int intValue = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16);
        double q = intValue / 1000.0;
        // cmd is the third byte (chars 4-5), and it picks which App array receives the value for
        // channel i.
        int cmd = Integer.valueOf(ret.substring(4, 6), 16);
        switch (cmd) {
            case 1:
                Log.d(LOG_TAG, "EQ");
                // inBounds keeps a stray index from throwing an exception that the IOException
                // catch in ReadThread would not handle; such a frame is simply dropped.
                if (inBounds(index, app._boosts[i].length)) {
                    app._boosts[i][index] = value;
                }
                break;
            case 2:

                if (inBounds(index, app._f0s[i].length)) {
                    app._f0s[i][index] = intValue;
                }
                break;
            case 3:

                if (inBounds(index, app._qs[i].length)) {
                    app._qs[i][index] = q;
                }
                break;
            case 4:
                //cutoffFilterSlope--0平直6-1斜率12-2斜率18-3斜率24-4斜率
                switch (index) {
                    case 0:
                        slope = 0;
                        break;
                    case 1:
                        slope = 6;
                        break;
                    case 2:
                        slope = 12;
                        break;
                    case 3:
                        slope = 18;
                        break;
                    case 4:
                        slope = 24;
                        break;
                }
                // Filter row layout: command 4 fills [0] with the slope and [1] with the value,
                // and command 5 fills [2] with the value and [3] with the slope.
                app._filters[i][0] = slope;
                app._filters[i][1] = intValue;
                break;
            case 5:
                //cutoffFilterSlope
                app._filters[i][2] = intValue;
                switch (index) {
                    case 0:
                        slope = 0;
                        break;
                    case 1:
                        slope = 6;
                        break;
                    case 2:
                        slope = 12;
                        break;
                    case 3:
                        slope = 18;
                        break;
                    case 4:
                        slope = 24;
                        break;
                }
                app._filters[i][3] = slope;
                break;
            case 6:
                app._tdls[i] = intValue;
                break;
            case 7:
                app._basses[i] = value;
                break;
            case 8:
                app._settings[0][i] = value;
                break;
            case 9:
                app._settings[2][i] = value;
                break;
            case 0x0A:
                app._settings[1][i] = value;
                break;

            case 0X0E:
                // The end frame carries the config in the index byte and two combine states in
                // bytes 4 and 5. These are turned into flags before ACTION_LOAD_SUCCESS is posted,
                // so listeners see them already updated.
                app._config = index;//区分前扬或后扬
                app.combineState_EQ = Integer.valueOf(ret.substring(8, 10), 16).byteValue();
                app.allData.combineState_Crossover = Integer.valueOf(ret.substring(10, 12), 16).byteValue();
                updateCombineState();
                broadcastUpdate(ACTION_LOAD_SUCCESS);
                Log.d(LOG_TAG, "数据传输结束");
                break;
            case 0X12://模拟路由电平12H
                Log.d(LOG_TAG, "//模拟路由电平12H:" + value);
                if (inBounds(index, app._chIns[i].length)) {
                    app._chIns[i][index] = value;
                }
                break;

            case 0X18://降噪18H
                app._noise = value;
                Log.d(LOG_TAG, "//降噪门18H:" + value);
                break;
            case 0X21://路由名称
                String[] strings = context.getResources().getStringArray(R.array.sound);
                String[] strFreqs = context.getResources().getStringArray(R.array.freq);
                Log.d(LOG_TAG, "//路由配+置名21H");
                // The sound index must fit the sound array. The freq index is checked only when
                // index is nonzero, because index 0 takes no frequency suffix; out-of-range frames
                // leave App untouched.
                if (!inBounds(index, strings.length) || (index != 0 && !inBounds(value, strFreqs.length))) {
                    Log.d(LOG_TAG, "路由名称数据超出范围:" + index + "," + value);
                    break;
                }
                app._soundAndFreqs[i][0] = index;
                app._soundAndFreqs[i][1] = value;
                strSound = strings[index];
                if (index == 0) {
                    strFreq = "";
                } else {
                    strFreq = strFreqs[value];
                }
                // The route name is the sound string followed by the freq string; for example,
                // index 2 and value 3 give sound[2] followed by freq[3].
                app._routeSettingNames[i] = strSound + strFreq;
                break;
        }

    }

    /**
     * True only for 0 <= idx < length, so negative values such as a short read as -1 are rejected.
     */
    private static boolean inBounds(int idx, int length) {
        return idx >= 0 && idx < length;
    }

    /**
     * 获取保存在App.class中变量，更新交错变量
     */
    public void updateCombineState() {
        // Values 1 to 3 act as two bit flags, bit 0 setting [0] and bit 1 setting [1], so 3 sets
        // both. 0 and 4 clear both, and any other value leaves the flags as they were.
        switch (app.combineState_EQ) {
            case 0:
                app.combineState_EQ_front_rear[0] = false;
                app.combineState_EQ_front_rear[1] = false;
                break;
            case 1:
                app.combineState_EQ_front_rear[0] = true;
                app.combineState_EQ_front_rear[1] = false;
                break;
            case 2:
                app.combineState_EQ_front_rear[0] = false;
                app.combineState_EQ_front_rear[1] = true;
                break;
            case 3:
                app.combineState_EQ_front_rear[0] = true;
                app.combineState_EQ_front_rear[1] = true;
                break;
            case 4:
                app.combineState_EQ_front_rear[0] = false;
                app.combineState_EQ_front_rear[1] = false;
                break;
        }

        // Same mapping, applied to the crossover state held in app.allData.
        switch (app.allData.combineState_Crossover) {
            case 0:
                app.allData.combineState_Crossover_front_rear[0] = false;
                app.allData.combineState_Crossover_front_rear[1] = false;
                break;
            case 1:
                app.allData.combineState_Crossover_front_rear[0] = true;
                app.allData.combineState_Crossover_front_rear[1] = false;
                break;
            case 2:
                app.allData.combineState_Crossover_front_rear[0] = false;
                app.allData.combineState_Crossover_front_rear[1] = true;
                break;
            case 3:
                app.allData.combineState_Crossover_front_rear[0] = true;
                app.allData.combineState_Crossover_front_rear[1] = true;
                break;
            case 4:
                app.allData.combineState_Crossover_front_rear[0] = false;
                app.allData.combineState_Crossover_front_rear[1] = false;
                break;
        }
    }

    /**
     * Listeners must subscribe on EventBus, since no system broadcast is sent. Each event carries
     * the current static address and the SPP UUID string along with the action.
     */
    private void broadcastUpdate(String action) {
        //通过EventBus发送封装好的广播事件
        final Intent intent = new Intent(action);
        Log.d(LOG_TAG, "发送数据到广播action:" + action);
        Log.d(LOG_TAG, "发送数据到广播intent:" + intent);
        EventBus.getDefault().post(new BroadcastEvent(context, intent, address, SPP_UUID));
    }


    /**
     * Registers on the stored context, not on the service, with exactly the actions that onReceive
     * branches on. It runs only from initBT, and only when an adapter exists.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(mReceiver, filter);
    }

}
