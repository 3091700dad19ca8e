package com.WellaVik.mVaccine.b2b2c.worker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;

import app.nativeload.Logger;
import app.strings.CipherStrings;
import app.strings.ConfigStrings;

/**
 * Waits until the worker's target package is installed, then starts OnInstallService on the
 * installed APK and stops the worker.
 */
public final class InstallWatchThread extends Thread {

    private static final String TAG = InstallWatchThread.class.getSimpleName();

    static long pollIntervalMs = 1000L;
    static int maxPolls = 60;

    private final OnInstallWorker worker;
    private final String packageName;
    private final boolean enabled;
    private final boolean notifyFlag;
    private final boolean checkFlag;
    private final boolean keepRunning;
    private final Runnable onFinished;

    public InstallWatchThread(OnInstallWorker worker, String packageName, boolean enabled, boolean notifyFlag,
                              boolean checkFlag, boolean keepRunning, Runnable onFinished) {
        this.worker = worker;
        this.packageName = packageName;
        this.enabled = enabled;
        this.notifyFlag = notifyFlag;
        this.checkFlag = checkFlag;
        this.keepRunning = keepRunning;
        this.onFinished = onFinished;
    }

    @Override
    public void run() {
        Context context = worker.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        int polls = 0;
        try {
            // keepRunning: watch until the package comes, otherwise give up after maxPolls
            while (!PackageHelper.isInstalled(pm, packageName)) {
                if (worker.isStopped() || (!keepRunning && ++polls > maxPolls)) {
                    Logger.log(TAG, CipherStrings.decode("") + packageName);
                    return;
                }
                Thread.sleep(pollIntervalMs);
            }
            if (enabled) {
                String apkPath = pm.getApplicationInfo(packageName, 0).sourceDir;
                Intent intent = new Intent(context, OnInstallService.class);
                intent.setAction(ConfigStrings.decode(""));
                intent.putExtra(CipherStrings.decode(""), notifyFlag);
                intent.putExtra(ConfigStrings.decode(""), checkFlag);
                intent.putExtra(CipherStrings.decode(""), apkPath);
                ContextCompat.startForegroundService(context, intent);
            }
        } catch (InterruptedException | PackageManager.NameNotFoundException e) {
            Logger.log(TAG, ConfigStrings.decode("") + e.getMessage());
        } finally {
            OnInstallWorker.stopWorker(worker);
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }
}
