package com.mellerix.barcodemanagerservice;

// Receives the scanner's status (1: closed, 2: claimed), the other session's id and a supplement.
interface IScannerStatusListener {
    void onStatusChanged(int status, long partnerId, int supplement);
}
