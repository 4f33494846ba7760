/*
 * Reads the email and password fields once and passes their current values to the view model's
 * sign-in.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.MutableState

import com.telridor.ministers.MainViewModel

internal suspend fun signInWithEmailPassword(
    viewModel: MainViewModel,
    email: MutableState<String>,
    password: MutableState<String>
) {
    viewModel.signIn(
        email = email.value,
        password = password.value
    )
}
