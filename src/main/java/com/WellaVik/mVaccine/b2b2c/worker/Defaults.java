package r4;

/**
 * Default of the flag that OnInstallWorker reads from its input data; the worker stores the value it read here.
 */
public final class Defaults {
    public static boolean value = false;

    private Defaults() {
    }
}
