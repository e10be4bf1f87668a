/*
 * Maps a battery percentage to one of five icon drawables, then maps the chosen icon id to a text
 * color, so callers get the icon first and pass its id to the color lookup.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import com.assaabloy.stg.cliq.go.android.R

import app.cache.notify.Percentage

object BatteryUiUtil {

    /**
     * Each threshold is an exclusive lower bound, so a level must be strictly above it to reach
     * that icon.
     */
    private const val BATTERY_1_OF_4_THRESHOLD = 25
    private const val BATTERY_2_OF_4_THRESHOLD = 50
    private const val BATTERY_3_OF_4_THRESHOLD = 75
    private const val BATTERY_4_OF_4_THRESHOLD = 95

    fun getBatteryIconResId(batteryLevel: Percentage): Int {
        val value = batteryLevel.value

        return when {
            // Example: 95 is not above 95 but is above 75, so it gets three of four, while 25
            // falls through to the empty icon.
            value > BATTERY_4_OF_4_THRESHOLD -> {
                R.drawable.ic_battery4of4
            }

            value > BATTERY_3_OF_4_THRESHOLD -> {
                R.drawable.ic_battery3of4
            }

            value > BATTERY_2_OF_4_THRESHOLD -> {
                R.drawable.ic_battery2of4
            }

            value > BATTERY_1_OF_4_THRESHOLD -> {
                R.drawable.ic_battery1of4
            }

            else -> {
                R.drawable.ic_battery0of4
            }
        }
    }

    /**
     * Only the empty-battery icon id maps to red, and any other id, including one not produced by
     * getBatteryIconResId, gets the secondary text color.
     */
    fun getBatteryColorResId(batteryIconResId: Int): Int {
        return when (batteryIconResId) {
            R.drawable.ic_battery0of4 -> {
                R.color.assa_abloy_red
            }

            else -> {
                R.color.text_secondary
            }
        }
    }
}
