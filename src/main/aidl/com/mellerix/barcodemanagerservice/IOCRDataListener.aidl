package com.mellerix.barcodemanagerservice;

import android.graphics.Bitmap;
import android.graphics.Rect;

// Receives each OCR read: the rects, three candidates, their types and confidences, and the image.
interface IOCRDataListener {
    void onOCRDataReceived(in Rect stringRect, in List characterRect, in List characterCandidate, in List characterType, in List confidence, in Bitmap resultImage);
}
