package app.prefs

class Flags(var internalEnabled: Boolean = true, var controlEnabled: Boolean = true, var strict: Boolean = false) {

    companion object {

        // Decodes from the last character backwards, XOR-ing with 4 and 6 in turn.
        fun unscramble(encoded: Any): String {
            val input = encoded as String
            val output = CharArray(input.length)
            var x = input.length - 1
            while (x >= 0) {
                output[x] = (input[x].toInt() xor 4).toChar()
                x--
                if (x >= 0) {
                    output[x] = (input[x].toInt() xor 6).toChar()
                    x--
                }
            }
            return String(output)
        }
    }
}
