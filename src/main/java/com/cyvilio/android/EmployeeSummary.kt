/*
 * Holds one employee's identity, role, permission names, and active and PIN-configured flags.
 */
package com.cyvilio.android

data class EmployeeSummary(
    val id: String,
    val name: String,
    val role: String,
    val permissions: Set<String>,
    val active: Boolean,
    val pinConfigured: Boolean
)
