/*
 * Derives expiry cues for an activation from its last valid date and the current Clock time. A
 * whole-day count drives the warning window, the message text and its color.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import androidx.core.content.ContextCompat

import com.assaabloy.stg.cliq.go.android.R

import app.platform.Clock
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

import java.util.Date
import java.util.concurrent.TimeUnit

object ActivationUtil {
    const val EXPIRATION_WARNING_LIMIT_IN_DAYS = 30

    private fun getDaysUntilExpiration(lastValidDate: Date): Int {
        // The millisecond difference is truncated toward zero, so 36 hours left gives 1, and
        // anything under 24 hours on either side of the date gives 0.
        val days = TimeUnit.DAYS.convert(lastValidDate.time - Clock.currentMillis(), TimeUnit.MILLISECONDS).toInt()
        return days
    }

    @JvmStatic
    fun getExpirationMessageTextColor(lastValidDate: Date): Int = getDaysUntilExpiration(lastValidDate).let {
        when {
            // Only a negative count is red; any other count, even one beyond the warning limit,
            // gives orange.
            it < 0 -> R.color.assa_abloy_red
            else -> R.color.assa_abloy_orange
        }
    }.let {
        ContextCompat.getColor(ContextProvider.getApplicationContext(), it)
    }

    @JvmStatic
    fun isActivationAboutToExpire(lastValidDate: Date): Boolean = getDaysUntilExpiration(lastValidDate).let {
        it >= 0 && it <= EXPIRATION_WARNING_LIMIT_IN_DAYS
    }

    @JvmStatic
    fun isActivationExpired(lastValidDate: Date): Boolean {
        // Compares exact instants, so this can be true while the day count is still 0.
        return Clock.currentDate().after(lastValidDate)
    }

    @JvmStatic
    fun getExpirationMessage(lastValidDate: Date): String {
        val daysUntilExpiration = getDaysUntilExpiration(lastValidDate)
        return when {
            daysUntilExpiration < 0 -> getString(R.string.login_certificate_expired)
            daysUntilExpiration == 0 -> getString(R.string.login_certificate_expires_within_a_day)
            // The count selects the plural form and is also passed as the text argument; beyond
            // the limit the message is empty.
            daysUntilExpiration <= EXPIRATION_WARNING_LIMIT_IN_DAYS -> getQuantityString(R.plurals.login_certificate_expires_in_x_days, daysUntilExpiration, daysUntilExpiration.toString())
            else -> ""
        }
    }

    private fun getQuantityString(id: Int, quantity: Int, vararg arg: Any): String =
        ContextProvider.getQuantityString(id, quantity, *arg)

    private fun getString(id: Int): String =
        ContextProvider.getString(id)
}
