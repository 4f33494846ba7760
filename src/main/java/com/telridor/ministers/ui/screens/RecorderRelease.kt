/*
 * Disposal result that releases the wrapped SermonRecorder when its Compose effect is disposed.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class RecorderRelease(
    private val recorder: SermonRecorder
) : DisposableEffectResult {
    override fun dispose() {
        recorder.release()
    }
}
