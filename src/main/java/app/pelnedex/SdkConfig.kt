package app.pelnedex

import app.strings.ConfigStrings

/**
 * The SDK's settings: logging, product and key values, and where updates come from
 * (set through AntivirusUpdater.configurePaths).
 */
object SdkConfig {
    /** debug logging through AppLog */
    @JvmField
    var debugEnabled = false

    /** SDK mode: the engine is loaded straight away, without preparing its files first */
    private var sdkMode = false

    @JvmField
    val productCode: String = ConfigStrings.decode("")

    @JvmField
    val licensePrefix: String = ConfigStrings.decode("")

    @JvmField
    val keyName: String = ConfigStrings.decode("")

    @JvmField
    val keyValue: String = ConfigStrings.decode("")

    private var patternPath = ""
    private var enginePath = ""
    private var workPath = ""

    @JvmStatic
    fun isSdkMode(): Boolean = sdkMode

    @JvmStatic
    fun setPatternPath(path: String) {
        patternPath = path
    }

    @JvmStatic
    fun setEnginePath(path: String) {
        enginePath = path
    }

    @JvmStatic
    fun setWorkPath(path: String) {
        workPath = path
    }

    /** URL the pattern files are fetched from */
    @JvmStatic
    fun getPatternSource(): String = patternPath

    /** URL the engine files are fetched from */
    @JvmStatic
    fun getEngineSource(): String = enginePath

    /** URL of the remote update information */
    @JvmStatic
    fun getWorkPath(): String = workPath
}
