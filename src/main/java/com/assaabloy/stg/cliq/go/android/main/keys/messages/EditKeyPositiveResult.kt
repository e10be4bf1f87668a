/*
 * Routes to the KeyDto constructor, so every subclass reports isSuccess true.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

abstract class EditKeyPositiveResult protected constructor(editedKey: KeyDto?) : EditKeyResult(editedKey)
