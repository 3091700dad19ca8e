package aa;

/**
 * Flag that OnInstallWorker takes from its input data (same value as r4.Defaults.value).
 */
public final class Config {
    public static boolean value = false;

    private Config() {
    }
}
