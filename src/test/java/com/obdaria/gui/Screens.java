package com.obdaria.gui;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaria.Harness;
import com.obdaria.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Test helper: the app started as its user starts it, and bounded waits for its threads. */
final class Screens {
    private Screens() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next activity started for that class, once started; others started before it (battery settings) are passed over. */
    static Intent started(Class<? extends Activity> c) {
        Intent[] found = {null};
        Harness.waitUntil(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Grants what the user grants, opens the main screen and runs the service that it starts, as Android does. */
    static MainActivity openMain() {
        shadowOf(app()).grantPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(P2PService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 0);
        return main;
    }

    /** The user logs in: the main screen shows the groups, and a tap opens a group's peers. */
    static PeersActivity openPeers(String user, String group) throws Exception {
        Harness.login(user);
        MainActivity main = openMain();
        ListView groups = main.findViewById(R.id.groups_list);
        Harness.waitUntil(() -> groups.getAdapter() != null);
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (groups.getAdapter().getItem(i).equals(group))
                groups.performItemClick(groups.getAdapter().getView(i, null, groups), i, i);
        return open(PeersActivity.class, started(PeersActivity.class));
    }

    /** The row of a list that shows text, once it shows it. */
    static TextView row(ListView list, String text) {
        TextView[] row = {null};
        Harness.waitUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i).equals(text))
                    row[0] = (TextView) list.getAdapter().getView(i, null, list);
            return row[0] != null;
        });
        return row[0];
    }

    /** A long press on a row, then the context menu item id. */
    static boolean longPress(Activity a, TextView row, int id) {
        return a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
    }
}
