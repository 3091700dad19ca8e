package security.x509

/*
 * Pass-through decoders: the hidden strings are blank in this tree, so each hands its argument
 * back unchanged and decodes nothing.
 */

object LengthMessages {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object ResourceHelper {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object TextMessages {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object LabelMessages {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object RsaMessages {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object DerReader {
    @JvmStatic
    fun decode(value: Any): String = value as String

    @JvmStatic
    fun decodeString(value: Any): String = value as String
}
