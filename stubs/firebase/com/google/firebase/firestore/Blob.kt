// Stand-in for the (unserved) Cloud Firestore SDK class com.google.firebase.firestore.Blob, a plain
// local replacement: immutable bytes, equal by content.
package com.google.firebase.firestore

class Blob private constructor(private val bytes: ByteArray) {
    fun toBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is Blob && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Blob = Blob(bytes.copyOf())
    }
}
