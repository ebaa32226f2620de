/*
 * Third onboarding page: it inflates its layout and hands close and next actions to an externally
 * assigned HowToFragmentsListener. Both the arrow image and the material button advance. The
 * header height is derived from the screen width when the view is created. The safe calls mean a
 * missing listener turns every tap into a no-op.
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

class OnboardingThirdFragment: Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = OnboardingThirdFragment()
    }

    /**
     * Set by the host after newInstance(). It starts as null, including after system recreation.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Not attached to the container here; the fragment manager does that.
        return inflater.inflate(R.layout.fragment_onboarding_third, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() cannot fail during onViewCreated because the view exists.
        requireView().findViewById<LinearLayout>(R.id.close).setOnClickListener {
            listener?.close()
        }
        requireView().findViewById<ImageView>(R.id.next).setOnClickListener {
            listener?.next()
        }
        // The header's existing layoutParams are mutated before the first layout, so the new
        // height is picked up.
        val headerView = requireView().findViewById<ImageView>(R.id.header)
        // Example: a 1440 px width gives 1440*1644/1612 = 1468 px. Multiplying before dividing
        // avoids losing precision to integer division.
        // Header height follows the screen width at a 1612:1644 aspect ratio
        headerView.layoutParams.height = getScreenWidth() * 1644 / 1612
        // Same action as the arrow image: both call next().
        requireView().findViewById<MaterialButton>(R.id.new_next).setOnClickListener {
            listener?.next()
        }
    }

}
