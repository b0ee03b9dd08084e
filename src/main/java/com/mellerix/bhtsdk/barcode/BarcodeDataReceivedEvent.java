package com.mellerix.bhtsdk.barcode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The barcodes of one read, handed to {@link BarcodeScanner.BarcodeDataListener}.
 */
public class BarcodeDataReceivedEvent {

    private final List<BarcodeData> mBarcodeDataList = new ArrayList<>();  //! 読み取ったバーコード

    //! 1つのバーコードのデータ。
    public static class BarcodeData {
        private final String mData;
        private final String mSymbologyDenso;
        private final String mSymbologyAim;
        private final int mPrivateDataLength;

        BarcodeData(String data, String symbologyDenso, String symbologyAim, int privateDataLength) {
            mData = data;
            mSymbologyDenso = symbologyDenso;
            mSymbologyAim = symbologyAim;
            mPrivateDataLength = privateDataLength;
        }

        //! 読み取りデータ（キャラクタセットでデコード済み）
        public String getData() {
            return mData;
        }

        public String getSymbologyDenso() {
            return mSymbologyDenso;
        }

        public String getSymbologyAim() {
            return mSymbologyAim;
        }

        public int getPrivateDataLength() {
            return mPrivateDataLength;
        }
    }

    /**
     * @param charset the charset the raw data is decoded with.
     * @param dataList one map for each barcode, as BarcodeScanner builds it from the service's data.
     */
    BarcodeDataReceivedEvent(Charset charset, List<Map<String, Object>> dataList) {
        for (Map<String, Object> data : dataList) {
            mBarcodeDataList.add(new BarcodeData(new String((byte[]) data.get("raw_data"), charset),
                    (String) data.get("symbology_denso"), (String) data.get("symbology_aim"),
                    (Integer) data.get("private_data_length")));
        }
    }

    //! 読み取ったバーコードのリストを取得する。
    public List<BarcodeData> getBarcodeData() {
        return mBarcodeDataList;
    }
}
