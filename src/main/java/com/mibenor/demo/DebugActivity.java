/*
 * Runs the main screen of an amplifier remote control that talks to the device over Bluetooth LE
 * through the FastBle BleManager. The device and the app exchange 18-character hex records of the
 * form AA, channel, command, slot, value, BB. The same records are used for the full parameter
 * dump that arrives as notifications and for .CLH preset files on external storage. analysisData
 * and analysisChannelData parse each record into the shared App arrays, and saveToPhone rebuilds
 * records from those arrays. Bluetooth callbacks, EventBus events and worker threads post what
 * codes to mHandler so that dialogs, toasts and the connect button are only changed on the main
 * thread.
 */
package com.mibenor.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.mibenor.EQ.EQActivity;
import com.mibenor.Filter.FilterActivity;
import com.mibenor.OutputSetting.OutputSettingActivity;
import com.mibenor.Send.Buffer;
import com.mibenor.Timedelay.TimedelayCarActivity;
import com.mibenor.bean.FavoriteBean;
import com.mibenor.ble.R;
import com.mibenor.blelib.BroadcastEvent;
import com.mibenor.blelib.Constants;
import com.mibenor.blelib.CubicBLEDevice;
import com.mibenor.blelib.TransUtils;
import com.mibenor.util.FileListActivity;
import com.mibenor.util.SaveData;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Launcher screen and hub: it connects to the amplifier, loads or saves presets, recalls favorites
 * and opens the EQ, crossover, output and delay screens.
 */
public class DebugActivity extends Activity implements View.OnClickListener {
    /**
     * Handler what codes; each value is unique within this class so mHandler's switch can tell the
     * messages apart.
     */
    private static final int AMP_CLOSE = 21;
    private static final int NO_DEVICE = 19;
    private static final int COMM_WRONG = 20;
    //连接异常，尝试退出程序
    private static final int ISDISCONNECT = 14;
    //连接成功
    private static final int ISCONNECT = 15;
    //连接失败
    private static final int ISCONNECTFAIL = 16;
    //请求成功
    private static final int ISREQUESTDATA = 17;
    // 正在配对
    private static final int ISPAIRING = 18;
    /**
     * Destinations that alertPasswordEditText opens after a correct password is entered; togo
     * carries one of these three values.
     */
    private static final int TOGAINPHASE = 6;
    private static final int TOCROSSOVER = 7;
    private static final int TOTIMEALIGNMENT = 8;
    private static final int HIDDENSHOWPSW = 9;

    /**
     * Activity request code; REQUEST_ENABLE_BT is passed to startActivityForResult in onStart.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final String ACTION_LOAD_FILE = "ACTION_LOAD_FILE";
    /**
     * Preset folder, relative to the external storage root; createFolder, getFiles and the save
     * dialog all join it to that root.
     */
    public static String filePath = "/CLH_FS/MAC4_31SEG";
    /**
     * Static flags read by the CANCEL_WAITING case to choose a title or a toast; the code that
     * posts the message sets them just before posting.
     */
    private static boolean ISLOADFILE = false;
    private static boolean LOAD_FAIL = false;
    private static final String LOG_TAG = "MY_LOG_TAG";
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_READ = 4;
    private static final int CANCEL_WAITING = 5;

    /**
     * Runs on the main thread, so worker threads and Bluetooth callbacks reach the UI only by
     * posting one of the what codes above.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // Codes not listed here, including MESSAGE_WRITE, are ignored.
            switch (msg.what) {
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    // obj holds the notification bytes and arg1 their count, as set in setNotify;
                    // Bytes2Hex turns them into text before they are added to the dump buffer.
                    byte[] readBuf = (byte[]) msg.obj;
                    String readMessage = TransUtils.Bytes2Hex(readBuf, msg.arg1);
                    addMessage(readMessage);
                    // rx counts received bytes and is not reset anywhere in this class.
                    rx += msg.arg1;
                    break;
                // waitingDialog must already have been created by showWaitingDialog, because
                // cancel is called on it with no null check.
                case CANCEL_WAITING:
                    waitingDialog.cancel();
                    // ISLOADFILE is checked first, so a file load wins even if LOAD_FAIL is also
                    // set.
                    if (ISLOADFILE) {
                        String fileName = String.valueOf(msg.obj);
                        // Drops the last four characters, the ".CLH" extension, so "Live.CLH"
                        // shows as "Live"; obj must be a name at least four characters long.
                        tv_title.setText(fileName.substring(0, fileName.length() - 4));
                        ISLOADFILE = false;
                    } else if (LOAD_FAIL) {
                        toastRunOnUi(getString(R.string.load_fail));
                        LOAD_FAIL = false;
                    } else {
                        //不是点击读取，返回数据后取消spd,
                        tv_title.setText("Favorite " + app._config);
                        // Reached when a dump finishes or ACTION_LOAD_SUCCESS arrives; the title
                        // shows the favorite number that the 0x0E record put into app._config.
                        toastRunOnUi(getString(R.string.OKandExitorFinish));
                    }
                    break;
                // Despite the helper's name, this only opens the waiting dialog; CANCEL_WAITING
                // closes it later.
                case ISREQUESTDATA:
                    showAndCancelWaitingDialog();
                    break;
                // Resets the connect-click guard and the button look, then asks whether to quit
                // the app.
                case ISDISCONNECT:
                    clickCount = 0;
                    btn_connect.setText(getString(R.string.connect));
                    btn_connect.setBackground(getResources().getDrawable(R.drawable.btn_connect, null));
                    ExitApp();
                    break;
                case ISCONNECTFAIL:
                    break;
                // Sets the same text and background as onConnectSuccess, for connections that are
                // reported through EventBus.
                case ISCONNECT:
                    toastRunOnUi(getString(R.string.connect) + " " + getString(R.string.success));
                    btn_connect.setText(getString(R.string.connected));
                    btn_connect.setBackground(getResources().getDrawable(R.drawable.btn_connected, null));
                    break;
                // Clearing clickCount lets bt20 start a new discovery on the next attempt.
                case ISPAIRING:
                    toastRunOnUi(getString(R.string.is_pairing));
                    clickCount = 0;
                    break;
                case NO_DEVICE:
                    clickCount = 0;
                    break;
                // Also closes the waiting dialog, because a bad command ends the current load.
                case COMM_WRONG:
                    waitingDialog.cancel();
                    toastRunOnUi("Error 0x01:disconnect");
                    Log.e(LOG_TAG, "Error 0x01");
                    break;

                case AMP_CLOSE:
                    toastRunOnUi("Error 0x02");
                    Log.e(LOG_TAG, "Error 0x02");
                    break;
                // Posted by the one-second timer started in onClick, this hides the password that
                // the four-tap sequence revealed.
                case HIDDENSHOWPSW:
                    tvshowPsw.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };
    /**
     * Permissions checked by getPermissions; storage is needed for the preset folder, and both
     * location permissions are needed for BLE scanning.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Refilled by getPermissions with only the permissions not yet granted.
     */
    List<String> mPermissionList = new ArrayList<>();
    private App app;
    private List<BluetoothDevice> devices;
    /**
     * Name of the connected device
     */
    private String mConnectedDeviceName = null;
    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private DeviceAdapter deviceAdapter;
    /**
     * Byte counters; rx grows in MESSAGE_READ and tx is not updated here.
     */
    private long rx = 0;
    private long tx = 0;
    private Button btn_eq;
    private Button btn_outputsetting;
    private Button btn_timedelay;
    private Button btn_crossover;
    private Button btn_loadfile;
    private Button btn_savetophone;
    private Button btn_savetoamp;
    private Button btn_connect;
    private TextView tv3, tv4, tvPopup;
    private TextView tv_title, tv1;
    private TextView tv2;
    private ProgressDialog waitingDialog;
    /**
     * Holds hex text accumulated from notifications until a full dump of 9036 characters is
     * present; showWaitingDialog and addMessage empty it.
     */
    private String myAMPData = "";
    private String myPhoneData = "";
    /**
     * Current 18-character record; worker threads set it and then call analysisData, which reads
     * it, so only one parser thread should run at a time.
     */
    private String ret = "";
    private boolean sendOrder = true;
    private Context context = this;
    /**
     * Set to 1 when the Load button opens the file list and back to 0 after a file load finishes;
     * it is not read in this class.
     */
    private int returnTag = 0;
    private AlertDialog alertDialog;
    /**
     * Counts connect attempts in bt20 so a second tap while discovery runs only shows a wait
     * message; NO_DEVICE, ISPAIRING and ISDISCONNECT reset it.
     */
    private int clickCount;
    /**
     * Progress through the tv_1, tv_2, tv_3, tv_4 tap sequence, from 0 to 3.
     */
    private int showPsw = 0;
    private TextView tvshowPsw;
    private String[] datas = {"Favorite", "Load", "Save to AMP", "Save to Phone"};
    private String[] to_tdls = {"Press", "Slide"};
    /**
     * Last name saved successfully, shown again as the default in the save dialog.
     */
    String lastEnterFileName;
    /**
     * 0 or 1; set to 1 after the first OK on an existing name so that a second OK overwrites the
     * file.
     */
    int fileexists;
    private FavoriteBean favoriteBean;
    private SharedPreferences sharedPreferences;

