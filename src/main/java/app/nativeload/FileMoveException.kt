package app.nativeload

import java.io.IOException

/**
 * A file that could not be moved to its new place.
 */
class FileMoveException(message: String) : IOException(message)
