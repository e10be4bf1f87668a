package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

/**
 * Base for messages expressing successful or unsuccessful key edit attempts.
 * The value editedKey is null for negative outcome, or when no edited key was given.
 */
abstract class EditKeyResult {
    val isSuccess: Boolean
    val editedKey: KeyDto?

    protected constructor(editedKey: KeyDto?) {
        // Any result built with a key argument counts as success, even when that key is null.
        this.isSuccess = true
        this.editedKey = editedKey
    }

    protected constructor(isSuccess: Boolean) {
        this.isSuccess = isSuccess
        this.editedKey = null
    }

    companion object {

        private fun nullSafeEquals(lhs: Any?, rhs: Any?): Boolean {
            return if (lhs == null) rhs == null else lhs == rhs
        }
    }

    /**
     * Results match only with the same runtime class, isSuccess and editedKey; subclass fields
     * such as errorCode are not compared.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as EditKeyResult

        if (isSuccess != that.isSuccess) return false
        return nullSafeEquals(editedKey, that.editedKey)
    }

    override fun hashCode(): Int {
        // A success without a key hashes to 31, and a failure hashes to 0.
        var result = if (isSuccess) 1 else 0
        result = 31 * result + (editedKey?.hashCode() ?: 0)
        return result
    }
}
