package app.result

/**
 * What FileStatusReader read: whether the reported status names a finding, and the scheme it names.
 */
class FileStatus(private val malwareFound: Boolean, val scheme: String) {

	fun isMalwareFound(): Boolean = malwareFound
}
