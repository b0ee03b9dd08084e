package com.mellerix.barcodemanagerservice;

// Receives each read: the raw bytes of every code, its two symbology ids and private data length.
interface IBarcodeDataListener {
    void onDataReceived(in List rawDataList, in List<String> denso, in List<String> aim, in int[] privateDataLength);
}
