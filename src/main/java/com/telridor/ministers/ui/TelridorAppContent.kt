/*
 * Holds fixed composable lambdas for labels and messages, kept as values so callers can pass them
 * straight into composable slots. The RowScope ones match the content slot of Material buttons.
 * The offline banner text carries its own padding, colour and weight.
 */
package com.telridor.ministers.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object TelridorAppContent {

    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val exampleChurchText: @Composable () -> Unit = {
        Text("Example Church")
    }

    internal val continueButtonContent: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val announcementTitle: @Composable () -> Unit = {
        Text("Announcement")
    }

    /**
     * The onErrorContainer colour is meant for text drawn on an errorContainer surface, so the
     * banner's background should use that container colour.
     */
    internal val offlineBannerText: @Composable () -> Unit = {
        Text(
            text = "Offline \u2014 saved Bible content and local recordings remain available. Network features will retry when connected.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
