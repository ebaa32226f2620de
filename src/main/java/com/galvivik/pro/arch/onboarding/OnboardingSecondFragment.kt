/*
 * Renders another onboarding step from its own layout and relays user actions to a host-supplied
 * HowToFragmentsListener. Close goes to close(), and both the arrow image and the material button
 * go to next(). The header image is resized to the device width during onViewCreated. Each call
 * goes through a nullable listener, so nothing happens until the host sets it.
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

class OnboardingSecondFragment: Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = OnboardingSecondFragment()
    }

    /**
     * Assigned externally after construction. It is a plain field, so it is lost if the system
     * recreates the fragment, and taps then go nowhere.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false lets the fragment manager attach the view to the container.
        return inflater.inflate(R.layout.fragment_onboarding_second, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every lookup uses requireView(), which is valid here because the view was just created.
        requireView().findViewById<LinearLayout>(R.id.close).setOnClickListener {
            listener?.close()
        }
        requireView().findViewById<ImageView>(R.id.next).setOnClickListener {
            listener?.next()
        }
        // Changing layoutParams in place works because the view has not been measured yet.
        val headerView = requireView().findViewById<ImageView>(R.id.header)
        // Width 720 px gives 720*1644/1612 = 734 px. The multiplication comes first so integer
        // division does not drop the fraction early.
        // Header height follows the screen width at a 1612:1644 aspect ratio
        headerView.layoutParams.height = getScreenWidth() * 1644 / 1612
        // Duplicates the arrow's behaviour, so either control moves forward.
        requireView().findViewById<MaterialButton>(R.id.new_next).setOnClickListener {
            listener?.next()
        }
    }

}
