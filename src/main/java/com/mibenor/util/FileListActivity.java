package com.mibenor.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mibenor.blelib.BroadcastEvent;
import com.mibenor.demo.App;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Lists the settings files DebugActivity collected; a tap has DebugActivity load the file.
 */
public class FileListActivity extends ListActivity {

    private App app;
    private List<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getInstance();
        // DebugActivity adds the names again on every Load, so each is shown once.
        names = new ArrayList<>(new LinkedHashSet<>(app.stringList));
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Set before posting, so the file name is in place when the load is handled.
        app.rFileName = names.get(position);
        // The action text must match what the receiver of the event checks for.
        EventBus.getDefault().post(new BroadcastEvent(this, new Intent("ACTION_LOAD_FILE")));
        finish();
    }
}
