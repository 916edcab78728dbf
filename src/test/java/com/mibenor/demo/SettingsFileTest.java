/*
 * Robolectric tests of saving App settings to phone storage and loading them back. Saving writes a
 * named .CLH file into the folder below, and an existing name needs a second OK. Loading from the
 * list that Load opens restores the fields, sets the title to the file name and sends every stored
 * frame to the amp. A file whose header differs is refused. Each test runs with storage mounted
 * and the link up.
 */
package com.mibenor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.mibenor.ble.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {

    private final AmpRig rig = new AmpRig();
    /**
     * The folder the screens save into, under Robolectric's external storage directory; the tests
     * read and write files there directly.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), DebugActivity.filePath);

    @Before
    public void storageMountedAndLinkUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rig.connectBle();
    }

    @After
    public void close() {
        rig.close();
    }

    /**
     * Returns the dialog with the name typed in, so a caller can press OK again, as overwriting
     * needs.
     */
    private AlertDialog saveAs(String name) {
        AmpRig.click(rig.main, R.id.btn_savetophone);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AmpRig.type(dialog, name);
        return dialog;
    }

    /** Presses Load: the list of files it opens. */
    private ListView openList() throws Exception {
        AmpRig.click(rig.main, R.id.btn_Load);
        // Load starts another activity; rig.open fetches the one started from the main screen, a
        // ListActivity of file names.
        return ((ListActivity) rig.open(rig.main)).getListView();
    }

    /**
     * A missing name fails the test with that name rather than clicking nothing.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                AmpRig.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void savedSettingsLoadBackAndReplayToTheAmp() throws Exception {
        // Distinct values are set before saving and cleared before loading, so finding them again
        // proves they came from the file.
        rig.app._tdls[0] = 111;
        rig.app._noise = -30;
        rig.app._boosts[3][5] = 7;
        saveAs("first");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save success:"));
        String saved = new String(Files.readAllBytes(new File(folder, "first.CLH").toPath()), StandardCharsets.UTF_8);
        // The file is a 13-character header followed by the frames as hex with no separators. 501
        // frames of 18 digits give 13 + 9018 = 9031 characters.
        assertTrue(saved.startsWith("MDA410SEG31##AA00010000"));
        assertEquals(13 + 501 * 18, saved.length());

        rig.app._tdls[0] = 222;
        rig.app._noise = -10;
        saveAs("second");
        // Saving under a taken name first only warns; pressing the positive button again replaces
        // the file.
        AlertDialog again = saveAs("second");
        assertEquals("File name already exists.Click OK again to cover", ShadowToast.getTextOfLatestToast());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AmpRig.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save success:"));

        rig.app._tdls[0] = 0;
        rig.app._noise = 0;
        rig.app._boosts[3][5] = 0;
        rig.frames.clear();
        openList();
        ListView list = openList();
        // Overwriting left two files, not three; they are compared as a set, so listing order does
        // not matter.
        assertEquals(2, list.getCount());
        assertEquals(new HashSet<>(Arrays.asList("first.CLH", "second.CLH")),
                new HashSet<>(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1))));
        tap(list, "first.CLH");
        TextView title = rig.main.findViewById(R.id.tv_title_main);
        AmpRig.waitUntil(() -> title.getText().toString().equals("first"));
        assertEquals(111, rig.app._tdls[0]);
        assertEquals(-30, rig.app._noise);
        assertEquals(7, rig.app._boosts[3][5]);
        // Loading replays every stored frame, and the first one sent is the file's first 18 hex
        // digits after the header.
        assertEquals(501, rig.frames.size());
        assertEquals(saved.substring(13, 31), rig.frames.get(0));
    }

    @Test
    public void fileWithAnotherFlagIsRefused() throws Exception {
        folder.mkdirs();
        // Same layout as a saved file with a single frame, but with SEG30 in the header where
        // saving writes SEG31.
        Files.write(new File(folder, "other.CLH").toPath(), "MDA410SEG30##AA00060000640000BB".getBytes(StandardCharsets.UTF_8));
        rig.frames.clear();
        tap(openList(), "other.CLH");
        assertEquals("File Wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(rig.frames.isEmpty());
        assertEquals(0, rig.app._tdls[0]);
    }
}
