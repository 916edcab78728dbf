/*
 * Robolectric test of the favorites flow over one connected rig. It recalls a favorite from the
 * popup and waits for the amp's dump to close the waiting dialog. It stores the settings into a
 * slot on the amp, reveals the password by tapping four digit views in the right order, and
 * declines the quit dialog on Back.
 */
package com.mibenor.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.mibenor.Send.Buffer;
import com.mibenor.ble.R;
import com.mibenor.blelib.TransUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private final AmpRig rig = new AmpRig();

    @After
    public void close() {
        rig.close();
    }

    private void tap(int... ids) {
        for (int id : ids) {
            AmpRig.click(rig.main, id);
        }
    }

    @Test
    public void recallStoreRevealPasswordAndStayOnBack() throws Exception {
        rig.connectBle();
        // Drops the request sent on connect, so the frame check below sees only the frames from
        // storing.
        rig.frames.clear();
        tap(R.id.tvPopup);
        AlertDialog favorites = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[]{"Favorite 1", "Favorite 2", "Favorite 3", "Favorite 4", "Favorite 5"},
                Arrays.stream(shadowOf(favorites).getItems()).map(CharSequence::toString).toArray());
        // Index 1 is the second entry, Favorite 2; the title shows it before any dump arrives.
        shadowOf(favorites).clickOnItem(1);
        AmpRig.idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        TextView title = rig.main.findViewById(R.id.tv_title_main);
        assertEquals("Favorite 2", title.getText().toString());
        rig.notifyFromAmp(AmpRig.dump(2, 0x0E));
        AmpRig.waitUntil(() -> !waiting.isShowing());
        assertEquals("Finish", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rig.app._config);

        tap(R.id.btn_savetoamp);
        // Index 3 picks Favorite 4, and the expected save frame below is built with 4 as its first
        // argument.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AmpRig.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Storing sends exactly two frames in this order: a fixed frame, then the save frame
        // rendered by Bytes2Hex over nine bytes.
        assertEquals(Arrays.asList("AA00100200000000BB", TransUtils.Bytes2Hex(Buffer.buffer_favorite_save(4, 3, 1), 9)), rig.frames);

        TextView password = rig.main.findViewById(R.id.tv_password_show);
        // The same four digits in the wrong order leave the password hidden; only 1, 2, 3, 4 shows
        // it, and it hides again without further input.
        tap(R.id.tv_2, R.id.tv_1, R.id.tv_3, R.id.tv_4);
        assertEquals(View.INVISIBLE, password.getVisibility());
        tap(R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals("8888", password.getText().toString());
        AmpRig.waitUntil(() -> password.getVisibility() == View.INVISIBLE);

        rig.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit this app?", shadowOf(quit).getMessage().toString());
        // The negative button closes the dialog and the activity keeps running, so Back on the
        // main screen asks first and can be declined.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AmpRig.idle();
        assertFalse(quit.isShowing());
        assertFalse(rig.main.isFinishing());
    }
}
