/*
 * Reports a target-fragment assignment and keeps the target and request code. It belongs to the
 * FragmentMessageException branch.
 */
package fragment.exception

import androidx.fragment.app.Fragment

class SetTargetFragmentException(
    fragment: Fragment,
    val targetFragment: Fragment,
    val requestCode: Int
) : FragmentMessageException(fragment, "Attempting to set target fragment $targetFragment with request code $requestCode for fragment $fragment")
