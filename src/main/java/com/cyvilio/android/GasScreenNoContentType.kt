package com.cyvilio.android

/**
 * `contentType` padrão de `items`: retorna null para todo item. Mesmo papel de [GasScreenNoKey].
 */
internal object GasScreenNoContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item yields the same null.
     */
    override fun invoke(p1: Any?): Any? = null
}
