package com.cyvilio.android

import org.json.JSONObject

data class CustomerAddress168(
    val zip: String = "",
    val street: String = "",
    val number: String = "",
    val complement: String = "",
    val neighborhood: String = "",
    val city: String = "",
    val state: String = "",
    val reference: String = "",
    val cityCode: String = ""
) {
    /**
     * Blank fields and empty lines are dropped, so a lone street gives one line.
     */
    fun label(): String {
        return listOf(
            listOf(street, number, complement).filter { it.isNotBlank() }.joinToString(", "),
            listOf(neighborhood, city, state).filter { it.isNotBlank() }.joinToString(" · "),
            zip.takeIf { it.isNotBlank() }?.let { "CEP $it" }.orEmpty(),
            reference.takeIf { it.isNotBlank() }?.let { "Referência: $it" }.orEmpty()
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * State must be exactly two uppercase letters. Zip, complement, reference and city code are
     * not required.
     */
    fun deliveryReady(): Boolean {
        return street.isNotBlank() &&
            number.isNotBlank() &&
            neighborhood.isNotBlank() &&
            city.isNotBlank() &&
            state.matches(Regex("[A-Z]{2}"))
    }

    /**
     * Writes into the given object and returns it. The zip keeps digits only, so "01310-100"
     * becomes "01310100".
     */
    fun writeTo(target: JSONObject): JSONObject {
        return target
            .put("address", street)
            .put("number", number)
            .put("complement", complement)
            .put("neighborhood", neighborhood)
            .put("city", city)
            .put("state", state)
            .put("zip_code", zip.filter(Char::isDigit))
            .put("reference", reference)
            .put("city_code", cityCode)
    }

    companion object {
        fun from(row: JSONObject): CustomerAddress168 {
            // When addressDetails exists, only it is read, and keys on the outer row are then
            // ignored.
            val source = row.optJSONObject("addressDetails") ?: row
            // First non-blank value among the given keys, ignoring literal "null"
            fun read(vararg keys: String): String {
                for (key in keys) {
                    val value = source.optString(key)
                    if (value.isNotBlank() && value != "null") return value
                }
                return ""
            }
            // State is uppercased so that "sp" still passes deliveryReady.
            return CustomerAddress168(
                zip = read("zip_code", "zipCode", "cep"),
                street = read("address", "street", "addressStreet"),
                number = read("number", "addressNumber"),
                complement = read("complement"),
                neighborhood = read("neighborhood", "district"),
                city = read("city"),
                state = read("state", "uf").uppercase(),
                reference = read("reference"),
                cityCode = read("city_code", "cityCode", "ibge")
            )
        }
    }
}
