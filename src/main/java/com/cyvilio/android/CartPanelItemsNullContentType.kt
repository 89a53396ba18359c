package com.cyvilio.android

// Default content type for the cart list items: always null.
internal object CartPanelItemsNullContentType : (@ParameterName("item") Any?) -> Any? {

    /**
     * Every item gets the same null type, so all rows share one content type.
     */
    override operator fun invoke(
        item: Any?,
    ): Nothing? = null
}
