/*
 * Base unchecked exception that carries the offending Fragment along with its message.
 */
package fragment.exception

import androidx.fragment.app.Fragment

abstract class FragmentException(
    val fragment: Fragment,
    message: String
) : RuntimeException(message)
