package com.telridor.ministers.ui.screens

// Maps a lazy list index to the content type of the job at that position.
internal class JobContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The wrapped function receives the job object, not its index.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
