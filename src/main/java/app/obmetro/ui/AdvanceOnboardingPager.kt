/*
 * Scrolls the onboarding pager forward by one page, with animation.
 */
package app.obmetro.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun advanceOnboardingPager(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
