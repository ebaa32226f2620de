/*
 * Shows one onboarding page and forwards its taps to whatever HowToFragmentsListener the host
 * assigns. The close control calls close(). Both the image arrow and the material button call
 * next(), so either one advances. Once the view exists, the header image height is set from the
 * screen width. Until a listener is assigned, every tap is ignored.
 */
package com.galvivik.pro.arch.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.galvivik.pro.R
import com.galvivik.pro.arch.howTo.HowToFragmentsListener
import com.galvivik.pro.extensions.getScreenWidth

class OnboardingSecondFBFragment: Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = OnboardingSecondFBFragment()
    }

    /**
     * The fragment never sets this itself; the host must assign it after newInstance. A
     * system-recreated instance starts with null here, and the safe calls below then do nothing.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_onboarding_second_fb, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inside onViewCreated, requireView() returns the same view passed in, so it cannot throw
        // here.
        requireView().findViewById<LinearLayout>(R.id.close).setOnClickListener {
            listener?.close()
        }
        requireView().findViewById<ImageView>(R.id.next).setOnClickListener {
            listener?.next()
        }
        // The height is assigned before the view's first layout pass, so it applies without a
        // requestLayout call.
        val headerView = requireView().findViewById<ImageView>(R.id.header)
        // Multiplying before dividing keeps integer precision: a 1080 px width gives
        // 1080*1644/1612 = 1101 px, rounded down.
        // Header height follows the screen width at a 1612:1644 aspect ratio
        headerView.layoutParams.height = getScreenWidth() * 1644 / 1612
        // A second advance control, wired to next() just like the arrow.
        requireView().findViewById<MaterialButton>(R.id.new_next).setOnClickListener {
            listener?.next()
        }
    }

}
