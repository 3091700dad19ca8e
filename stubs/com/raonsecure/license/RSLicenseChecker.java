// Stand-in: replaces the outside licence checker library. It refuses every licence:
// checkLicenseData always answers with a negative (refused) code and doubleCheckLicense with false.
package com.raonsecure.license;

import android.content.Context;

public final class RSLicenseChecker {
    /** the code every licence check answers with */
    public static final int REFUSED = -1;

    private static RSLicenseChecker instance;

    private RSLicenseChecker() {
    }

    public static synchronized RSLicenseChecker getInstance(Context context) {
        if (instance == null) {
            instance = new RSLicenseChecker();
        }
        return instance;
    }

    public int checkLicenseData(String licenseData) {
        return REFUSED;
    }

    public boolean doubleCheckLicense() {
        return false;
    }
}
