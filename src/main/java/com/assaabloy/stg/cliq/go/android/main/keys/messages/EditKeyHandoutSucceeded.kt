/*
 * Passes the key, possibly null, to the constructor that sets isSuccess true.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

class EditKeyHandoutSucceeded(editedKey: KeyDto?) : EditKeyPositiveResult(editedKey)
