package com.mellerix.bhtsdk.barcode;

/**
 * A change of the scanner's status, handed to {@link BarcodeScanner.ScannerStatusListener}.
 */
public class ScannerStatusChangedEvent {

    /**
     * The scanner's status.
     */
    public enum ScannerStatus {
        CLOSED,
        CLAIMED,
        UNKNOWN,
    }

    private final ScannerStatus mStatus;    //! 変化後のステータス
    private final long mPartnerId;          //! 変化させた相手のID
    private final int mSupplement;          //! 補足情報

    ScannerStatusChangedEvent(ScannerStatus status, long partnerId, int supplement) {
        mStatus = status;
        mPartnerId = partnerId;
        mSupplement = supplement;
    }

    public ScannerStatus getStatus() {
        return mStatus;
    }

    public long getPartnerId() {
        return mPartnerId;
    }

    public int getSupplement() {
        return mSupplement;
    }
}
