/*
 * Unbindable service, since onBind returns null, that clears two fixed notification IDs, 12345 and
 * 123456. It does this both when it is destroyed and when the user removes its task from the
 * recent tasks list. onCreate only logs that the service was created.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.strings.StringDecoder;

import app.strings.ResourceStrings;

import app.nativeload.Logger;

public final class RemoveNotificationService extends Service {

    private static String TAG =
            ""
             + "";


    @Override
    public void onCreate() {
        Logger.log(
                TAG,
StringDecoder.decode("")
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The system service name is a decoded resource string, and the cast assumes it yields a
        // NotificationManager.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(ResourceStrings.decode(""));
        notificationManager.cancel(12345);
        notificationManager.cancel(123456);

        Logger.log(
                TAG,
                StringDecoder.decode("")
        );

        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(ResourceStrings.decode(""));
        notificationManager.cancel(12345);
        notificationManager.cancel(123456);

        // Unlike onCreate and onDestroy, this path logs directly through android.util.Log rather
        // than Logger.
        Log.d(
                TAG,
StringDecoder.decode("")
        );

        // Stopping after clearing the notifications keeps the service from running on once its
        // task has been removed.
        stopSelf();

    }
}
