/*
 * Holds a message plus a mutable title and details that callers build up through setters, each
 * returning the same instance so calls can be chained. sanitize checks a stack trace against
 * strings obtained from TlvMessages and LengthMessages. The companion decodes strings with an
 * alternating XOR.
 */
package app.nativeload

import security.x509.LengthMessages
import security.x509.TlvMessages

/**
 * Extends Throwable so it can be thrown; title and details start empty and are kept apart from the
 * message passed to the constructor.
 */
class ExceptionInfo(message: String) : Throwable(message) {
    @JvmField
    var title: String = ""

    @JvmField
    var details: String = ""

    /**
     * Every branch, and the fall-through after the last check, sets details to the empty string
     * and returns this. The result is therefore the same object with details cleared, whichever
     * pattern matches or if none does. The checks run top to bottom and stop at the first match,
     * and the combined checks need both substrings present.
     */
    fun sanitize(stacktrace: String): ExceptionInfo {
        // Each known pattern clears the details
        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))
            && stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))
            && stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))
            && stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))
            && stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(TlvMessages.decode(""))) {
            details = ""
            return this
        }

        if (stacktrace.contains(LengthMessages.decode(""))) {
            details = ""
            return this
        }

        details = ""
        return this
    }

    fun getTitle(): String {
        return title
    }

    fun setTitle(title: String): ExceptionInfo {
        this.title = title
        return this
    }

    fun getDetails(): String {
        return details
    }

    /**
     * Replaces details outright, while addPath appends to them.
     */
    fun withDetail(detail: String): ExceptionInfo {
        details = detail
        return this
    }

    /**
     * Appends with no separator, so withDetail("a") followed by addPath("b") leaves details as
     * "ab".
     */
    fun addPath(path: String): ExceptionInfo {
        details += path
        return this
    }

    companion object {
        /**
         * Delegates to decodeString; callers pass Any, and only String arguments succeed.
         */
        @JvmStatic
        fun decode(encrypted: Any): String = decodeString(encrypted)

        /**
         * XORs characters from the end alternately with 0x3A and 0x38.
         */
        @JvmStatic
        fun decodeString(encrypted: Any): String {
            // Walks from the last index downward two at a time: the char at i is XORed with 0x3A
            // and the one before it with 0x38, so the key depends on the position counted from the
            // end. For length 3, indexes 2 and 0 use 0x3A, index 1 uses 0x38, and the loop breaks
            // once next falls below zero. A non-String argument makes this cast throw
            // ClassCastException.
            val encryptedString = encrypted as String
            val strLen = encryptedString.length
            val output = CharArray(strLen)
            var i: Int = encryptedString.length - 1
            while (i >= 0) {
                output[i] = (encryptedString.get(i).code xor 0x3A).toChar()
                val next = i - 1
                if (next < 0) {
                    break
                }
                i -= 2
                // i has already moved down by two here, but next still indexes the character just
                // before the one decoded above.
                output[next] = (encryptedString.get(next).code xor 0x38).toChar()
            }
            return String(output)
        }
    }
}
