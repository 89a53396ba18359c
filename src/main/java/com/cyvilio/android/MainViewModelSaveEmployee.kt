/*
 * Validates an employee edit, sends it with an admin PIN through the repository, and replaces the
 * UI's employee list with the one the response returns. Validation runs first, then the JSON
 * payload is built, saveEmployee is awaited, its employees array is parsed, and a single _ui copy
 * writes the list and a message.
 */
package com.cyvilio.android

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MainViewModel.saveEmployeeRecord(name: String, adminPin: String, existing: EmployeeSummary?, role: String, active: Boolean, permissions: Set<String>, pin: String) {
      // Blank or one-letter names are rejected before any repository call.
      if (name.trim().length < 2) {
          throw IllegalArgumentException("Informe o nome do funcionário.")
      }
      // The admin PIN must be 4 to 8 characters, all digits.
      if (adminPin.length !in 4..8 || !adminPin.all(Char::isDigit)) {
          throw IllegalArgumentException("Informe seu PIN administrativo.")
      }
      val payload = JSONObject()
          .put("id", existing?.id.orEmpty())
          .put("name", name.trim())
          .put("role", role)
          .put("active", active)
          .put("permissions", JSONArray(permissions.toList()))
      // A blank pin is omitted rather than sent empty.
      if (pin.isNotBlank()) payload.put("pin", pin)
      val response = repository.saveEmployee(payload, adminPin)
      // If employees is missing, the list becomes empty, clearing the UI's employees.
      val employees = response.optJSONArray("employees")?.let { array ->
          List(array.length()) { index ->
              val item = array.optJSONObject(index)
              val permissionArray = item?.optJSONArray("permissions")
              // Blank permissions are skipped and duplicates collapse in the set.
              val employeePermissions = permissionArray?.let { rawPermissions ->
                  buildSet {
                      repeat(rawPermissions.length()) { permissionIndex ->
                          val permission = rawPermissions.optString(permissionIndex)
                          if (permission.isNotBlank()) add(permission)
                      }
                  }
              }.orEmpty()
              // Entries that aren't objects become null and are filtered out, and missing fields
              // take defaults such as role operator and active true.
              item?.let {
                  EmployeeSummary(it.optString("id"), it.optString("name", "Funcionário"), it.optString("role", "operator"), employeePermissions, it.optBoolean("active", true), it.optBoolean("pinConfigured", false))
              }
          }.filterNotNull()
      }.orEmpty()
      // A blank or missing server message falls back to the fixed confirmation text.
      _ui.value = _ui.value.copy(employees = employees, message = response.optString("message").ifBlank { "Equipe atualizada em tempo real." })
    }
