/*
 * Success message with one immutable flag, isAssignment, reachable only through the two factories
 * because the constructor is private; equals and hashCode use that flag alone, so all instances
 * with the same flag are interchangeable.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class CylinderAccessLogRequestSucceeded private constructor(val isAssignment: Boolean) {
  companion object {
    @JvmStatic
    fun createWithAssignment(): CylinderAccessLogRequestSucceeded {
      return CylinderAccessLogRequestSucceeded(true)
    }

    @JvmStatic
    fun createWithoutAssignment(): CylinderAccessLogRequestSucceeded {
      return CylinderAccessLogRequestSucceeded(false)
    }
  }

  override fun equals(obj: Any?): Boolean {
    if (this === obj) {
      return true
    }
    if (obj == null || javaClass != obj.javaClass) {
      return false
    }
    val other = obj as CylinderAccessLogRequestSucceeded?
    val builder = EqualsBuilder()
    builder.append(isAssignment, other!!.isAssignment)
    return builder.isEquals()
  }

  override fun hashCode(): Int {
    // HashCodeBuilder requires both seeds to be odd.
    val builder = HashCodeBuilder(17, 37)
    builder.append(isAssignment)
    return builder.toHashCode()
  }
}
