/*
 * Uses the base's cylinder constructor, so isSuccess is true even for null.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto

class EditCylinderInStockSucceeded(editedCylinder: CylinderDto?) : EditCylinderResult(editedCylinder)
