package com.telridor.ministers

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telridor.ministers.data.remote.TelridorApi
import com.telridor.ministers.data.session.SessionStore
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
    private val api: TelridorApi,
    private val sessionStore: SessionStore
) : AndroidViewModel(application) {

    companion object {
        private const val PENDING_APPROVAL_MESSAGE = "PENDING_APPROVAL"
    }

    suspend fun signIn(email: String, password: String): Boolean {
        // The same normalized email goes to both the API and Firebase, so case or stray spaces
        // don't yield different sign-ins.
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        if (normalizedEmail.isBlank() || password.isBlank()) {
            setGlobalMessage("Enter your email and password.")
            return false
        }

        setSigningIn(true)
        val result = runCatching {
            withContext(Dispatchers.IO) {
                val firebaseSession = api.signIn(normalizedEmail, password)

                // Accounts still awaiting approval are rejected before the device is registered.
                if (firebaseSession.role.trim().lowercase(Locale.ROOT) == "pending") {
                    // Pending accounts are signalled with this sentinel message, which the handler
                    // below matches exactly; the throw also skips device registration and the
                    // Firebase sign-in.
                    throw IllegalStateException(PENDING_APPROVAL_MESSAGE)
                }

                api.registerCurrentDevice(
                    firebaseSession,
                    deviceName(),
                    sessionStore.readPushToken()
                )

                // This runs only after device registration succeeds. If it throws, the whole
                // result fails, so no session is saved or published.
                FirebaseAuth.getInstance()
                    .signInWithEmailAndPassword(normalizedEmail, password)
                    .await()

                firebaseSession
            }
        }

        // The session is published and persisted only on full success.
        result.getOrNull()?.let { firebaseSession ->
            setSession(firebaseSession)
            sessionStore.saveSession(firebaseSession)
            refreshSignedInData()
            refreshPushTokenIfPossible()
        }

        result.exceptionOrNull()?.let { throwable ->
            when {
                throwable.message == PENDING_APPROVAL_MESSAGE -> {
                    clearSession()
                    setPendingApprovalMessage("Your account has been created and is pending approval.")
                }

                else -> {
                    // A server error that mentions pending approval gets the same handling as the
                    // sentinel.
                    if (throwable.message?.contains("pending approval", ignoreCase = true) == true) {
                        clearSession()
                        setPendingApprovalMessage("Your account has been created and is pending approval.")
                    } else {
                        setGlobalMessage(throwable.message ?: "We could not sign you in.")
                    }
                }
            }
        }

        // runCatching holds any failure from the IO block, so this reset runs after both outcomes.
        setSigningIn(false)
        return result.isSuccess
    }

    suspend fun createPendingAccount(
        name: String,
        email: String,
        phone: String,
        address: String,
        password: String,
        confirmPassword: String
    ): Boolean {
        val cleanedName = name.trim()
        val cleanedEmail = email.trim().lowercase(Locale.ROOT)
        val cleanedPhone = phone.trim()
        val cleanedAddress = address.trim()

        when {
            cleanedName.isBlank() -> {
                setGlobalMessage("Name is required.")
                return false
            }
            cleanedEmail.isBlank() -> {
                setGlobalMessage("Email is required.")
                return false
            }
            // The password is checked untrimmed, so spaces count toward the 6 characters. Phone
            // and address may be empty.
            password.length < 6 -> {
                setGlobalMessage("Password must be at least 6 characters.")
                return false
            }
            password != confirmPassword -> {
                setGlobalMessage("Passwords do not match.")
                return false
            }
        }

        setCreatingAccount(true)
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.createPendingAccount(
                    cleanedName,
                    cleanedEmail,
                    password,
                    cleanedPhone,
                    cleanedAddress
                )
            }
        }

        result.getOrNull()?.let { response ->
            setPendingApprovalMessage(response.message ?: "Your account is pending approval.")
        }

        result.exceptionOrNull()?.let { throwable ->
            setGlobalMessage(throwable.message ?: "Signup failed. Please try again.")
        }

        setCreatingAccount(false)
        return result.isSuccess
    }

    fun signOut() {
        // Captured before clearSession() so the revoke call below still has the old session.
        val currentSession = getSession()
        FirebaseAuth.getInstance().signOut()
        clearSession()

        if (currentSession != null) {
            setSigningOut(true)
            // Server-side cleanup of the old session; failures are ignored.
            viewModelScope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        api.revokeDeviceSession(currentSession, deviceName())
                    }
                }
                // This is reached whether or not the revoke call succeeded.
                setSigningOut(false)
            }
        }
    }

}
