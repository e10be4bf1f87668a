/*
 * An explicit intent that starts ActivationActivity, using the application-wide context when none
 * is given.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.content.Context
import android.content.Intent
import app.platform.AppContext

class ActivationActivityIntent(context: Context = AppContext.getContext()) : Intent(context, ActivationActivity::class.java)
