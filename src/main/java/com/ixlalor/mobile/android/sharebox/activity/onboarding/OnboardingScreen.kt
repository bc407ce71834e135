/*
 * Lists the onboarding steps in flow order, with position as each step's zero-based index.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

enum class OnboardingScreen(val position: Int) {
    AUTO_UPLOAD(0),
    NETWORK_PREFERENCE(1),
    AUTO_CLEAN_UP(2),
    END(3)
}
