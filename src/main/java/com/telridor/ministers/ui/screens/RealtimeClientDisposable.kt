/*
 * A cleanup result for a disposable effect that disconnects the realtime client on disposal. With
 * a null client, disposal does nothing.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.telridor.ministers.realtime.TelridorRealtimeClient

private class RealtimeClientDisposable(
    private val realtimeClient: TelridorRealtimeClient?,
) : DisposableEffectResult {
    override fun dispose() {
        realtimeClient?.disconnect()
    }
}
