/*
 * Stand-in for a device part (test only): the native barcode detector that Google Play services'
 * barcode module provides on a phone (see the module descriptor beside the dynamite descriptors).
 * The vision library (play-services-vision 19.0.0) asks the module for this class and talks to it
 * through its detector-creator and detector interfaces (com.google.android.gms.internal.vision.zzi and
 * zzg in that version). The detector decodes QR codes with ZXing (com.google.zxing:core); other
 * formats are not read. One barcode per frame at most.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.vision.zzf;
import com.google.android.gms.internal.vision.zzg;
import com.google.android.gms.internal.vision.zzi;
import com.google.android.gms.internal.vision.zzp;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

public class ChimeraNativeBarcodeDetectorCreator extends Binder implements zzi {

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return this;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Creates a detector for the formats the app asked for (Barcode.ALL_FORMATS when 0). */
    @Override
    public zzg zza(IObjectWrapper context, zzf options) {
        final boolean qr = options == null || options.zzbm == 0 || (options.zzbm & Barcode.QR_CODE) != 0;
        return new Detector(qr);
    }

    private static final class Detector extends Binder implements zzg {

        private final boolean readsQr;

        Detector(boolean readsQr) {
            this.readsQr = readsQr;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A frame given as grayscale bytes (width x height from the frame's metadata). */
        @Override
        public Barcode[] zza(IObjectWrapper grayscale, zzp metadata) {
            final ByteBuffer buffer = ObjectWrapper.unwrap(grayscale);
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            return decode(new PlanarYUVLuminanceSource(bytes, metadata.width, metadata.height,
                    0, 0, metadata.width, metadata.height, false));
        }

        /** A frame given as a bitmap. */
        @Override
        public Barcode[] zzb(IObjectWrapper bitmap, zzp metadata) {
            final Bitmap image = ObjectWrapper.unwrap(bitmap);
            final int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            return decode(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels));
        }

        /** Releases the detector: it holds nothing. */
        @Override
        public void zzm() {
        }

        private Barcode[] decode(LuminanceSource source) {
            if (!readsQr) {
                return new Barcode[0];
            }
            final Result result;
            try {
                result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return new Barcode[0];
            }
            final Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.valueFormat = Barcode.TEXT;
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            return new Barcode[] {barcode};
        }
    }
}
