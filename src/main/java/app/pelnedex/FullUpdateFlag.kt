/*
 * Keeps one boolean in a private SharedPreferences file whose name, like its key, is this class's
 * full name. It reads false until it is set.
 */
package app.pelnedex

import android.content.Context

/**
 * Whether the next engine update must fetch the full package instead of the delta, kept across runs.
 */
object FullUpdateFlag {
    private val NAME = FullUpdateFlag::class.java.name

    @JvmStatic
    fun isSet(context: Context): Boolean =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(NAME, false)

    @JvmStatic
    fun set(context: Context, value: Boolean) {
        // commit writes the flag before returning.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(NAME, value).commit()
    }
}
