package com.telridor.ministers.ui.screens

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Church
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.Church

class ChurchCardAction(private val navController: NavHostController, private val church: Church) : () -> Unit {
    override fun invoke() {
        navController.navigate("church/${Uri.encode(church.name)}")
    }
}

@Composable
fun ChurchCard(church: Church, onClick: () -> Unit) {
    FeatureListCard(
        title = church.name,
        subtitle = listOf(church.location, church.serviceTimes.joinToString(" · ")).filter { it.isNotBlank() }.joinToString("\n"),
        icon = Icons.Default.Church,
        onClick = onClick,
    )
}
