package com.zalvatia.sling

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState

/**
 * A back press first closes an open channel switcher; only when it is already closed does onBack
 * run.
 */
internal class VideoPlayerBackCallback(
    private val onBack: () -> Unit,
    private val showChannelSwitcher: MutableState<Boolean>
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (showChannelSwitcher.value) {
            showChannelSwitcher.value = false
        } else {
            onBack()
        }
    }
}
