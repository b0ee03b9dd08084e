package com.mellerix.barcodemanagerservice;

import android.graphics.Bitmap;
import android.os.SharedMemory;

// Receives finder frames, decoded images and OCR images, as its need*() answers ask.
interface IImageReceivedListener {
    void onImageReceived(in SharedMemory memory);
    boolean needFinder();
    boolean needDecoded();
    boolean needOcr();
    void onBitmapReceived(in Bitmap bmp);
    void onOcrImageReceived(in Bitmap bmp);
}
