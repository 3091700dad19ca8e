package com.WellaVik.mVaccine.b2b2c.worker;

import aa.Config;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c_2;

import r4.Defaults;
import r4.NotificationHelper;
import r4.PackageHelper;

import p4.ConfigStrings;

import v3.g_2;

import x9.CipherStrings;

public final class OnInstallWorker extends Worker {

    private boolean keepRunning = false;
    private boolean enabled = true;
    private boolean notifyFlag = false;
    private boolean checkFlag = false;



    public OnInstallWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void l() {
        super.l();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public c_2.a_2 q() {

        Config.value = Defaults.value =
                this.f().h(
                        CipherStrings.decode(""),
                        Defaults.value
                );

        String targetPackage = this.f().k(
                ConfigStrings.decode("")
        );

        this.keepRunning = this.f().h(
                CipherStrings.decode(""),
                false
        );

        this.enabled = this.f().h(
                ConfigStrings.decode(""),
                true
        );

        this.notifyFlag = this.f().h(
                CipherStrings.decode(""),
                false
        );

        this.checkFlag = this.f().h(
                ConfigStrings.decode(""),
                false
        );


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            g_2 foregroundInfo = createNotification(CipherStrings.decode(""));
            m(foregroundInfo);

        }
        if (this.f() == null && this.f().l() < 1) {
            stopWork();
            return c_2.a_2.a();
        }



        if (!PackageHelper.isInstalled(a().getPackageManager(), targetPackage)) {

            Thread mvcThread = new InstallWatchThread(this, targetPackage, this.enabled, this.notifyFlag, this.checkFlag, this.keepRunning, null);
            mvcThread.start();

        } else {
            this.stopWork();
        }

        return c_2.a_2.c();
    }



    @SuppressLint("RestrictedApi")
    private void stopWork() {
        stop();

    }

    public static void stopWorker(OnInstallWorker worker) {
        worker.stopWork();
    }

    private g_2 createNotification(String channelId) {
        String iconName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                ConfigStrings.decode("") :
                CipherStrings.decode("");

        a().getString(
                getResourceId(
                        ConfigStrings.decode(""),
                        CipherStrings.decode("")
                )
        );

        String title = a().getString(
                getResourceId(
ConfigStrings.decode(""),
                        CipherStrings.decode("")
                )
        );

        String content = a().getString(
                getResourceId(
ConfigStrings.decode(""),
                        CipherStrings.decode("")
                )
        );

        Notification notification = NotificationHelper.buildNotification(
                a(), null,
                title, content, content,
                getResourceId(ConfigStrings.decode(""), iconName), true, false
        );

        return new g_2(13233, notification);
    }

    public int getResourceId(String resourceType, String resourceName) {
        return a().getResources().getIdentifier(resourceName, resourceType, a().getPackageName());
    }

}