    /**
     * Connected device, static so that the static writeData can reach it; it stays null until
     * onConnectSuccess runs.
     */
    static BleDevice mBleDevice;
    private String strFreq;
    private String strSound;
    private String ble_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before permissions and BLE setup, and EventBus registration comes first,
        // so events can already reach onEventMainThread.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_debug);
        app = App.getInstance();
        // Paired with unregister in onDestroy; onEventMainThread is found by its name under the
        // greenrobot EventBus convention.
        EventBus.getDefault().register(this);
        initViewData();
        checkBuildVERSION();
        initBle();
    }

    /**
     * Creates the preset folder, including missing parents, only if it is absent; it is called
     * once storage permission is known to be granted.
     */
    private void createFolder() {
        String pathStr = Environment.getExternalStorageDirectory().getPath() + filePath;
        File f = new File(pathStr);
        if (!f.exists()) {
            f.mkdirs();
            Log.d(LOG_TAG, filePath + "不存在，创建：" + f);
        }
    }

    // 关于6.0以上权限动态申请
    private void checkBuildVERSION() {
        // API 23 and later grant these permissions at run time; on older versions they come from
        // the manifest and no request is made.
        if (Build.VERSION.SDK_INT >= 23)
            getPermissions();
    }

    /**
     * Collects the permissions that are still missing; if none are missing the folder is made at
     * once, otherwise the system dialog is shown and onRequestPermissionsResult carries on.
     */
    public void getPermissions() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(DebugActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                mPermissionList.add(permissions[i]);
        }
        // An empty list means all three permissions are already granted.
        if (mPermissionList.isEmpty()) {
            // 说明当前的权限都授权过了，直接执行业务
            Log.d(LOG_TAG, "已经授权");
            createFolder();
        } else {
            // 去授权
            ActivityCompat.requestPermissions(DebugActivity.this, mPermissionList.toArray(new String[mPermissionList.size()]),
                    MY_PERMISSIONS_REQUEST_STORAGE_LOCATION);
        }
    }

    private void showToast(String str) {
        Toast.makeText(DebugActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Request codes; getPermissions uses MY_PERMISSIONS_REQUEST_STORAGE_LOCATION.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_LOCATION = 2;

    /**
     * Handles both request codes; for the multi-permission request it checks each result and
     * creates the folder once the storage permission is among the granted ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {// 申请写内存卡的权限
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast("Permission has been applied");
                Log.d(LOG_TAG, "权限已申请");
            } else {
                showToast("Permission denied");
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE_LOCATION) {// 申请请求文件存储的权限
            Log.d(LOG_TAG, "MY_PERMISSIONS_REQUEST_STORAGE_LOCATION");

            // grantResults and permissions are parallel arrays, so index i refers to the same
            // permission in both.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // The rationale toast appears only when the system allows asking again, so a
                    // "don't ask again" denial passes silently.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(DebugActivity.this, permissions[i])) {
                        showToast("Permission not applied");
                    }
                } else {
                    showToast("Permissions has been applied");
                    Log.d(LOG_TAG, "多个权限已申请");
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        createFolder();
                    }
                }
            }
        }
    }

    /**
     * Binds the buttons and text views and makes this activity their click listener; it finishes
     * the activity if the device has no Bluetooth adapter, and it seeds or loads the favorite
     * names from the "favorite" preferences.
     */
    private void initViewData() {
        this.btn_eq = findViewById(R.id.btn_eq);
        btn_eq.setOnClickListener(this);
        this.btn_outputsetting = findViewById(R.id.btn_outputsetting);
        btn_outputsetting.setOnClickListener(this);
        this.btn_timedelay = findViewById(R.id.btn_timedelay);
        btn_timedelay.setOnClickListener(this);
        this.btn_crossover = findViewById(R.id.btn_crossover);
        btn_crossover.setOnClickListener(this);

        this.btn_loadfile = findViewById(R.id.btn_Load);
        btn_loadfile.setOnClickListener(this);
        this.btn_savetophone = findViewById(R.id.btn_savetophone);
        btn_savetophone.setOnClickListener(this);
        this.btn_savetoamp = findViewById(R.id.btn_savetoamp);
        btn_savetoamp.setOnClickListener(this);

        // devices starts empty and deviceAdapter is built over it; neither is used again in this
        // class.
        devices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(DebugActivity.this, devices);
        this.btn_connect = findViewById(R.id.btn_connect);
        btn_connect.setOnClickListener(this);
        this.tv_title = findViewById(R.id.tv_title_main);
        this.tvPopup = findViewById(R.id.tvPopup);
        tvPopup.setOnClickListener(this);
        // A null adapter means no Bluetooth hardware; finish is called and setup stops before the
        // preferences are read.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            ToastUtils.showToast(this, R.string.not_support);
            finish();
            return;
        }
        // The "favorite" file holds the five favorite names (fav1 to fav5), the password and the
        // isFirstRun flag.
        sharedPreferences = getSharedPreferences("favorite", Context.MODE_PRIVATE);
        favoriteBean = new FavoriteBean();
        // 判断程序是否第一次运行
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // On first run the default names and a default password are written, and isFirstRun is
        // cleared so this branch runs only once per install.
        if (isFirstRun) {
            // 第一次运行
            Log.d(LOG_TAG, "第一次运行");
            favoriteBean.favorite1 = "Favorite 1";
            favoriteBean.favorite2 = "Favorite 2";
            favoriteBean.favorite3 = "Favorite 3";
            favoriteBean.favorite4 = "Favorite 4";
            favoriteBean.favorite5 = "Favorite 5";

            // 存储favorite字符串
            editor.putString("fav1", favoriteBean.favorite1);
            editor.putString("fav2", favoriteBean.favorite2);
            editor.putString("fav3", favoriteBean.favorite3);
            editor.putString("fav4", favoriteBean.favorite4);
            editor.putString("fav5", favoriteBean.favorite5);
            //第一次运行，修改密码为8888
            editor.putString("password", "8888");
            // 修改isFirstRun
            editor.putBoolean("isFirstRun", false);
            editor.apply();
        } else {
            //非第一次运行，读取存储的favorite字符串
            favoriteBean.favorite1 = sharedPreferences.getString("fav1", "");
            // Later runs read the stored names, with an empty string for any missing key.
            favoriteBean.favorite2 = sharedPreferences.getString("fav2", "");
            favoriteBean.favorite3 = sharedPreferences.getString("fav3", "");
            favoriteBean.favorite4 = sharedPreferences.getString("fav4", "");
            favoriteBean.favorite5 = sharedPreferences.getString("fav5", "");
            Log.d(LOG_TAG, "不是第一次运行");
        }
        tv1 = findViewById(R.id.tv_1);
        tv1.setOnClickListener(this);
        tv2 = findViewById(R.id.tv_2);
        tv2.setOnClickListener(this);
        tv3 = findViewById(R.id.tv_3);
        tv3.setOnClickListener(this);
        tv4 = findViewById(R.id.tv_4);
        tv4.setOnClickListener(this);
        tvshowPsw = findViewById(R.id.tv_password_show);
    }

    /**
     * Only defers to the superclass; the result of the enable-Bluetooth request is not acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the system to turn Bluetooth on each time the screen starts while the adapter is off.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }


    /**
     * Unregisters from EventBus so that events are no longer delivered to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        // Re-reads the favorite names each time the screen returns, so alertWindow lists the names
        // stored at that moment.
        super.onResume();
        Log.d(LOG_TAG, "回来调用？");
        //读取本地存储
        favoriteBean.favorite1 = sharedPreferences.getString("fav1", "");
        favoriteBean.favorite2 = sharedPreferences.getString("fav2", "");
        favoriteBean.favorite3 = sharedPreferences.getString("fav3", "");
        favoriteBean.favorite4 = sharedPreferences.getString("fav4", "");
        favoriteBean.favorite5 = sharedPreferences.getString("fav5", "");
    }


    /**
     * Every outgoing record in this class goes through writeData to the connected BLE device.
     */
    private void sendData(byte[] send) {
        writeData(send);
    }

    /**
     * Starts classic Bluetooth discovery once, guarded by app.bt20Manager.isconnect and
     * clickCount; while clickCount is not 0, taps only show a wait message.
     */
    private void bt20() {
        if (app.bt20Manager.isconnect) {
            toastRunOnUi(getResources().getString(R.string.connected));
            return;
        }
        if (clickCount == 0) {
            connectBT20();
            toastRunOnUi(getString(R.string.connecting_please_wait));
            clickCount++;
        } else {
            toastRunOnUi(getString(R.string.is_connect_wait));
        }
    }

    /**
     * Cancels any running discovery before starting a new one, so discovery restarts from the
     * beginning.
     */
    private void connectBT20() {
        //自动搜索
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * One handler for all bound views, dispatched on the view id.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.btn_eq:
                intent = new Intent(this, EQActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_outputsetting:
                intent = new Intent(this, OutputSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_timedelay:
                intent = new Intent(this, TimedelayCarActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_crossover:
                intent = new Intent(this, FilterActivity.class);
                startActivity(intent);
                break;
            // Scans the preset folder into app.stringList before FileListActivity opens; the
            // chosen file comes back through the ACTION_LOAD_FILE event.
            case R.id.btn_Load:
                returnTag = 1;
                getFiles(Environment.getExternalStorageDirectory().getPath() + filePath);
                intent = new Intent(context, FileListActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_savetophone:
                alertEditText();
                break;
            case R.id.btn_savetoamp:
                alertWindow(1, "Please choose");
                break;
            case R.id.btn_connect:
                connBle();
                break;
            case R.id.tvPopup:
                alertWindow(0, "Please choose");
                break;
            // 密码
            case R.id.tv_1:
                // tv_1 always restarts the sequence at step 1, so 1,2,1,2,3,4 still succeeds.
                showPsw = 1;
                Log.d(LOG_TAG, "1");
                break;
            // Each later tap moves ahead only from the step before it and otherwise resets to 0;
            // tv_4 out of order leaves the step unchanged.
            case R.id.tv_2:
                if (showPsw == 1) {
                    showPsw = 2;
                    Log.d(LOG_TAG, "2");
                } else {
                    showPsw = 0;
                }
                break;
            case R.id.tv_3:
                if (showPsw == 2) {
                    showPsw = 3;
                    Log.d(LOG_TAG, "3");
                } else {
                    showPsw = 0;
                }
                break;
            // The fourth correct tap shows the stored password and starts a thread that posts
            // HIDDENSHOWPSW after 1000 ms to hide it again.
            case R.id.tv_4:
                if (showPsw == 3) {
                    showPsw = 0;
                    tvshowPsw.setVisibility(View.VISIBLE);
                    tvshowPsw.setText(sharedPreferences.getString("password", ""));
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(1000);
                                Message msg = mHandler.obtainMessage();
                                msg.what = HIDDENSHOWPSW;
                                mHandler.sendMessage(msg);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * Walks the folder tree recursively and appends to app.stringList each file name whose last
     * four characters are ".CLH"; listFiles returns null for a missing or unreadable directory,
     * which ends that branch.
     */
    private void getFiles(String path) {
        //通过File的listFiles方法得到一个File数组files;
        File[] files = new File(path).listFiles();
        // 目录不存在或无法读取
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                getFiles(f.getAbsolutePath());
                Log.d(LOG_TAG, "显示" + path + "下所有子目录及其文件" + f.getAbsolutePath());
            } else {
                Log.d(LOG_TAG, "文件：" + f.getName());
                // The match is case sensitive, so "a.clh" is skipped.
                if (f.getName().substring(f.getName().length() - 4, f.getName().length()).equals(".CLH")) {
                    app.stringList.add(f.getName());
                }
            }
        }
    }

    /**
     * Builds the intent that getIntentLoadFile reads: "filename" is the preset to load and
     * "loadBoolean" allows it.
     */
    public static void actionStart(Context context, String fileName, boolean loadBoolean) {
        Intent intent = new Intent(context, DebugActivity.class);
        intent.putExtra("filename", fileName);
        intent.putExtra("loadBoolean", loadBoolean);
        context.startActivity(intent);
    }

    /**
     * Loads the preset named in the launching intent once; loadBoolean defaults to true, and after
     * a load it is set to false on the same intent so a later call does nothing.
     */
    public void getIntentLoadFile() {
        Intent intent = getIntent();
        String fileName = intent.getStringExtra("filename");
        boolean b = intent.getBooleanExtra("loadBoolean", true);
        if (b) {
            if (fileName != null) {
                //读取本地文件
                returnMyPhoneData(fileName);
                Log.d(LOG_TAG, "你读取了：" + fileName);
                intent.putExtra("loadBoolean", false);
            }
        }
    }

    /**
     * Loads app.rFileName, the file picked in the file list, when the ACTION_LOAD_FILE event
     * arrives; a null name does nothing.
     */
    private void loadFile() {
        if (app.rFileName != null) {
            //读取本地文件
            returnMyPhoneData(app.rFileName);
            Log.d(LOG_TAG, "你读取了：" + app.rFileName);
        }
    }

    /**
     * Only shows the dialog; closing is left to CANCEL_WAITING.
     */
    private void showAndCancelWaitingDialog() {
        showWaitingDialog();
    }

    /**
     * Clears the dump buffer as well, so a dump that follows a connect or a favorite recall is
     * gathered from empty.
     */
    private void showWaitingDialog() {
        myAMPData = "";
        waitingDialog = ProgressDialog.show(context, "Please Wait", "Loading...");
    }

    /**
     * Posts instead of cancelling directly, so callers on worker threads do not touch the dialog.
     */
    private void cancelWaitingDialog() {
        mHandler.sendEmptyMessage(CANCEL_WAITING);
    }

    /**
     * Reads a preset file, checks its FLAG against the prefix that saveToPhone writes, and accepts
     * only a body of exactly 9018 hex characters (501 records of 18). A worker thread then parses
     * each record into App state and sends it to the amplifier. A body of any other length is
     * dropped without a message.
     */
    private void returnMyPhoneData(String fileName) {
        Map<String, String> loadFiles = SaveData.getFile(fileName);
        if (loadFiles != null) {
            //读取数据验证比对
            if (!loadFiles.get("FLAG").equals("MDA410SEG31")) {
                toastRunOnUi("File Wrong.");
                return;
            }
            // For example, a body of 9018 characters gives i from 0 to 500, each a substring of 18
            // characters such as "AA0201000A2C010000BB".
            myPhoneData = loadFiles.get("mydata");
            Log.d(LOG_TAG, "myPhoneData:" + myPhoneData);
            Log.d(LOG_TAG, "长度:" + myPhoneData.length());
            if (myPhoneData.length() == 9018) {
                showWaitingDialog();
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // Each record is parsed into the App arrays before it is sent, so the
                            // screens opened later show the loaded values.
                            for (int i = 0; i < myPhoneData.length() / 18; i++) {
                                ret = myPhoneData.substring(i * 18, i * 18 + 18);
                                // 解析后逐条发送
                                analysisData();
                                sendData(TransUtils.hexStringToBytes(ret));
                                Log.d(LOG_TAG, "截取:" + i + "-" + ret);

                                // A 20 ms pause between writes puts about ten seconds between the
                                // first and the last of the 501 records.
                                Thread.sleep(20);
                            }
                            // Runs after all records are sent; the message carries the file name
                            // that the handler turns into the title.
                            returnTag = 0;
                            // ISLOADFILE is set before CANCEL_WAITING is posted so the handler
                            // shows the file name as the title.
                            ISLOADFILE = true;
                            toastRunOnUi("Success");
                            Message msg = mHandler.obtainMessage();
                            msg.what = CANCEL_WAITING;
                            msg.obj = fileName;
                            mHandler.sendMessage(msg);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }

    }

    /**
     * Asks for a preset name and saves the current App state as "<name>.CLH" in the preset folder.
     * canCloseDialog keeps the dialog open after an empty name or the first OK on an existing
     * name; the second OK on that name overwrites the file.
     */
    private void alertEditText() {
        LayoutInflater li = LayoutInflater.from(context);
        final View prompt_View = li.inflate(R.layout.prompts, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(prompt_View);
        final EditText userInput = prompt_View.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Offers the last name saved, with the cursor at its end.
        userInput.setText(lastEnterFileName);
        userInput.setSelection(userInput.getText().length());
        TextView tv = prompt_View.findViewById(R.id.tv_prompts);
        tv.setText("File Name : ");

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty name keeps the dialog open so the user can type one.
                        if (TextUtils.isEmpty(userInput.getText())) {
                            toastRunOnUi("Please Enter");
                            canCloseDialog(dialog, false);// 不关闭dialog
                            return;
                        }
                        String pathStr = Environment.getExternalStorageDirectory().getPath() + filePath;
                        File f = new File(pathStr, userInput.getText().toString() + ".CLH");
                        // First OK on an existing file only warns and sets fileexists; the next
                        // OK, with fileexists at 1, goes on to overwrite.
                        if (f.exists()) {
                            if (fileexists == 0) {
                                toastRunOnUi("File name already exists.Click OK again to cover");
                                fileexists = 1;
                                canCloseDialog(dialog, false);// 不关闭dialog
                                return;
                            } else {
                                toastRunOnUi("Old file has been overwritten.");
                            }
                        }
                        //判断内存空间
                        String sdCardStatus = Environment.getExternalStorageState();
                        // The storage and space checks return without calling canCloseDialog, so
                        // the dialog follows whatever mShowing the last call left.
                        if (!sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
                            toastRunOnUi("No SD-Card");
                            return;
                        }
                        // Below 5120 bytes the save is refused; below 104857600 bytes (100 MiB) it
                        // goes ahead with a warning.
                        long usableSpace = Environment.getExternalStorageDirectory().getUsableSpace();
                        if (usableSpace < 5 * 1024) {
                            toastRunOnUi("The space is insufficient.Save failed.");
                            return;
                        } else if (usableSpace < 100 * 1024 * 1024) {
                            toastRunOnUi("The space < 100M.Please note.");
                        }
                        //写
                        if (SaveData.saveToPhone(userInput.getText().toString(), saveToPhone())) {
                            toastRunOnUi("Save success:" + Environment.getExternalStorageDirectory().getPath());
                            lastEnterFileName = userInput.getText().toString();
                            fileexists = 0;
                        } else {
                            toastRunOnUi("Save failed");
                            fileexists = 0;
                        }

                        // Closes after either outcome; fileexists was already reset to 0 in both
                        // branches.
                        canCloseDialog(dialog, true);// 关闭dialog

                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Resets the overwrite confirmation so the next save dialog starts
                                // over.
                                fileexists = 0;
                                dialog.cancel();
                                canCloseDialog(dialog, true);// 关闭dialog
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * One dialog with three modes chosen by the text of tv_settingpsw. "Setting" checks the
     * password and opens the screen for togo. "Enter" checks the old password and, if it matches,
     * blanks the label to move to the new-password step. An empty label stores the typed text as
     * the new password.
     */
    private void alertPasswordEditText(final int togo) {
        LayoutInflater li = LayoutInflater.from(context);
        final View prompt_View = li.inflate(R.layout.prompts, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(prompt_View);
        final EditText userInput = prompt_View.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        final TextView tv = prompt_View.findViewById(R.id.tv_prompts);
        tv.setText("Enter your password:");
        final TextView tv_settingpsw = prompt_View.findViewById(R.id.tv_setting_psw);
        tv_settingpsw.setText("Setting");
        // Toggles between checking the password and changing it, clearing the input each time.
        tv_settingpsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tv_settingpsw.getText().toString().equals("Setting")) {
                    tv.setText("Old password");
                    tv_settingpsw.setText("Enter");
                    userInput.setText("");
                } else {
                    tv.setText("Enter your password:");
                    tv_settingpsw.setText("Setting");
                    userInput.setText("");
                }
            }
        });
        // The dialog cannot be cancelled by touch or back, so only the buttons close it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (TextUtils.isEmpty(userInput.getText())) {
                            toastRunOnUi("can not empty");
                            canCloseDialog(dialog, false);// 不关闭dialog
                            return;
                        }
                        // A wrong password keeps the dialog open; a right one opens the screen for
                        // togo, and a togo outside the three constants opens nothing.
                        if (tv_settingpsw.getText().toString().equals("Setting")) {
                            String psw = sharedPreferences.getString("password", "");
                            if (!userInput.getText().toString().equals(psw)) {
                                //密码错误验证
                                toastRunOnUi("Wrong password.Try again.");
                                canCloseDialog(dialog, false);// 不关闭dialog
                                return;
                            }
                            // 进入新的activity
                            Intent intent;
                            switch (togo) {
                                case TOCROSSOVER:
                                    intent = new Intent(context, FilterActivity.class);
                                    startActivity(intent);
                                    break;
                                case TOGAINPHASE:
                                    intent = new Intent(context, OutputSettingActivity.class);
                                    startActivity(intent);
                                    break;
                                case TOTIMEALIGNMENT:
                                    intent = new Intent(context, TimedelayCarActivity.class);
                                    startActivity(intent);
                                    break;
                            }
                            canCloseDialog(dialog, true);// 关闭dialog
                        } else if (tv_settingpsw.getText().toString().equals("Enter")) {
                            // This step only verifies the old password; the dialog stays open with
                            // a blank label, which selects the save branch on the next OK.
                            String psw = sharedPreferences.getString("password", "");
                            if (!userInput.getText().toString().equals(psw)) {
                                //密码错误验证
                                toastRunOnUi("Wrong password.Try again.");
                                canCloseDialog(dialog, false);// 不关闭dialog
                                return;
                            }
                            //设置新的密码
                            tv.setText("New password");
                            // Clearing the label is what moves the next OK to the branch that
                            // stores the password.
                            userInput.setText("");
                            tv_settingpsw.setText("");
                            canCloseDialog(dialog, false);
                        } else if (tv_settingpsw.getText().toString().equals("")) {
                            // Any non-empty text is stored; there is no confirmation entry.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("password", userInput.getText().toString());
                            editor.apply();
                            toastRunOnUi("Success");
                            canCloseDialog(dialog, true);// 关闭dialog
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                canCloseDialog(dialog, true);// 关闭dialog
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets the mShowing field, found by reflection on the dialog's superclass. false keeps an
     * AlertDialog open after a button click and true lets it close. Any reflection failure is
     * printed and leaves the dialog's normal behaviour in place.
     */
    private void canCloseDialog(DialogInterface dialog, boolean flag) {
        Field field;
        try {
            field = dialog.getClass().getSuperclass().getDeclaredField(
                    "mShowing");
            field.setAccessible(true);
            // 通过mShowing控制点击按钮后对话框是否关闭
            field.set(dialog, flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the full parameter set as hex records from the App arrays, in this order: EQ gain,
     * EQ frequency, EQ Q, bass, delay, the three settings rows, high-pass and low-pass filters,
     * and noise. The result is "MDA410SEG31##" followed by the records; returnMyPhoneData needs
     * exactly 9018 characters of records.
     */
    private String saveToPhone() {
        String myData1 = "";
        String myData2 = "";
        String cmd = "";
        String data4;
        byte[] sendValue;
        // Each Buffer call yields at least 9 bytes, and Bytes2Hex of 9 bytes gives one
        // 18-character record; the loops assume five rows in each array.
        for (int i = 0; i < 5; i++) {
            // BOOST
            for (int j = 0; j < app._boosts[i].length; j++) {
                sendValue = Buffer.buffer_eq_gain_output(app._boosts[i][j], i, j);
                data4 = TransUtils.Bytes2Hex(sendValue, 9);
                myData1 += data4;
            }
        }
        for (int i = 0; i < 5; i++) {
            // F0
            for (int j = 0; j < app._f0s[i].length; j++) {
                sendValue = Buffer.buffer_eq_f0_output((int) (app._f0s[i][j]), i, j);
                data4 = TransUtils.Bytes2Hex(sendValue, 9);
                myData1 += data4;
            }
        }
        for (int i = 0; i < 5; i++) {
            // Q
            for (int j = 0; j < app._qs[i].length; j++) {
                // Q is sent as thousandths, for example 0.707 becomes 707; analysisChannelData
                // divides by 1000 on the way back.
                sendValue = Buffer.buffer_eq_q_output((int) Math.round(app._qs[i][j] * 1000), i, j);
                data4 = TransUtils.Bytes2Hex(sendValue, 9);
                myData1 += data4;
            }
        }
        cmd = "07";
        // Record layout: "AA", "0" plus channel, two-character command, "0" plus slot, 8 hex of
        // value, "BB". For example, bass 300 on channel 2 gives "AA02070" + "2" + "2C010000" +
        // "BB". The length stays 18 only while i is a single digit.
        for (int i = 0; i < 5; i++) {
            // 低音 07
            int value = app._basses[i];
            cmd = "07";
            data4 = "AA0" + i + cmd + "0" + i + my_toHEX(value) + "BB";
            myData1 += data4;
        }
        cmd = "06";
        for (int i = 0; i < app._tdls.length; i++) {
            // 延时
            int value = app._tdls[i];
            cmd = "06";
            data4 = "AA0" + i + cmd + "0" + i + my_toHEX(value) + "BB";
            myData1 += data4;
        }
        cmd = "08";
        for (int i = 0; i < app._settings[0].length; i++) {
            // 反向
            int value = app._settings[0][i];
            cmd = "08";
            data4 = "AA0" + i + cmd + "0" + i + my_toHEX(value) + "BB";
            myData1 += data4;
        }

        cmd = "0A";
        for (int i = 0; i < app._settings[1].length; i++) {
            // 软启动 0A
            int value = app._settings[1][i];
            cmd = "0A";
            data4 = "AA0" + i + cmd + "0" + i + my_toHEX(value) + "BB";
            myData1 += data4;
        }

        cmd = "09";
        for (int i = 0; i < app._settings[2].length; i++) {
            // 静音
            int value = app._settings[2][i];
            cmd = "09";
            data4 = "AA0" + i + cmd + "0" + i + my_toHEX(value) + "BB";
            myData1 += data4;
        }

        // Filter records carry a slope code in the slot byte; dB values 0, 6, 12, 18 and 24 map to
        // codes 0 to 4.
        cmd = "04";
        int slope = 0;
        // slope is declared outside the loop, so a dB value other than the five listed keeps the
        // previous channel's code; the first channel falls back to 0.
        for (int i = 0; i < 5; i++) {
            // H filters
            switch (app._filters[i][0]) {
                case 0:
                    //无
                    slope = 0;
                    break;
                case 6:
                    //6
                    slope = 1;
                    break;

                case 12:
                    //12
                    slope = 2;
                    break;

                case 18:
                    //18
                    slope = 3;
                    break;

                case 24:
                    //24
                    slope = 4;
                    break;
            }
            // The high filter uses _filters[i][1] as its frequency, and the low filter below uses
            // _filters[i][2], matching the layout read back in analysisChannelData.
            data4 = "AA0" + i + cmd + "0" + slope + my_toHEX(app._filters[i][1]) + "BB";
            myData1 += data4;
        }
        // Low-pass records use _filters[i][3] for the slope and _filters[i][2] for the frequency.
        cmd = "05";
        for (int i = 0; i < 5; i++) {
            // L filters
            switch (app._filters[i][3]) {
                case 0:
                    //无
                    slope = 0;
                    break;
                case 6:
                    //6
                    slope = 1;
                    break;

                case 12:
                    //12
                    slope = 2;
                    break;

                case 18:
                    //18
                    slope = 3;
                    break;

                case 24:
                    //24
                    slope = 4;
                    break;
            }
            data4 = "AA0" + i + cmd + "0" + slope + my_toHEX(app._filters[i][2]) + "BB";
            myData1 += data4;
        }

        // 降噪
        myData1 += "AA001800" + my_toHEX(app._noise) + "BB";
        // myData2 is never filled, so the logged totals equal the length of myData alone.
        String myData = "MDA410SEG31##" + myData1;
        Log.d(LOG_TAG, "myData数据：" + myData);
        Log.d(LOG_TAG, "myData总长：" + myData.length());
        Log.d(LOG_TAG, "myData2数据：" + myData2);
        Log.d(LOG_TAG, "myData2总长：" + myData2.length());
        Log.d(LOG_TAG, "全部总长：" + (myData.length() + myData2.length()));
        return myData;
    }

    /**
     * Accepts ASCII 0 to 9, A to F and a to f; nothing in this class calls it.
     */
    private static boolean isHexNumber(char i) {
        switch (i) {
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x61:
            case 0x62:
            case 0x63:
            case 0x64:
            case 0x65:
            case 0x66:
                return true;
            default:
                return false;
        }
    }

    /**
     * Encodes an int as 4 bytes, least significant first, then as 8 hex characters. For example
     * 300 gives the bytes 2C 01 00 00. analysisChannelData reads only the first two of these bytes.
     */
    private static String my_toHEX(int i) {
        // Each mask and shift keeps one byte; the top mask is a negative int and the shift
        // sign-extends, but the byte cast keeps only the low 8 bits.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (0xFF & i);
        bytes[1] = (byte) ((0xFF00 & i) >> 8);
        bytes[2] = (byte) ((0xFF0000 & i) >> 16);
        // For example, -2 gives FE FF FF FF; the parser reads "FFFE", which is 65534 as an int and
        // -2 as a short.
        bytes[3] = (byte) ((0xFF000000 & i) >> 24);
        return TransUtils.Bytes2Hex(bytes, 4);
    }

    /**
     * Lists the five favorite names. Mode 0 recalls the chosen slot on the amplifier, and mode 1
     * stores the current combine states into that slot. The dialog is kept in the alertDialog
     * field so that both click handlers can dismiss it.
     */
    private void alertWindow(final int mode, String title) {
        String[] items = {favoriteBean.favorite1, favoriteBean.favorite2, favoriteBean.favorite3, favoriteBean.favorite4, favoriteBean.favorite5};
        AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
        builder.setTitle(title);
        // Preselects slot _config - 1; with _config at 0 the index is -1 and no row is checked.
        builder.setSingleChoiceItems(items, app._config - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (mode) {
                    case 0:
                        showAndCancelWaitingDialog();
                        // For which = 2 this is "AA001003" + "00000000BB": channel 00, command 10,
                        // slot 3, 18 characters in all.
                        sendData(TransUtils.hexStringToBytes("AA00100" + (which + 1) + "00000000BB"));
                        tv_title.setText(items[which]);
                        app._config = which + 1;
                        break;
                    // Sends Buffer's favorite-save command for slot which + 1, carrying the EQ and
                    // crossover combine states.
                    case 1:
                        sendData(Buffer.buffer_favorite_save(which + 1, app.combineState_EQ, app.allData.combineState_Crossover));
                        toastRunOnUi("Saved");
                        break;
                }
                // Dismisses right after a pick, so each selection acts once.
                alertDialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Appends notification hex to myAMPData; when it reaches exactly 9036 characters (502 records)
     * a worker thread parses every record into App state. A buffer that passes 9036 without
     * hitting it exactly is emptied and gathering starts again.
     */
    private void addMessage(String readMessage) {
        Log.d(LOG_TAG, "收到数据：" + readMessage);
        Log.d(LOG_TAG, "收到数据长度：" + readMessage.length());
        myAMPData += readMessage;
        Log.d(LOG_TAG, "累积收到数据长度：" + myAMPData.length());
        // Overflow guard: with chunks that overshoot 9036, the partial dump is thrown away instead
        // of growing without limit.
        if (myAMPData.length() > 9036) {
            myAMPData = "";
        }
        if (myAMPData.length() == (9018 + 18)) {
            // The worker parses its own copy, so notifications that arrive meanwhile start the
            // next dump in the emptied buffer.
            final String dump = myAMPData;
            myAMPData = "";
            // Parses only; nothing is sent back. A 0x0E record in the dump closes the waiting
            // dialog through cancelWaitingDialog.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Log.d(LOG_TAG, "接收完毕");
                        // 502 records at 10 ms each take about five seconds.
                        for (int i = 0; i < dump.length() / 18; i++) {
                            ret = dump.substring(i * 18, i * 18 + 18);
                            analysisData();
                            Log.d(LOG_TAG, "截取:" + i + "-" + ret);
                            Thread.sleep(10);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }


    /**
     * Dispatches on the character at index 3 of ret, the second digit of the channel byte; only
     * channels 0 to 7 are parsed, and other records are ignored.
     */
    private void analysisData() {
        // For "AA0201000A2C010000BB" this is "2", so channel 2 is parsed.
        String cmd = ret.substring(3, 4);
        switch (cmd) {
            case "0":
                analysisChannelData(0);
                break;
            case "1":
                analysisChannelData(1);
                break;
            case "2":
                analysisChannelData(2);
                break;
            case "3":
                analysisChannelData(3);
                break;
            case "4":
                analysisChannelData(4);
                break;
            case "5":
                analysisChannelData(5);
                break;
            case "6":
                analysisChannelData(6);
                break;
            case "7":
                analysisChannelData(7);
                break;
        }
    }

    /**
     * Slope decoded from the last filter record; it is a field, so a slot code outside 0 to 4
     * reuses the value from the previous filter record.
     */
    int slope = 0;

    /**
     * True for 0 through length - 1; every array write below checks its indices with it first.
     */
    private static boolean inRange(int index, int length) {
        return index >= 0 && index < length;
    }

    /**
     * Decodes one record. Index 4 to 6 is the command, 6 to 8 the slot number (sliNum), and 8 to
     * 12 the value as two little-endian bytes. The record is then stored into the App array for
     * that command and channel. The upper two value bytes are never read.
     */
    private void analysisChannelData(int channel) {
        // For "AA0201000A2C010000BB": the command is 0x01, sliNum is 0x0A = 10, and the value hex
        // "012C" gives 300.
        int sliNum = Integer.valueOf(ret.substring(6, 8), 16);
        // data reads the same 16 bits as a signed short, so "FEFF" gives -2, while intData gives
        // 65534.
        short data = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16).shortValue();
        int intData = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16);
        // The EQ Q is stored in thousandths, so 707 becomes 0.707.
        double q0 = intData / 1000.0;
        int cmd = Integer.valueOf(ret.substring(4, 6), 16);
        switch (cmd) {
            //load
            case 0x0E:
                //切换 0-3 + 数据0-3
                app._config = sliNum;
                // Favorite record: sliNum is the active favorite, and the two value bytes are the
                // EQ and crossover combine states. After a 10 ms pause a thread clears ISLOADFILE
                // and posts CANCEL_WAITING, so the handler shows "Favorite " plus the favorite
                // number.
                app.combineState_EQ = Integer.valueOf(ret.substring(8, 10), 16).byteValue();
                app.allData.combineState_Crossover = Integer.valueOf(ret.substring(10, 12), 16).byteValue();
                //更新combine数组
                app.bt20Manager.updateCombineState();
                //返回favorite之后就可以退出了
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(10);
                            ISLOADFILE = false;
                            cancelWaitingDialog();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case 0x01:
                //赋值
                Log.d(LOG_TAG, "EQ");
                // EQ gain as a signed value, row = channel, column = band (sliNum); out-of-range
                // indices are skipped.
                if (inRange(channel, app._boosts.length) && inRange(sliNum, app._boosts[channel].length)) {
                    app._boosts[channel][sliNum] = data;
                }
                break;
            case 0x02:
                //赋值
                if (inRange(channel, app._f0s.length) && inRange(sliNum, app._f0s[channel].length)) {
                    // EQ frequency uses the unsigned value, 0 to 65535.
                    app._f0s[channel][sliNum] = intData;
                }
                break;
            case 0x03:
                //赋值
                if (inRange(channel, app._qs.length) && inRange(sliNum, app._qs[channel].length)) {
                    app._qs[channel][sliNum] = q0;
                }
                break;
            // High-pass: the slot code 0 to 4 becomes 0, 6, 12, 18 or 24 dB in
            // _filters[channel][0], and the frequency goes to [1].
            case 0x04:
                //赋值
                //获得H坡度
                switch (sliNum) {
                    case 0:
                        //无
                        slope = 0;
                        break;
                    case 1:
                        //6
                        slope = 6;
                        break;

                    case 2:
                        //12
                        slope = 12;
                        break;

                    case 3:
                        //18
                        slope = 18;
                        break;

                    case 4:
                        //24
                        slope = 24;
                        break;
                }
                // Needs at least two columns, for slope and frequency.
                if (inRange(channel, app._filters.length) && app._filters[channel].length > 1) {
                    app._filters[channel][0] = slope;
                    app._filters[channel][1] = intData;
                }
                break;
            case 0x05:
                // Low-pass writes columns 2 and 3, so rows shorter than four are skipped.
                if (!inRange(channel, app._filters.length) || app._filters[channel].length < 4) {
                    break;
                }
                //赋值
                app._filters[channel][2] = intData;

                //获得L坡度
                switch (sliNum) {
                    case 0:
                        //无
                        slope = 0;
                        break;
                    case 1:
                        //6
                        slope = 6;
                        break;

                    case 2:
                        //12
                        slope = 12;
                        break;

                    case 3:
                        //18
                        slope = 18;
                        break;

                    case 4:
                        //24
                        slope = 24;
                        break;
                }
                app._filters[channel][3] = slope;
                break;
            case 0x06:
                //赋值
                if (inRange(channel, app._tdls.length)) {
                    app._tdls[channel] = intData;
                }
                break;
            case 0x07:
                //赋值
                if (inRange(channel, app._basses.length)) {
                    // Settings rows: 0x08 goes to _settings[0], 0x0A to _settings[1] and 0x09 to
                    // _settings[2], the same rows that saveToPhone writes with these commands.
                    app._basses[channel] = data;
                }
                break;
            case 0x08:
                //赋值
                if (inRange(channel, app._settings[0].length)) {
                    app._settings[0][channel] = data;
                }
                break;
            case 0x09:
                //赋值
                if (inRange(channel, app._settings[2].length)) {
                    app._settings[2][channel] = data;
                }
                break;
            case 0x0A:
                //赋值
                if (inRange(channel, app._settings[1].length)) {
                    app._settings[1][channel] = data;
                }
                break;
            // These commands are recognised and ignored.
            case 0x0C:
                break;
            case 0x0F:
                break;
            case 0x10:
                break;
            case 0x11:
                break;
            // Input routing level, indexed by channel and slot.
            case 0x12:
                //模拟路由 0-5 + 07
                Log.d(LOG_TAG, "//模拟路由电平12H:" + data);
                if (inRange(channel, app._chIns.length) && inRange(sliNum, app._chIns[channel].length)) {
                    app._chIns[channel][sliNum] = data;
                }
                break;
            // 0x13 to 0x16 fall through to the break of 0x17, so all five are ignored.
            case 0x13:
            case 0x14:

            case 0x15:

            case 0x16:

            case 0x17:
                break;

            case 0x18:

                // 总降噪门18H
                app._noise = data;
                // Noise gate uses the signed value and ignores the channel; saveToPhone writes it
                // as channel 00, command 18.
                Log.d(LOG_TAG, "//降噪门18H:" + data);

                break;

            case 0x30:
                break;
            case 0x31:
                break;
            case 0x32:
                break;
            case 0x21:
                //路由配＋置名
                String[] sounds = getResources().getStringArray(R.array.sound);
                // Route name: the sound label comes from sliNum; when sliNum is not 0, the
                // frequency label from data is appended. For example, sliNum 2 and data 1 give
                // sounds[2] + freqs[1].
                String[] freqs = getResources().getStringArray(R.array.freq);
                Log.d(LOG_TAG, "//路由配+置名21H");
                // The record is skipped unless every index fits; data is checked only when a
                // frequency label is needed.
                if (!inRange(channel, app._soundAndFreqs.length)
                        || app._soundAndFreqs[channel].length < 2
                        || !inRange(channel, app._routeSettingNames.length)
                        || !inRange(sliNum, sounds.length)
                        || (sliNum != 0 && !inRange(data, freqs.length))) {
                    break;
                }
                app._soundAndFreqs[channel][0] = sliNum;
                app._soundAndFreqs[channel][1] = data;
                strSound = sounds[sliNum];
                // Slot 0 takes no frequency suffix, so its name is the sound label alone.
                if (sliNum == 0)
                    strFreq = "";
                else
                    strFreq = freqs[data];
                app._routeSettingNames[channel] = strSound + strFreq;
                break;
            case 0x34:
                break;
        }
    }

    /**
     * EventBus delivers this on the main thread. Each known action is turned into a handler
     * message or a file load, and unknown actions are ignored.
     */
    public void onEventMainThread(BroadcastEvent event) {
        String action = event.getIntent().getAction();
        // Sent once a preset is chosen in the file list.
        if (ACTION_LOAD_FILE.equals(action)) {
            Log.d(LOG_TAG, "读文档");
            loadFile();
        } else if ("ACTION_ISDISCONNECT".equals(action)) {
            Log.d(LOG_TAG, "连接异常，尝试退出程序");
            mHandler.sendEmptyMessage(ISDISCONNECT);
        } else if ("ACTION_ISCONNECTFAIL".equals(action)) {
            Log.d(LOG_TAG, "创建连接失败");
            mHandler.sendEmptyMessage(ISCONNECTFAIL);
        } else if ("ACTION_ISREQUESTDATA".equals(action)) {
            Log.d(LOG_TAG, "请求成功，开始加载");
            mHandler.sendEmptyMessage(ISREQUESTDATA);
        } else if ("ACTION_ISCONNECT".equals(action)) {
            Log.d(LOG_TAG, "连接成功，开始请求");
            mHandler.sendEmptyMessage(ISCONNECT);
        } else if ("ACTION_ISPAIRING".equals(action)) {
            Log.d(LOG_TAG, "正在配对");
            mHandler.sendEmptyMessage(ISPAIRING);
        } else if ("ACTION_LOAD_FAIL".equals(action)) {
            Log.d(LOG_TAG, "返回失败");
            // LOAD_FAIL is set before CANCEL_WAITING is posted so the handler chooses the failure
            // branch.
            LOAD_FAIL = true;
            mHandler.sendEmptyMessage(CANCEL_WAITING);
        } else if ("ACTION_COMM_WRONG".equals(action)) {
            Log.d(LOG_TAG, "指令不正确的错误数据");
            mHandler.sendEmptyMessage(COMM_WRONG);
        } else if ("ACTION_LOAD_SUCCESS".equals(action)) {
            Log.d(LOG_TAG, "返回成功");
            // Cleared so that CANCEL_WAITING takes the success branch.
            LOAD_FAIL = false;
            mHandler.sendEmptyMessage(CANCEL_WAITING);
        } else if ("ACTION_NO_DEVICE".equals(action)) {
            Log.d(LOG_TAG, "没有发现设备，请检查，然后重试");
            mHandler.sendEmptyMessage(NO_DEVICE);
        } else if ("ACTION_AMP_CLOSE".equals(action)) {
            Log.d(LOG_TAG, "主机关闭");
            mHandler.sendEmptyMessage(AMP_CLOSE);
        }
    }

    /**
     * 监听物理键按下
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and shows the quit dialog instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键弹出退出确认
            ExitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks before quitting; Yes finishes the activity and kills the process, which also ends any
     * worker threads.
     */
    private void ExitApp() {
        AlertDialog isExit = new AlertDialog.Builder(this)
                .setTitle("Prompt")
                .setMessage("Do you want to quit this app?")
                // 设置第一个按钮
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish runs first, then killProcess ends the whole app.
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                // 设置第二个按钮
                .setNegativeButton("No", null)
                .create();
        isExit.setCanceledOnTouchOutside(false);
        isExit.show();
    }

    /**
     * Lets worker threads and Bluetooth callbacks show toasts, because the toast is always created
     * on the UI thread.
     */
    private void toastRunOnUi(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), str);
            }
        });
    }

    /**
     * Must run before connBle, since BleManager has to be initialised and its scan filter set
     * before scanning.
     */
    private void initBle() {
        // 初始化蓝牙
        BleManager.getInstance().init((Application) getApplicationContext());
        // Asks the manager to switch Bluetooth on if it is off.
        BleManager.getInstance().enableBluetooth();
        // Limits scan results to devices that advertise the configured service UUID and one of the
        // configured names.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(new UUID[]{UUID.fromString(Constants.SERVICE_UUID)})      // 只扫描指定的服务的设备，可选
                .setDeviceName(true, Constants.mDEVICE_NAME)     // 只扫描指定广播名的设备，可选
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Scans and connects to the first device whose name is one of the configured names; if
     * mBleDevice is already connected it only shows a toast.
     */
    private void connBle() {
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            toastRunOnUi(getResources().getString(R.string.connected));
            return;
        }
        // The scan is not guarded, so each tap while not connected starts a new scan.
        toastRunOnUi("Check Connect");
        //扫描
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.d(LOG_TAG, "发现新设备");
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onScanning(BleDevice bleDevice) {
                // Every advertisement seen is logged with its RSSI before the name check.
                Log.d(LOG_TAG, "扫描到：" + bleDevice.getName() + "RSSI:" + bleDevice.getRssi());
                //打印扫描情况
                if (Arrays.asList(Constants.mDEVICE_NAME).contains(bleDevice.getName())) {
                    Log.d(LOG_TAG, "找到目标：" + bleDevice.getName() + ",停止扫描");
                    // Stops the scan before connecting, so only the first matching device is used.
                    BleManager.getInstance().cancelScan();
                    connectFastBle(bleDevice);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Logs the number of devices found when the scan ends.
                Log.d(LOG_TAG, "开始扫描：" + scanResultList.size());
            }
        });
    }

    /**
     * Connects and, on success, stores the device for writeData, wraps it for app.manager, and
     * sends the start command. It then subscribes to notifications and opens the waiting dialog,
     * which also empties the dump buffer so the reply is gathered from the start.
     */
    @SuppressLint("NewApi")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void connectFastBle(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.d(LOG_TAG, "开始连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d(LOG_TAG, "连接失败");
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @SuppressLint("NewApi")
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // mBleDevice must be set before writeData, because writeData sends to that static
                // field.
                Log.d(LOG_TAG, "连接成功：" + bleDevice.getName());
                toastRunOnUi("Connect Success");
                mBleDevice = bleDevice;
                app.manager.cubicBLEDevice = new CubicBLEDevice(bleDevice);
                // Command 0B on channel 00 with zero slot and value, 18 characters long.
                writeData(TransUtils.hexStringToBytes("AA000B0000000000BB"));
                setNotify(bleDevice);
                btn_connect.setText(getString(R.string.connected));
                btn_connect.setBackground(getResources().getDrawable(R.drawable.btn_connected, null));
                //显示等待框
                showWaitingDialog();
            }

            @SuppressLint("NewApi")
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.d(LOG_TAG, "连接中断");
                // Only the button changes on disconnect; mBleDevice keeps the old device.
                btn_connect.setText(getString(R.string.connect));
                btn_connect.setBackground(getResources().getDrawable(R.drawable.btn_connect, null));
            }
        });
    }

    /**
     * Sends one buffer to the write characteristic of the configured service on mBleDevice; the
     * result is only logged. It is static so code without this activity instance can send.
     */
    public static void writeData(byte[] data) {
        // data数据通过蓝牙模块传出
        BleManager.getInstance().write(
                mBleDevice,
                Constants.SERVICE_UUID,
                Constants.WRITE_CHARACTER,
                data,
                new BleWriteCallback() {
                    // Logs both the chunk just written and the whole buffer, since a write can
                    // arrive in more than one chunk.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d(LOG_TAG, "onWriteSuccess:" + TransUtils.Bytes2Hex(justWrite, justWrite.length));
                        Log.d(LOG_TAG, "发送成功");
                        Log.v(LOG_TAG, "长度:" + data.length + "，数据为:" + TransUtils.Bytes2Hex(data, data.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d(LOG_TAG, "onWriteFailure" + TransUtils.Bytes2Hex(data, data.length));
                    }
                });
    }

    /**
     * Subscribes to the read characteristic; every notification is copied into a MESSAGE_READ
     * message and handled on the main thread.
     */
    private void setNotify(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                Constants.SERVICE_UUID,
                Constants.READ_CHARACTER,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d(LOG_TAG, "onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.d(LOG_TAG, "onNotifyFailure");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 蓝牙返回的数据交给mHandler处理
                        Log.d(LOG_TAG, "onCharacteristicChanged:" + TransUtils.Bytes2Hex(data, data.length));
                        // arg1 carries the byte count that MESSAGE_READ passes to Bytes2Hex and
                        // adds to rx.
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_READ;
                        msg.obj = data;
                        msg.arg1 = data.length;
                        mHandler.sendMessage(msg);
                    }
                });
    }
}
