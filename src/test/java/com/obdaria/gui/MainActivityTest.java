package com.obdaria.gui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaria.Harness;
import com.obdaria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheUsersGroupsAndOpensTheirScreens() throws Exception {
        Harness.login("alice");
        MainActivity main = Screens.openMain();
        ListView groups = main.findViewById(R.id.groups_list);
        Harness.waitUntil(() -> groups.getAdapter() != null);
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("team", groups.getAdapter().getItem(0));
        TextView lab = Screens.row(groups, "lab");

        groups.performItemClick(lab, 1, 1);
        assertEquals("lab", Screens.started(PeersActivity.class).getStringExtra(MainActivity.GROUP_PEER_NAME));
        Screens.longPress(main, lab, R.id.menu_group_settings_password);
        assertEquals("lab", Screens.started(GroupSettingsPasswordActivity.class).getStringExtra(MainActivity.GROUP_PEER_NAME));

        shadowOf(main).clickMenuItem(R.id.menu_version);
        assertEquals("com.obdaria - 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Screens.started(GlobalConfActivity.class);
        shadowOf(main).clickMenuItem(R.id.server_settings);
        Screens.started(SetServers.class);
        shadowOf(main).clickMenuItem(R.id.map_history);
        assertEquals("https://history-map.example?user=alice", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.stop_service);
        assertEquals(P2PService.class.getName(), shadowOf(Screens.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(P2PService.userExit && main.isFinishing());

        // a start that asks for both permissions, and the user grants both
        shadowOf(Screens.app()).denyPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION);
        MainActivity asks = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(Screens.app()).getNextStartedService());
        shadowOf(Screens.app()).grantPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION);
        int granted = PackageManager.PERMISSION_GRANTED;
        asks.onRequestPermissionsResult(200, asks.PERMISSIONS, new int[] {granted, granted});
        assertEquals(P2PService.class.getName(), shadowOf(Screens.app()).getNextStartedService().getComponent().getClassName());
        assertNull("started once", shadowOf(Screens.app()).getNextStartedService());
    }
}
