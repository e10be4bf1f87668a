/*
 * Read-only snapshot of everything the PD panel shows for one key container, built by
 * PdPanelViewModel and published through LiveData. The resource IDs carry DrawableRes or ColorRes
 * on both the constructor parameter and the field, so lint checks callers and readers alike. A
 * battery icon of 0 with a transparent colour and a null level means no battery is shown.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.cache.notify.Percentage
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId

class PdPanelViewStateData constructor(

    val keyContainerId: KeyContainerId,
    @param:DrawableRes @field:DrawableRes val typeIconResId: Int,
    val statusText: String,
    @param:ColorRes @field:ColorRes val statusTextColorResId: Int,
    val keyName: String,
    val keyMarking: String,
    @param:DrawableRes @field:DrawableRes val batteryIconResId: Int,
    @param:ColorRes @field:ColorRes val batteryColorResId: Int,
    private val batteryLevel: Percentage?,
    val isProgressBarVisible: Boolean

) {

    /**
     * batteryLevel is private, so it is read only through this getter. It is null whenever no
     * known key is shown.
     */
    fun getBatteryLevel(): Percentage? {
        return batteryLevel
    }

    /**
     * String fields are wrapped in single quotes, so an empty name or marking shows up as ''
     * rather than disappearing.
     */
    override fun toString(): String {
        return "PdPanelViewStateData{" +
            "keyContainerId=" + keyContainerId +
            ", typeIconResId=" + typeIconResId +
            ", statusText='" + statusText + '\''.toString() +
            ", statusTextColorResId=" + statusTextColorResId +
            ", keyName='" + keyName + '\''.toString() +
            ", keyMarking='" + keyMarking + '\''.toString() +
            ", batteryIconResId=" + batteryIconResId +
            ", batteryColorResId=" + batteryColorResId +
            ", batteryLevel=" + batteryLevel +
            ", progressBarVisible=" + isProgressBarVisible +
            '}'.toString()
    }
}
