/*
 * Sends the two broadcasts that should start P2PService and checks which service each one starts.
 * A connectivity change starts the service only while the system reports an active network. The
 * destroy broadcast restarts the service.
 */
package com.obdaria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obdaria.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Sets the flag to true before each send, so the assertFalse after it shows that the receiver
     * cleared it. Idling the main looper runs the receiver before the next started service is
     * read; the result is null when nothing was started.
     */
    private static Intent broadcast(Intent intent) {
        Common.connected2Mediator = true;
        Screens.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Screens.app()).getNextStartedService();
    }

    @Test
    public void connectivityChangeStartsServiceWhenNetworkIsUp() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(P2PService.class.getName(), broadcast(change).getComponent().getClassName());
        assertFalse(Common.connected2Mediator);
        // With no active network the change starts nothing, so broadcast returns null, yet the
        // flag is still cleared.
        shadowOf(Screens.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(broadcast(change));
        assertFalse(Common.connected2Mediator);
    }

    @Test
    public void serviceDestroyBroadcastRestartsService() {
        Intent restart = broadcast(new Intent(Screens.app(), ServiceDestroyReceiver.class));
        assertEquals(P2PService.class.getName(), restart.getComponent().getClassName());
    }
}
