/*
 * WorkManager worker that reads its settings from input data. If a given package is not installed,
 * it starts an InstallWatchThread and passes itself, so that the worker can later be stopped
 * through stopWorker. A boolean shared by Config.value and Defaults.value is overwritten on every
 * run, and a missing key keeps the current value. On API 26 to 30 the worker first asks to run in
 * the foreground with a notification built from resources looked up by name. doWork returns
 * success for any non-empty input, whether the thread was started or the package was already
 * present.
 */
package com.WellaVik.mVaccine.b2b2c.worker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.notification.NotificationHelper;

import app.strings.ConfigStrings;

import app.strings.CipherStrings;

public final class OnInstallWorker extends Worker {

    private boolean keepRunning = false;
    private boolean enabled = true;
    private boolean notifyFlag = false;
    private boolean checkFlag = false;



    public OnInstallWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public Result doWork() {

        Config.value = Defaults.value =
                this.getInputData().getBoolean(
                        CipherStrings.decode(""),
                        Defaults.value
                );

        String targetPackage = this.getInputData().getString(
                ConfigStrings.decode("")
        );

        // These four flags default to false, true, false and false. They are held in fields only
        // so they can be handed to the watch thread.
        this.keepRunning = this.getInputData().getBoolean(
                CipherStrings.decode(""),
                false
        );

        this.enabled = this.getInputData().getBoolean(
                ConfigStrings.decode(""),
                true
        );

        this.notifyFlag = this.getInputData().getBoolean(
                CipherStrings.decode(""),
                false
        );

        this.checkFlag = this.getInputData().getBoolean(
                ConfigStrings.decode(""),
                false
        );


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setForegroundAsync(createForegroundInfo(CipherStrings.decode("")));

        }
        // Empty input stops the worker and returns failure. The boolean reads above fall back to
        // their defaults, so they do not fail on a missing key.
        if (this.getInputData() == null || this.getInputData().size() < 1) {
            stopWork();
            return Result.failure();
        }



        // When the package is already present there is nothing to watch, so the worker stops
        // immediately and still reports success.
        if (!PackageHelper.isInstalled(getApplicationContext().getPackageManager(), targetPackage)) {

            new InstallWatchThread(this, targetPackage, this.enabled, this.notifyFlag, this.checkFlag, this.keepRunning, null).start();

        } else {
            this.stopWork();
        }

        return Result.success();
    }



    /**
     * stop() is a restricted WorkManager API, which is why the lint check is suppressed. The
     * static stopWorker lets code that holds the worker instance reach this private method.
     */
    @SuppressLint("RestrictedApi")
    private void stopWork() {
        stop();

    }

    public static void stopWorker(OnInstallWorker worker) {
        worker.stopWork();
    }

    /**
     * Picks one of two icon names depending on whether the device runs Lollipop or later. It then
     * resolves the icon, title and content by type and name through getResourceId and wraps the
     * resulting notification in ForegroundInfo with the fixed ID 13233.
     */
    private ForegroundInfo createForegroundInfo(String channelId) {
        String iconName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                ConfigStrings.decode("") :
                CipherStrings.decode("");

        getApplicationContext().getString(
                getResourceId(
                        ConfigStrings.decode(""),
                        CipherStrings.decode("")
                )
        );

        String title = getApplicationContext().getString(
                getResourceId(
ConfigStrings.decode(""),
                        CipherStrings.decode("")
                )
        );

        String content = getApplicationContext().getString(
                getResourceId(
ConfigStrings.decode(""),
                        CipherStrings.decode("")
                )
        );

        Notification notification = NotificationHelper.createNotification(
                getApplicationContext(), null,
                title, content, content,
                getResourceId(ConfigStrings.decode(""), iconName), true, false, false
        );

        return new ForegroundInfo(13233, notification);
    }

    /**
     * Resources.getIdentifier returns 0 when the app's own package has no resource of that type
     * and name, so callers get 0 rather than an exception.
     */
    public int getResourceId(String resourceType, String resourceName) {
        return getApplicationContext().getResources().getIdentifier(resourceName, resourceType, getApplicationContext().getPackageName());
    }

}
