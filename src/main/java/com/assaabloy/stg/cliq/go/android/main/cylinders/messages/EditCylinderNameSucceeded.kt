/*
 * Base cylinder constructor stores the edit and forces isSuccess true.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto

class EditCylinderNameSucceeded(editedCylinder: CylinderDto?) : EditCylinderResult(editedCylinder)
