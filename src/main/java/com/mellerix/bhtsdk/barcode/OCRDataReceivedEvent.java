/*
 * Turns the list of maps built for one OCR read into OCRData objects, one per map in list order;
 * each object pulls the two rectangles, three candidates with their types and confidences, and the
 * result image out of its map by key.
 */
package com.mellerix.bhtsdk.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The text of one OCR read, handed to {@link BarcodeScanner.OCRDataListener}.
 */
public class OCRDataReceivedEvent {

    private final List<OCRData> mOcrDataList = new ArrayList<>();  //! 読み取った文字列

    //! 1つの読み取り結果。候補、種別、確信度は第1候補から順に3つずつ。
    public static class OCRData {
        private final Rect mStringRect;
        private final Rect mCharacterRect;
        /**
         * Index 0 is the first candidate; each of the three arrays has three slots, and a key
         * absent from the map leaves its slot null.
         */
        private final String[] mCandidates = new String[3];
        private final Object[] mTypes = new Object[3];
        private final Object[] mConfidences = new Object[3];
        private final Bitmap mResultImage;

        OCRData(Charset charset, Map<String, Object> data) {
            mStringRect = (Rect) data.get("string_rect");
            mCharacterRect = (Rect) data.get("character_rect");
            for (int i = 0; i < 3; ++i) {
                // Keys are numbered from 1, so i = 0 reads character_candidate1 and i = 2 reads
                // character_candidate3.
                Object candidate = data.get("character_candidate" + (i + 1));
                // 候補がバイト列で届いたときはキャラクタセットでデコードする。
                mCandidates[i] = (candidate instanceof byte[]) ? new String((byte[]) candidate, charset) : (String) candidate;
                mTypes[i] = data.get("character_type" + (i + 1));
                mConfidences[i] = data.get("confidence" + (i + 1));
            }
            // Null when the map has no result_image entry.
            mResultImage = (Bitmap) data.get("result_image");
        }

        public Rect getStringRect() {
            return mStringRect;
        }

        public Rect getCharacterRect() {
            return mCharacterRect;
        }

        //! index: 0(第1候補)～2(第3候補)
        public String getCharacterCandidate(int index) {
            // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return mCandidates[index];
        }

        public Object getCharacterType(int index) {
            return mTypes[index];
        }

        public Object getConfidence(int index) {
            return mConfidences[index];
        }

        //! 結果画像。届かなかったときはnull。
        public Bitmap getResultImage() {
            return mResultImage;
        }
    }

    /**
     * @param charset the charset candidates that come as bytes are decoded with.
     * @param dataList one map for each read, as BarcodeScanner builds it from the service's data.
     */
    OCRDataReceivedEvent(Charset charset, List<Map<String, Object>> dataList) {
        for (Map<String, Object> data : dataList) {
            mOcrDataList.add(new OCRData(charset, data));
        }
    }

    //! 読み取り結果のリストを取得する。
    public List<OCRData> getOCRData() {
        return mOcrDataList;
    }
}
