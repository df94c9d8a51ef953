/*
 * Wraps newer-API calls (permission check, notification channel, typed startForeground) so
 * P2PService reaches them only behind its SDK checks.
 */
package com.obdaria.gui;

import android.app.Notification;
import android.app.NotificationChannel;

class P2PServiceApiHelper
{
    static int checkPermission(P2PService p2PService, String permission)
    {
        return p2PService.checkSelfPermission(permission);
    }

    static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance)
    {
        return new NotificationChannel(id, name, importance);
    }

    static void startForegroundCompat(P2PService service, int id, Notification notification, int type)
    {
        service.startForeground(id, notification, type);
    }
}
