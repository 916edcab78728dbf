package com.mibenor.demo;

import android.app.Application;
import android.widget.Button;

import com.mibenor.blelib.CubicBLEManager;
import com.mibenor.bt20lib.BT20Manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: one shared copy of every AMP setting that the screens show and the links fill,
 * and the two links themselves (classic Bluetooth in bt20Manager, BLE in manager).
 */
public class App extends Application {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static App instance;

    /**
     * EQ per channel (FL, FR, RL, RR, SubW, and the group codes 5..7 that EQActivity uses as
     * indexes), 31 bands each: gain in dB, centre frequency in Hz and Q.
     */
    public int[][] _boosts = new int[8][31];
    public double[][] _f0s = new double[8][31];
    public double[][] _qs = new double[8][31];
    public int[] _basses = new int[8];
    /** Delay per output in cm. */
    public int[] _tdls = new int[5];
    /** Rows: level in dB, phase (0 or 1), mute (0 muted, 1 on); one column per output. */
    public int[][] _settings = new int[3][5];
    /** Per output: {high slope, high freq, low freq, low slope}, slopes in dB/oct (0 is off). */
    public int[][] _filters = new int[5][4];
    /** Input levels in dB per routed output, six inputs each. */
    public int[][] _chIns = new int[8][6];
    /** Per routed output: positions in the sound and freq arrays. */
    public int[][] _soundAndFreqs = new int[8][2];
    public String[] _routeSettingNames = new String[8];
    public int _noise;
    /** The favorite (1..5) the AMP holds. */
    public int _config;
    public int eqLoadbtn;
    public byte combineState_EQ;
    public boolean[] combineState_EQ_front_rear = new boolean[2];
    public Button lastBtn_eq;
    /** The .CLH file names DebugActivity collected for FileListActivity. */
    public List<String> stringList = new ArrayList<>();
    /** The file FileListActivity chose to load. */
    public String rFileName;
    public AllData allData = new AllData();
    public BT20Manager bt20Manager;
    public CubicBLEManager manager = new CubicBLEManager();

    public static class AllData {
        public byte combineState_Crossover;
        public boolean[] combineState_Crossover_front_rear = new boolean[2];
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The defaults EQActivity resets a band to: flat, the band's own frequency, Q 2.0.
        double[] fc = {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
                800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500,
                16000, 20000};
        for (int i = 0; i < _f0s.length; i++) {
            // Each channel gets its own copy; one shared array would change every channel at once.
            _f0s[i] = fc.clone();
            Arrays.fill(_qs[i], 2.0);
        }
        // Filters start at a 20 Hz high pass and a 20000 Hz low pass, with both slopes 0 (off) by
        // default.
        for (int[] filter : _filters) {
            filter[1] = 20;
            filter[2] = 20000;
        }
        // The classic link is made and started with the application, before any screen opens.
        bt20Manager = new BT20Manager(this);
        bt20Manager.initBT();
    }
}
