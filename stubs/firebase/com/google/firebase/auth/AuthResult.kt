// Stand-in for the (unserved) Firebase Auth SDK type com.google.firebase.auth.AuthResult, a plain
// local replacement. The app only awaits it and reads nothing from it.
package com.google.firebase.auth

class AuthResult internal constructor()
