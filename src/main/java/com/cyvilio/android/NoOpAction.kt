/*
 * Supplies one shared zero-argument callback that does nothing when invoked.
 */
package com.cyvilio.android

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
