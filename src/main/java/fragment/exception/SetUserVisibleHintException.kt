/*
 * Reports a change to a fragment's user-visible hint and keeps the value that was set.
 */
package fragment.exception

import androidx.fragment.app.Fragment

class SetUserVisibleHintException(
    fragment: Fragment,
    val userVisibleHint: Boolean
) : FragmentException(fragment, "Attempting to set user visible hint to $userVisibleHint for fragment $fragment")
