package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

/**
 * Positive edit bulk key result.
 */
abstract class EditBulkKeyPositiveResult protected constructor(editedKeys: List<KeyDto>) : EditBulkKeyResult(editedKeys)
