/*
 * An open class; because equality checks the exact class, a subclass instance never equals this
 * one.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

open class EditKeyTaskAssignmentSucceeded(editedKey: KeyDto?) : EditKeyPositiveResult(editedKey)
