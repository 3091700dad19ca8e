/*
 * Declares the updater's operations: configuration setters, local version queries, loading remote
 * information and the database, and the update steps. checkUpdate and needsUpdate can throw
 * LicenseState when the SDK is not licensed.
 */
package app.nativeload;

import android.os.Handler;

import app.pelnedex.LicenseState;

/**
 * What the engine and pattern updater offers (app.pelnedex.AntivirusUpdater implements it).
 */
public interface PelneDexApi {
    void purgeOldFiles();

    void configurePaths(String path);

    void setHandler(Handler handler);

    void setToken(String token);

    void loadRemoteInfo();

    boolean loadDatabase();

    boolean checkUpdate() throws LicenseState;

    void setEnabled(boolean enabled);

    boolean isLicensed();

    boolean isReady();

    boolean verifyAndInstall();

    String getLocalVersion();

    String getLocalDate();

    String getLocalSignature();

    boolean performUpdate();

    boolean needsUpdate() throws LicenseState;

    void setUpdateMode(int mode);

    void setRegion(String region);
}
