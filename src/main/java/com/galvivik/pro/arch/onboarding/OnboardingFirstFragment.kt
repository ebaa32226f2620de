/*
 * Shows one onboarding page: it inflates its layout, sizes the header image from the screen width,
 * and forwards taps to the listener the host assigns. The arrow image and the material button both
 * call next(), and the close area calls close(). Because the calls are null-safe, taps do nothing
 * until a listener is set.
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

class OnboardingFirstFragment : Fragment() {
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.close).setOnClickListener {
            listener?.close()
        }

        requireView().findViewById<ImageView>(R.id.next).setOnClickListener {
            listener?.next()
        }

        val image = requireView().findViewById<ImageView>(R.id.header)
        // Keeps the header at a 1612 by 1644 width-to-height ratio, multiplying before the integer
        // division. For example, width 1080 gives 1080 * 1644 / 1612 = 1101 pixels.
        image.layoutParams.height = this.getScreenWidth() * 1644 / 1612

        requireView().findViewById<MaterialButton>(R.id.new_next).setOnClickListener {
            listener?.next()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = OnboardingFirstFragment()
    }
}
