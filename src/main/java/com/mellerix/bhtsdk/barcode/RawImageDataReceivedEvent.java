package com.mellerix.bhtsdk.barcode;

import android.graphics.Bitmap;

/**
 * The raw image of an OCR read, handed to {@link BarcodeScanner.RawImageDataListener}.
 */
public class RawImageDataReceivedEvent {

    private final Bitmap mImage;    //! OCR用の画像

    RawImageDataReceivedEvent(Bitmap image) {
        mImage = image;
    }

    public Bitmap getImage() {
        return mImage;
    }
}
