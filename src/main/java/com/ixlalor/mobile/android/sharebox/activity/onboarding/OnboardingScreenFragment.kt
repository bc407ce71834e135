/*
 * Shows one onboarding page whose picture, title, subtitle and image style come from the arguments
 * bundle set by newInstance. The layout is inflated in onCreateView and filled in
 * onActivityCreated, when the view already exists. Keeping the values in arguments rather than
 * fields lets the system recreate the fragment with the same content.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.mobile.android.sharebox.R
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.setImageResource
import org.jetbrains.anko.setTextResource

internal class OnboardingScreenFragment : Fragment() {

  companion object {

    private const val KEY_PICTURE = "KEY_PICTURE"
    private const val KEY_TITLE = "KEY_TITLE"
    private const val KEY_SUBTITLE = "KEY_SUBTITLE"
    private const val KEY_DISABLE_CIRCLES = "KEY_DISABLE_CIRCLES"

    /**
     * Picture and title are resource ids while subtitle is literal text; disableCircles defaults
     * to false, which selects the main image container.
     */
    fun newInstance(@DrawableRes picture: Int, @StringRes title: Int, subtitle: String, disableCircles: Boolean = false) =
        OnboardingScreenFragment().apply {
          arguments = bundleOf(
            KEY_PICTURE to picture,
            KEY_TITLE to title,
            KEY_SUBTITLE to subtitle,
            KEY_DISABLE_CIRCLES to disableCircles
          )
        }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.fragment_onboarding_screen, container, false)

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Without arguments the inflated layout is left unfilled.
    arguments?.let { arguments ->
      view!!.findViewById<TextView>(R.id.textViewTitle).setTextResource(
        arguments.getInt(KEY_TITLE)
      )

      view!!.findViewById<TextView>(R.id.textViewSubtitle).text = arguments.getString(KEY_SUBTITLE)

      // When true, the main image container is hidden and the picture goes into the welcome image
      // instead, so exactly one of the two images is shown.
      if (arguments.getBoolean(KEY_DISABLE_CIRCLES)) {
        view!!.findViewById<FrameLayout>(R.id.containerImageViewMain).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.imageViewWelcome).setImageResource(arguments.getInt(KEY_PICTURE))
        view!!.findViewById<ImageView>(R.id.imageViewWelcome).visibility = View.VISIBLE
      } else {
        view!!.findViewById<FrameLayout>(R.id.containerImageViewMain).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.imageViewMain).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.imageViewMain).setImageResource(arguments.getInt(KEY_PICTURE))
      }
    }
  }
}
