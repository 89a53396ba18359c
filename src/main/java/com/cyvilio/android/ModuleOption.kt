/*
 * Plain record pairing a module id and label with a screen.
 */
package com.cyvilio.android

data class ModuleOption(val id: String, val label: String, val screen: String)
