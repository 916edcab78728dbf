package com.mibenor.util;

import android.os.Environment;
import android.util.Log;

import com.mibenor.demo.DebugActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings files ("FLAG##data") in the app folder of the external storage.
 */
public class SaveData {

    private static final String LOG_TAG = "MY_LOG_TAG";

    private static File folder() {
        // The path is joined as text, so DebugActivity.filePath must begin with a separator.
        return new File(Environment.getExternalStorageDirectory().getPath() + DebugActivity.filePath);
    }

    /**
     * Writes data to name.CLH; true when it was written.
     */
    public static boolean saveToPhone(String name, String data) {
        try {
            File dir = folder();
            // The result is not checked; if the folder is missing, the write below throws and
            // false is returned.
            dir.mkdirs();
            // An existing file of the same name is replaced.
            Files.write(new File(dir, name + ".CLH").toPath(), data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveToPhone", e);
            return false;
        }
    }

    /**
     * Reads fileName (with its ".CLH") into "FLAG", the text before "##", and "mydata", the text
     * after it; null when the file cannot be read.
     */
    public static Map<String, String> getFile(String fileName) {
        String text;
        try {
            // fileName must already end in ".CLH", unlike the name given to saveToPhone.
            text = new String(Files.readAllBytes(new File(folder(), fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(LOG_TAG, "getFile", e);
            return null;
        }
        // Only the first "##" splits; any later ones stay in mydata.
        int split = text.indexOf("##");
        Map<String, String> map = new HashMap<>();
        // Without "##", the whole text is FLAG and mydata is empty.
        map.put("FLAG", split < 0 ? text : text.substring(0, split));
        map.put("mydata", split < 0 ? "" : text.substring(split + 2));
        return map;
    }
}
