/*
 * Base of edit outcomes holding a success flag and an optional edited cylinder: the cylinder
 * constructor always sets success, even for null, while the Boolean constructor leaves the
 * cylinder null. Equality requires the exact same class.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto

abstract class EditCylinderResult {
  val isSuccess: Boolean
  val editedCylinder: CylinderDto?

  constructor(editedCylinder: CylinderDto?) {
    isSuccess = true
    this.editedCylinder = editedCylinder
  }

  constructor(isSuccess: Boolean) {
    this.isSuccess = isSuccess
    editedCylinder = null
  }

  override fun equals(obj: Any?): Boolean {
    if (this === obj) {
      return true
    }
    if (obj == null || javaClass != obj.javaClass) {
      return false
    }
    val that = obj as EditCylinderResult?
    return isSuccess == that!!.isSuccess && nullSafeEquals(editedCylinder, that.editedCylinder)
  }

  override fun hashCode(): Int {
    var result = if (isSuccess) 1 else 0
    // Example: true with null cylinder gives 31 * 1 + 0 = 31.
    result = 31 * result + if (editedCylinder != null) editedCylinder.hashCode() else 0
    return result
  }

  companion object {

    private fun nullSafeEquals(a: Any?, b: Any?): Boolean {
      if (null == a) {
        return null == b
      }
      return a == b
    }
  }
}
