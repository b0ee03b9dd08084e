/*
 * Holds what is known of one scanner: its type and one-time id, both fixed at construction, and a
 * reference to the service that setBarcodeScanner can replace and destroy clears.
 */
package com.mellerix.bhtsdk.barcode;

import com.mellerix.barcodemanagerservice.IBarcodeScanner;

/**
 * Information on a barcode scanner of the device.
 */
public class BarcodeScannerInfo {

    /**
     * The kinds of barcode scanner.
     */
    public enum BarcodeScannerType {
        TYPE_1D,
        TYPE_2D,
        TYPE_2D_LONG,
        TYPE_UNKNOWN,
    }

    private final BarcodeScannerType mType;     //! スキャナー種別。
    /**
     * Not final, unlike the other two fields, because both setBarcodeScanner and destroy reassign
     * it; after destroy it is null.
     */
    private IBarcodeScanner mBarcodeScanner;    //! バーコードスキャナーService
    private final long mUniqueId;               //! スキャナーのワンタイムID。

    BarcodeScannerInfo(BarcodeScannerType type, IBarcodeScanner barcodeScanner, long uniqueId) {
        mType = type;
        mBarcodeScanner = barcodeScanner;
        mUniqueId = uniqueId;
    }

    //! スキャナー種別を取得する。
    public BarcodeScannerType getType() {
        return mType;
    }

    //! 再接続したServiceを設定する。
    void setBarcodeScanner(IBarcodeScanner barcodeScanner) {
        mBarcodeScanner = barcodeScanner;
    }

    //! Serviceへの参照を破棄する。
    void destroy() {
        mBarcodeScanner = null;
    }
}
