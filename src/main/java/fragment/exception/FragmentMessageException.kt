/*
 * Abstract FragmentException subtype that adds no fields and only groups its subclasses.
 */
package fragment.exception

import androidx.fragment.app.Fragment

abstract class FragmentMessageException(
    fragment: Fragment,
    message: String
) : FragmentException(fragment, message)
