/*
 * Names the two ways an activation can be authenticated, each carrying its own string form, with a
 * case-insensitive lookup from a string back to the constant.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

enum class AuthenticationMethod private constructor(private val stringRepresentation: String) {
    PHONE("PHONE"),
    EMAIL("EMAIL");

    override fun toString(): String {
        return this.stringRepresentation
    }

    companion object {
        @JvmStatic
        fun fromString(stringRepresentation: String?): AuthenticationMethod? {
            for (authenticationMethod in values()) {
                if (authenticationMethod.stringRepresentation.equals(stringRepresentation, ignoreCase = true)) {
                    return authenticationMethod
                }
            }

            // A null argument, or any string matching neither PHONE nor EMAIL in any letter case,
            // ends up here.
            return null
        }
    }
}
