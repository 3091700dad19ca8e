package com.WellaVik.mVaccine.b2b2c.worker;

/**
 * Default of the flag that OnInstallWorker reads from its input data; the worker stores the value it read here.
 */
public final class Defaults {
    public static boolean value = false;

    private Defaults() {
    }
}
