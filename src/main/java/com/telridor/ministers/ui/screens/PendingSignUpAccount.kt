/*
 * Reads the current text of each sign-up field at call time and hands all six values to the view
 * model to create a pending account.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.runtime.MutableState

import com.telridor.ministers.MainViewModel

internal suspend fun pendingSignUpCreateAccount(
    viewModel: MainViewModel,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>
) {
    // Values are snapshots, so later edits to the fields don't reach this call.
    viewModel.createPendingAccount(
        name = name.value,
        email = email.value,
        phone = phone.value,
        address = address.value,
        password = password.value,
        confirmPassword = confirmPassword.value
    )
}
