/*
 * Success variant whose equality comes from the base class, comparing class and key list.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

class EditBulkKeyAuthorizationsSucceeded(editedKeys: List<KeyDto>) : EditBulkKeyPositiveResult(editedKeys)
