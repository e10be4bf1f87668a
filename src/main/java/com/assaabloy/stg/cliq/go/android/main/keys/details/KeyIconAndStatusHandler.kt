/*
 * Shows a key's icon and an orange progress spinner according to whether a BLE or USB PD that
 * holds the key is updating it. Each public updatePdIndications overload turns a PD address or
 * serial number into a KeyContainerId, looks up that PD in its selection repository, and passes
 * the result to the private updatePdIndications. That method switches between the updating look
 * (setUpdating) and the idle look (setIdle). The field previousPdId is shared across calls and
 * remembers the last PD found holding the key, so that PD alone can later return the icon to idle.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible
import app.cache.notify.MacAddress

class KeyIconAndStatusHandler(private val keyIcon: ImageView, private val updateSpinner: ProgressBar) {

    companion object {
        const val TAG = "KeyIconAndStatusHandler"
    }

    /**
     * Set to true only by setUpdating and to false only by setIdle, so it tells which of the two
     * looks is showing.
     */
    var isKeyUpdating = false
    /**
     * Lets a status from the PD that last held the key reset the icon once the key has left it,
     * while statuses from PDs that never held it change nothing.
     */
    private var previousPdId: KeyContainerId? = null
    private val blePdRepository: UnmodifiableSelectionRepository<MacAddress, BlePd> =
        BlePdRepositoryFactory.getSelectionRepository()
    private val usbPdRepository: UnmodifiableSelectionRepository<String, UsbPd> =
        UsbPdRepositoryFactory.getSelectionRepository()
    /**
     * Lazy, so the context is read from keyIcon on first use rather than at construction.
     */
    private val context: Context by lazy { keyIcon.context }

    private fun setImageColor(icon: ImageView, color: Int) {
        // mutate() stops the color filter from affecting other users of the same drawable
        // resource.
        val drawable: Drawable = icon.drawable.mutate()
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    private fun setKeyIconSize(size: Int) {
        val params: ViewGroup.LayoutParams = keyIcon.layoutParams
        params.width = size
        params.height = size
        // The params are assigned back because setting the layoutParams requests a new layout,
        // which changing the fields alone does not.
        keyIcon.layoutParams = params
    }

    /**
     * The updating look is a smaller key icon (size_8) tinted orange, with the spinner tinted and
     * shown.
     */
    private fun setUpdating() {
        isKeyUpdating = true
        keyIcon.setImageResource(R.drawable.ic_key_only)
        setKeyIconSize(keyIcon.context.resources.getDimensionPixelSize(R.dimen.assa_abloy_size_8))
        setImageColor(keyIcon, ContextCompat.getColor(context, R.color.assa_abloy_orange))
        tintProgressIcon(updateSpinner)
        updateSpinner.visible()
    }

    private fun tintProgressIcon(progressBar: ProgressBar) {
        val context = progressBar.context
        progressBar.indeterminateDrawable.setColorFilter(
          ContextCompat.getColor(context, R.color.assa_abloy_orange), PorterDuff.Mode.SRC_IN)
    }

    private fun updatePdIndications(key: KeyDto, pdId: KeyContainerId,
                                         pd: AbstractKeyContainer?, updating: Boolean) {
        // For example, PD A reports UPDATING while holding the key: the icon switches to updating
        // and previousPdId becomes A's id.
        if (pd != null && pd.hasCliqKey(key.cliqIdentity)) {
            if (updating) setUpdating() else setIdle(key)
            previousPdId = pdId
        } else if (pdId == previousPdId) {
            setIdle(key)
            previousPdId = null
        }
    }

    /**
     * Needs a non-null key; a null key fails at the !! assertion after the spinner is already
     * hidden.
     */
    fun setIdle(key: KeyDto?) {
        isKeyUpdating = false
        updateSpinner.gone()
        setKeyIconSize(keyIcon.context.resources.getDimensionPixelSize(R.dimen.assa_abloy_size_12))
        keyIcon.setImageResource(KeyUtil.getIconResId(key!!))
        setImageColor(keyIcon, ContextCompat.getColor(context, KeyUtil.getIconColorResId(key)))
    }

    /**
     * Only BlePdStatus.UPDATING counts as updating; every other status gives the idle look.
     */
    fun updatePdIndications(macAddress: MacAddress, status: BlePdStatus, key: KeyDto) {
        val pdId = KeyContainerId.forBlePd(macAddress)
        updatePdIndications(
            key, pdId, blePdRepository.getSelected(macAddress), status == BlePdStatus.UPDATING
        )
    }

    /**
     * Same as the BLE overload; only UsbPdStatus.UPDATING counts as updating.
     */
    fun updatePdIndications(serialNumber: String, status: UsbPdStatus, key: KeyDto) {
        val pdId = KeyContainerId.forUsbPd(serialNumber)
        updatePdIndications(
            key, pdId, usbPdRepository.getSelected(serialNumber), status == UsbPdStatus.UPDATING
        )
    }
}
