package app.result

/**
 * The result code of NativeCheckRunner's native check and the messages that came with it.
 */
class NativeCheckResult(val code: String, val messages: Array<String>)
