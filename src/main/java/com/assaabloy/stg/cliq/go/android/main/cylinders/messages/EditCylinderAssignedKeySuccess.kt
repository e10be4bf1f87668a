package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

/**
 * Uses the Boolean constructor, so isSuccess is true but editedCylinder is always null.
 */
class EditCylinderAssignedKeySuccess : EditCylinderResult(true)
