/*
 * Failure result whose base is built with isSuccess false and no edited cylinder, plus a required
 * ErrorCode; equality needs both the base fields and the code to match.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class EditCylinderInStockFailed(val errorCode: ErrorCode) : EditCylinderResult(false) {
  override fun equals(obj: Any?): Boolean {
    if (this === obj) {
      return true
    }
    if (obj == null || javaClass != obj.javaClass) {
      return false
    }
    val other = obj as EditCylinderInStockFailed?
    val builder = EqualsBuilder()
    builder.appendSuper(super.equals(obj))
    builder.append(errorCode, other!!.errorCode)
    return builder.isEquals()
  }

  override fun hashCode(): Int {
    val builder = HashCodeBuilder(17, 37)
    // Folding in the base hash first keeps hashCode consistent with equals, which also chains the
    // base comparison.
    builder.appendSuper(super.hashCode())
    builder.append(errorCode)
    return builder.toHashCode()
  }
}
