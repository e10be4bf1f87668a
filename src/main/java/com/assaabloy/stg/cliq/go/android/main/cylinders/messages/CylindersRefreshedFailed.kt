/*
 * Refresh failure message keyed on its ErrorCode: equals and hashCode compare only that code
 * through commons-lang builders, giving value equality like a data class.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class CylindersRefreshedFailed(val errorCode: ErrorCode) {
  override fun equals(obj: Any?): Boolean {
    if (this === obj) {
      return true
    }
    if (obj == null || javaClass != obj.javaClass) {
      return false
    }
    val other = obj as CylindersRefreshedFailed?
    val builder = EqualsBuilder()
    // The !! cannot fail: null was rejected by the class check above.
    builder.append(errorCode, other!!.errorCode)
    return builder.isEquals()
  }

  override fun hashCode(): Int {
    val builder = HashCodeBuilder(17, 37)
    builder.append(errorCode)
    return builder.toHashCode()
  }
}
