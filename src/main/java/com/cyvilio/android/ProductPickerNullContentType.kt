/*
 * A content-type function that returns null for every item, so all items share one content type.
 */
package com.cyvilio.android

internal val productPickerNullContentType: (Any) -> Nothing? = { _ -> null }
