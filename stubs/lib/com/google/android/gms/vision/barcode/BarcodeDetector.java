// Stand-in for Google Play services' com.google.android.gms.vision.barcode.BarcodeDetector: decodes
// the QR code in a frame's luminance plane with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;
    private final QRCodeReader reader = new QRCodeReader();

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> items = new SparseArray<>();
        // 0 stands for all formats; QR codes are the only format this stand-in reads
        if (formats != 0 && (formats & Barcode.QR_CODE) == 0) {
            return items;
        }
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] yuv = new byte[buffer.remaining()];
        buffer.get(yuv);
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            // At most one code per frame, always under key 0, whereas the Play services detector
            // can return several barcodes from one frame.
            items.append(0, new Barcode(result.getText()));
        } catch (ReaderException e) {
            // no readable QR code in this frame
        } finally {
            reader.reset();
        }
        return items;
    }

    public static class Builder {
        private int formats;

        /**
         * The context is ignored here, while Play services uses it to load the native barcode
         * detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
