package app.scan

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.notification.ScanResultHandler

/**
 * The last step of the step scan (UiScanActivity 9003/9004).
 * step 0: scan done, nothing found; 1: every found app was removed; 2: some found apps remain;
 * 3: the user stopped the scan before anything was found.
 * counts: scanned apps, removed apps, remaining apps.
 */
class ScanStepFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val counts = arguments.getIntArray(ARG_COUNTS) ?: IntArray(0)
        return TextView(activity).apply { text = counts.joinToString(" / ") }
    }

    // \~korean 뒤로 가기: 단계에 맞는 결과 코드를 전달하고 화면을 닫는다
    // \~english Back: pass the result code of the step and close the screen
    fun handleBack() {
        val code = when (arguments.getInt(ARG_STEP)) {
            2 -> 1100
            3 -> 1230
            else -> 1000
        }
        ScanResultHandler.finishWithResult(activity, code)
        activity.finish()
    }

    companion object {
        private const val ARG_STEP = "step"
        private const val ARG_COUNTS = "counts"

        @JvmStatic
        fun newInstance(step: Int, counts: IntArray?): ScanStepFragment {
            return ScanStepFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_STEP, step)
                    putIntArray(ARG_COUNTS, counts)
                }
            }
        }
    }
}
