/*
 * Effect cleanup that releases the media controller held in shared state and then clears that
 * state.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

class MediaPlayerDispose(
    private val controllerState: MutableState<MediaController?>,
) : DisposableEffectResult {
    override fun dispose() {
        controllerState.value?.release()
        // Setting null after release means later readers see no controller rather than a released
        // one.
        controllerState.value = null
    }
}
