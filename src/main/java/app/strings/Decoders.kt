package app.strings

/*
 * The code's hidden strings are blank in this tree, so each decoder hands its argument back
 * unchanged and decodes nothing.
 */

object StringDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String

    @JvmStatic
    fun decodeString(value: Any): String = value as String
}

object TextDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String

    @JvmStatic
    fun decodeString(value: Any): String = value as String
}

object LabelDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String

    @JvmStatic
    fun decodeString(value: Any): String = value as String
}

object ConstDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object LiteralDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object MessageDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object StringsV1 {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object StringLookup {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object StringLookupAlt {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object StringDecoderV1 {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object TextUnmasker {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object ParamDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object StringCipher {
    @JvmStatic
    fun decode(value: Any): String = value as String

    @JvmStatic
    fun decipher(value: Any): String = value as String
}

object AltStringDecoder {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object CipherStrings {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object ConfigStrings {
    @JvmStatic
    fun decode(value: Any): String = value as String
}

object ResourceStrings {
    @JvmStatic
    fun decode(value: Any): String = value as String
}
