/*
 * Failure result that passes false to the base, so isSuccess is false and editedCylinder null, and
 * adds a nullable ErrorCode.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class EditCylinderAssignedKeyFailed(val errorCode: ErrorCode?) : EditCylinderResult(false) {
  override fun equals(obj: Any?): Boolean {
    if (this === obj) {
      return true
    }
    if (obj == null || javaClass != obj.javaClass) {
      return false
    }
    val other = obj as EditCylinderAssignedKeyFailed?
    val builder = EqualsBuilder()
    // super.equals re-checks the class and compares the base fields, which match for every
    // instance, so only errorCode decides; two null codes are equal.
    builder.appendSuper(super.equals(obj))
    builder.append(errorCode, other!!.errorCode)
    return builder.isEquals()
  }

  override fun hashCode(): Int {
    val builder = HashCodeBuilder(17, 37)
    builder.appendSuper(super.hashCode())
    builder.append(errorCode)
    return builder.toHashCode()
  }
}
