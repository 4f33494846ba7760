/*
 * Builds the app's root screen: a Scaffold hosting the navigation graph, with a media-loading
 * overlay, an offline banner and two dialogs layered over it, all driven by state read from the
 * view model. On entering composition it starts the initial data load. A keyed effect then follows
 * a pending route once the user is signed in and clears that route. The overlay and each dialog
 * show only while their view model field is set, and the dialog buttons call back into the view
 * model to clear that field. The banner keeps its own connectivity state, seeded from the active
 * network and updated by a default-network callback that is unregistered when the banner leaves
 * composition.
 */
package com.telridor.ministers.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.ui.screens.TelridorNavHost
import kotlinx.coroutines.launch

@Composable
fun TelridorApp(viewModel: MainViewModel) {
    // The controller is remembered so the same instance survives recomposition and is the one both
    // the pending-route effect and the nav host use.
    val navController = rememberNavController()

    // The Unit key runs this once while TelridorApp stays in composition. Recomposition does not
    // repeat it, but leaving and re-entering composition does.
    LaunchedEffect(Unit) {
        viewModel.loadInitialData()
    }

    // Keying on both values restarts the effect when either changes. A route set while signed out
    // is held until the session change makes isSignedIn true.
    LaunchedEffect(viewModel.pendingNavigation, viewModel.session) {
        val routeTarget = viewModel.pendingNavigation
        if (routeTarget != null && viewModel.isSignedIn()) {
            navController.navigate(routeTarget)
            // Consuming after navigating changes pendingNavigation, which restarts the effect. The
            // restarted run sees null and does nothing, so the same route is never navigated to
            // twice.
            viewModel.consumePendingNavigation()
        }
    }

    // The Box draws its children in order, so the overlay covers the Scaffold and the offline
    // banner is drawn above both.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            TelridorNavHost(
                navController = navController,
                viewModel = viewModel,
                paddingValues = innerPadding,
            )
        }

        // The overlay needs both conditions, so a bootstrap still running after sign-out is not
        // shown. It dims everything beneath it with 28 percent black.
        if (viewModel.isMediaBootstrapLoading && viewModel.isSignedIn()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.28f)),
                contentAlignment = Alignment.Center,
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Loading Media Library", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text(viewModel.mediaBootstrapLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The indicator reads the progress through a lambda and treats the value
                        // as a fraction of a full bar.
                        LinearProgressIndicator(
                            progress = { viewModel.mediaBootstrapProgress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The fraction is scaled and truncated rather than rounded, so 0.456 shows
                        // as 45% complete.
                        Text("${(viewModel.mediaBootstrapProgress * 100).toInt()}% complete", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }

        OfflineStatusBanner()
    }

    // Back, an outside tap and OK all call dismissMessage. The Elvis fallback is there because the
    // property is read again inside the lambda, and a view model property read this way gives no
    // smart cast.
    if (viewModel.globalMessage != null) {
        AlertDialog(
            onDismissRequest = viewModel::dismissMessage,
            confirmButton = {
                TextButton(onClick = viewModel::dismissMessage) {
                    Text("OK")
                }
            },
            title = { Text("Telridor Ministers") },
            text = { Text(viewModel.globalMessage ?: "") },
        )
    }

    // onDismissRequest does nothing, so back presses and outside taps keep the announcement open.
    // Only OK clears it, and dismissActiveAnnouncement runs in a coroutine of the view model, on the
    // main thread like the loads whose lists and count it rewrites.
    viewModel.activeAnnouncement?.let { announcement ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { viewModel.viewModelScope.launch { viewModel.dismissActiveAnnouncement() } }) {
                    Text("OK")
                }
            },
            title = { Text("Announcements") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A blank URL skips the image entirely, so the dialog shows only title and
                    // content. Otherwise the image is cropped to fill a 160 dp tall strip.
                    if (announcement.imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = announcement.imageUrl,
                            contentDescription = announcement.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(160.dp),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Text(announcement.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(announcement.content)
                }
            },
        )
    }
}

/**
 * Shows an Offline strip whenever the default network lacks validated internet access. It holds
 * the connectivity state locally instead of reading it from the view model.
 */
@Composable
private fun OfflineStatusBanner() {
    val context = LocalContext.current
    // Remembered with no keys, so the manager is fetched once per entry into composition, and the
    // effect below keyed on it registers only once.
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    // Online means the active network has validated internet access
    var isOnline by remember {
        mutableStateOf(
            connectivityManager.activeNetwork?.let { network ->
                connectivityManager.getNetworkCapabilities(network)
            }?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        )
    }

    DisposableEffect(connectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // Capabilities can be null here, for example if the network has already gone, and
                // that counts as offline.
                isOnline = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // These capabilities arrive with the callback, so no extra lookup is needed and a
                // network that gains or loses validation updates the banner directly.
                isOnline = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }

            override fun onLost(network: Network) {
                // Losing one network does not imply offline. The current active network is
                // rechecked, so a validated network that is still active keeps the banner hidden.
                val activeCapabilities = connectivityManager.activeNetwork
                    ?.let { activeNetwork -> connectivityManager.getNetworkCapabilities(activeNetwork) }
                isOnline = activeCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }
        }

        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose {
            // Any exception from unregistering is swallowed, so disposing the banner cannot crash
            // the composition.
            runCatching {
                connectivityManager.unregisterNetworkCallback(callback)
            }
        }
    }

    // The 32 dp top padding keeps the strip below the top edge of the screen.
    if (!isOnline) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp),
            color = MaterialTheme.colorScheme.errorContainer,
            tonalElevation = 8.dp,
        ) {
            Text(
                text = "Offline",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
