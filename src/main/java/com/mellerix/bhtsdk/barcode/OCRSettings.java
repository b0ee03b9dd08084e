package com.mellerix.bhtsdk.barcode;

import java.util.Map;
import java.util.Objects;

/**
 * The settings for reading text (OCR).
 */
public class OCRSettings {

    /**
     * The OCR dictionaries.
     */
    public enum DICTIONARY_TYPE {
        STANDARD("standard"),
        USER("user");

        private final String mString;   //! Serviceに渡す名前

        DICTIONARY_TYPE(String string) {
            mString = string;
        }

        //! Serviceに渡す名前を取得する。
        public String getString() {
            return mString;
        }
    }

    public DICTIONARY_TYPE dictionaryType = DICTIONARY_TYPE.STANDARD;  //! 読み取りに使う辞書
    public String format = "";                                          //! 読み取る文字列の書式

    //! nullでなければそのまま返す。
    public static OCRSettings requireNonNull(OCRSettings settings) {
        return Objects.requireNonNull(settings, "ocrSettings must not be null.");
    }

    /**
     * Checks that every value is set.
     * @param settings the settings to check.
     * @throws IllegalArgumentException a value is missing.
     */
    public static void checkValidity(OCRSettings settings) {
        if (settings.dictionaryType == null) {
            throw new IllegalArgumentException("dictionaryType must not be null.");
        }
        if (settings.format == null) {
            throw new IllegalArgumentException("format must not be null.");
        }
    }

    //! Serviceに渡すMapに各設定を格納する。
    public void convertToMap(Map<String, Object> map) {
        map.put("ocr.dictionaryType", dictionaryType.getString());
        map.put("ocr.format", format);
    }
}
