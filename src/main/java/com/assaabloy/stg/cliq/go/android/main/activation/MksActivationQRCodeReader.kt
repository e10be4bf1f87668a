/*
 * Scans a bitmap for QR codes with the Play Services vision barcode detector and reports each
 * decoded value through the callback as an ActivationCodeDto. The detector is built once, limited
 * to the QR format, and reused for every analyze call. When building the DTO or running the
 * callback throws IllegalArgumentException, that value is logged and skipped, and the remaining
 * codes are still handled.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.content.Context
import android.graphics.Bitmap
import androidx.core.util.valueIterator
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import kotlinx.coroutines.coroutineScope

class MksActivationQRCodeReader(context: Context, private val onActivationCodeFound: (ActivationCodeDto) -> Unit) {
    private val qrDetector: BarcodeDetector
    private val logger: Logger = Logger(this, TAG)

    init {
        val builder = BarcodeDetector.Builder(context)
        builder.setBarcodeFormats(Barcode.QR_CODE)
        qrDetector = builder.build()
    }

    /**
     * coroutineScope adds no thread switch, so detection runs on whichever dispatcher calls
     * analyze.
     */
    suspend fun analyze(image: Bitmap) = coroutineScope {
        val builder = Frame.Builder()
        builder.setBitmap(image)
        val frame = builder.build()
        val barcodes = qrDetector.detect(frame)
        if (barcodes.size() != 0) {
            // One frame can fire the callback several times, once per valid barcode, in the order
            // of the returned SparseArray.
            for (barcode in barcodes.valueIterator()) {
                val mksId = barcode.rawValue
                try {
                    onActivationCodeFound(ActivationCodeDto(mksId))
                    // Logged only after the callback returns, so a value rejected with
                    // IllegalArgumentException never reaches this line.
                    logger.debug("MksId detected: $mksId")
                } catch (e: IllegalArgumentException) {
                    logger.debug("Invalid MksId format: [$mksId]. Ignoring...")
                }
            }
        }
        // Makes analyze return Unit instead of the value of the if expression.
        Unit
    }

    companion object {
        /**
         * Cut to 23 characters, the length limit older Android versions put on log tags.
         */
        const val TAG = "MksActivationQRCodeRead"
    }
}
