package com.WellaVik.mVaccine.b2b2c.worker;

/**
 * Flag that OnInstallWorker takes from its input data (same value as Defaults.value).
 */
public final class Config {
    public static boolean value = false;

    private Config() {
    }
}
