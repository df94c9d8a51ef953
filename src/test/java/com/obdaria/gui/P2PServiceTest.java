package com.obdaria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.obdaria.Harness;
import com.obdaria.common.Common;
import com.obdaria.common.ObdaRia;
import com.obdaria.mediator.PeriodicTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class P2PServiceTest {

    /** The service as Android starts it, logged in as alice; the core reads global.conf once per process. */
    private static ServiceController<P2PService> create(Intent intent) throws Exception {
        if (!Common.started)
            Harness.login("alice");
        return Robolectric.buildService(P2PService.class, intent).create();
    }

    private static ServiceController<P2PService> start(Intent intent) throws Exception {
        ServiceController<P2PService> c = create(intent).startCommand(0, 1);
        Harness.waitUntil(() -> Common.connected2Mediator && !PeriodicTask.busy);
        return c;
    }

    @Test
    public void startRegistersWithMediatorInForegroundAndSendsLocation() throws Exception {
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(42.6977);
        fix.setLongitude(23.3219);
        ShadowLocationManager lm = shadowOf(Screens.app().getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.simulateLocation(fix);
        ServiceController<P2PService> c = start(new Intent(Screens.app(), P2PService.class).putExtra(P2PService.FOREGROUND, "true"));
        assertEquals("alice", Common.sendc.userid);
        assertEquals(10000, shadowOf(c.get()).getLastForegroundNotificationId());
        Common core = ObdaRia.common;
        create(null);
        assertSame("core started once", core, ObdaRia.common);
        c.startCommand(0, 2);
        Harness.waitUntil(() -> {
            try {
                return Harness.send("bob", "getsinceonline=alice").contains(",42.6977-23.3219;");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void shakeSetsActivity() throws Exception {
        SensorManager sm = Screens.app().getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        P2PService s = start(null).get();
        assertTrue(shadowOf(sm).hasListener(s));
        s.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[] {0, 0, 9.8f}).build());
        s.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[] {1, 1, 9.8f}).build());
        assertFalse(Common.activity);
        s.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[] {5, 4, 9.8f}).build());
        assertTrue(Common.activity);
        assertFalse(shadowOf(sm).hasListener(s));
    }

    @Test
    public void taskRemovalSetsRestartAlarm() throws Exception {
        P2PService s = create(null).get();
        s.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(Screens.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, a.getType());
        assertTrue(shadowOf(a.operation).isServiceIntent());
        assertEquals(P2PService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void destroyAfterUserExitClearsOnlineFlagAndExits() throws Exception {
        ServiceController<P2PService> c = create(null);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Screens.app());
        sp.edit().putBoolean("com.obdaria.gui.online", true).commit();
        P2PService.userExit = true;
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(Screens.app().getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        c.get().getLocation("gps"); // no fix comes before the destroy
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            c.destroy();
            fail("no exit");
        } catch (RuntimeException e) {
            Throwable t = e;
            while (!(t instanceof SecurityException) && t.getCause() != null)
                t = t.getCause();
            assertEquals("exit 0", t.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(sp.getBoolean("com.obdaria.gui.online", true));
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }
}
