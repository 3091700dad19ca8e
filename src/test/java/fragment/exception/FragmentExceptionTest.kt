/*
 * Pins the exact messages of three fragment exceptions, which embed each fragment by its toString,
 * and checks that the nested one keeps the child as its fragment.
 */
package fragment.exception

import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentExceptionTest {

    @Test
    fun messagesNameTheFragmentsAndValues() {
        val child = Fragment()
        val parent = Fragment()

        val nested = NestedFragmentException(child, parent, 7)
        assertEquals(
            "Attempting to nest fragment $child within the view of parent fragment $parent via container with ID 7 without using parent's childFragmentManager",
            nested.message
        )
        assertSame(child, nested.fragment)

        // Same child-then-parent argument order as above, but this message names the parent first,
        // as the target. Declaring the value as FragmentException also checks the subtype at
        // compile time.
        val target: FragmentException = SetTargetFragmentException(child, parent, 3)
        assertEquals("Attempting to set target fragment $parent with request code 3 for fragment $child", target.message)

        assertEquals(
            "Attempting to set user visible hint to false for fragment $child",
            SetUserVisibleHintException(child, false).message
        )
    }
}
