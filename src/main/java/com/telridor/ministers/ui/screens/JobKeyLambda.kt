package com.telridor.ministers.ui.screens

// Maps a lazy list index to the key of the job at that position.
internal class JobKeyLambda(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The wrapped function receives the job object, not its index.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
