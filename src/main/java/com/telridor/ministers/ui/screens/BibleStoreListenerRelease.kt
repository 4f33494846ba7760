/*
 * Clears both change callbacks on the store when the enclosing Compose effect is disposed.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class BibleStoreListenerRelease(private val store: BibleLocalStore) : DisposableEffectResult {
    override fun dispose() {
        store.onSubjectsChanged = null
        store.onNotesChanged = null
    }
}
