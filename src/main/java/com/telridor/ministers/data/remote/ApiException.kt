package com.telridor.ministers.data.remote

/** A failed server call; [message] is shown to the user. */
class ApiException(message: String) : Exception(message)
