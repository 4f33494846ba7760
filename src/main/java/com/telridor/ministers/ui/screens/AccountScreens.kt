/*
 * Compose screens for signing in and for requesting an account, each a scrolling column of text
 * fields bound to remembered MutableState holders. Both read loading flags and the
 * pending-approval message from MainViewModel and hand their field states to
 * signInWithEmailPassword or pendingSignUpCreateAccount inside a coroutine. Sign-in watches the
 * view model's session and, once signed in, replaces itself with home; sign-up only pops back.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import kotlinx.coroutines.launch

/**
 * One single-line, full-width field that writes every edit straight into the caller's state;
 * password mode masks the text and asks for a password keyboard.
 */
@Composable
private fun AccountField(state: MutableState<String>, label: @Composable () -> Unit, password: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = label,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The pending-approval notice, shown on both account screens until it is acknowledged. */
@Composable
private fun PendingApprovalNotice(viewModel: MainViewModel) {
    // Nothing renders while the message is null; clearing it through the view model removes the
    // card and its button from whichever account screen shows it.
    viewModel.pendingApprovalMessage?.let { message ->
        InfoCard("Pending Approval", message)
        TextButton(onClick = { viewModel.clearPendingApprovalMessage() }) { Text("OK") }
    }
}

@Composable
fun SignInScreen(navController: NavHostController, viewModel: MainViewModel) {
    // remember keeps the typed text across recompositions only; if the activity is recreated, the
    // fields start empty again.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // A session, from this screen or a restored one, leaves sign-in for good: for home, unless a
    // notification's route has just been opened above this screen (back from it comes here).
    LaunchedEffect(viewModel.session) {
        // Keyed on session, the effect reruns on every session change; the route check stops a
        // rerun from navigating again once sign-in is no longer the current screen.
        if (viewModel.isSignedIn() && navController.currentDestination?.route == "sign_in") {
            // The inclusive popUpTo takes sign_in off the back stack, so back from home does not
            // return to this form.
            navController.navigate("home") { popUpTo("sign_in") { inclusive = true } }
        }
    }

    // verticalScroll lets the form scroll when the keyboard or a short screen leaves too little
    // height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Telridor Ministers", style = MaterialTheme.typography.titleLarge)
        PendingApprovalNotice(viewModel)
        AccountField(email, ScreenContent.signInEmailLabel)
        AccountField(password, ScreenContent.signInPasswordLabel, password = true)
        // The spinner also covers session restore, so the Sign In button cannot be tapped while a
        // saved session is being restored.
        if (viewModel.isSigningIn || viewModel.isRestoringSession) {
            CircularProgressIndicator()
        } else {
            Button(
                // The view model's scope: signing in goes on to load the signed-in data after this
                // screen has left for home.
                onClick = { viewModel.viewModelScope.launch { signInWithEmailPassword(viewModel, email, password) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign In") }
        }
        // Sign-up is pushed above this screen, so its back button's popBackStack returns here.
        TextButton(onClick = { navController.navigate("sign_up") }, content = ScreenContent.createAccountButtonContent)
    }
}

@Composable
fun SignUpScreen(navController: NavHostController, viewModel: MainViewModel) {
    // The screen's own scope: if this screen leaves composition before the request ends, the
    // coroutine is cancelled.
    val scope = rememberCoroutineScope()
    // Each field's state is passed whole, so pendingSignUpCreateAccount receives the holders
    // rather than copied strings.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // Same scrolling layout as sign-in, so the six fields stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PendingApprovalNotice(viewModel)
        AccountField(name, ScreenContent.fullNameLabel)
        AccountField(email, ScreenContent.signUpEmailLabel)
        AccountField(phone, ScreenContent.phoneLabel)
        AccountField(address, ScreenContent.addressLabel)
        AccountField(password, ScreenContent.signUpPasswordLabel, password = true)
        AccountField(confirmPassword, ScreenContent.confirmPasswordLabel, password = true)
        if (viewModel.isCreatingAccount) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = { scope.launch { pendingSignUpCreateAccount(viewModel, name, email, phone, address, password, confirmPassword) } },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenContent.createAccountButtonContent,
            )
        }
        // Back pops this screen; when it was opened from sign-in, that form shows again.
        TextButton(onClick = { navController.popBackStack() }, content = ScreenContent.backToSignInButtonContent)
    }
}
