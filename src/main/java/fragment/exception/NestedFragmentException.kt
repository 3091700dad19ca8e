/*
 * Reports a fragment nested into a parent fragment's view container without the parent's
 * childFragmentManager, and keeps the parent and container ID.
 */
package fragment.exception

import androidx.fragment.app.Fragment

class NestedFragmentException(
    fragment: Fragment,
    val expectedParentFragment: Fragment,
    val containerId: Int
) : FragmentException(fragment, "Attempting to nest fragment $fragment within the view of parent fragment $expectedParentFragment via container with ID $containerId without using parent's childFragmentManager")
