package scanner

import android.content.pm.PackageManager

object PackageChecker {

    /**
     * Whether the file at this path is no package archive that the package manager can read:
     * then there is nothing to scan.
     */
    @JvmStatic
    fun check(pm: PackageManager, path: String): Boolean {
        return pm.getPackageArchiveInfo(path, 0) == null
    }
}
