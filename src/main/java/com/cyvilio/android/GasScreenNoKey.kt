package com.cyvilio.android

/**
 * `contentType` padrão de `items`: retorna null para todo item.
 */
internal object GasScreenNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item yields the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
