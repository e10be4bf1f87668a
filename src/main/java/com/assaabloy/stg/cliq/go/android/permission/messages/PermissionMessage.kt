package com.assaabloy.stg.cliq.go.android.permission.messages

import i.a.a.c.j.b_2
import i.a.a.c.j.d_2
import i.a.a.c.j.f_2

/**
 * Exactly one of isGranted, isDenied and isCancelled is true, since result holds a single value.
 */
abstract class PermissionMessage(val requestCode: Int, private val result: Result) {
    enum class Result {
        GRANTED, DENIED, CANCELLED
    }

    val isGranted: Boolean
        get() = result == Result.GRANTED

    val isDenied: Boolean
        get() = result == Result.DENIED

    val isCancelled: Boolean
        get() = result == Result.CANCELLED

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // An exact class match, not instanceof, keeps subclasses from equalling each other.
        if (obj == null || javaClass != obj.javaClass) {
            return false
        }

        val that = obj as PermissionMessage
        return b_2()
            .e(requestCode, that.requestCode)
            .g(result, that.result)
            .w()
    }

    override fun hashCode(): Int {
        return d_2(17, 37)
            .e(requestCode)
            .g(result)
            .u()
    }

    override fun toString(): String {
        return f_2(this)
            .a("requestCode", requestCode)
            .c("result", result)
            .toString()
    }
}
