package com.mellerix.bhtsdk.barcode;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;

/**
 * The settings of a barcode scanner.<br>
 * They reach the service with the next {@link BarcodeScanner#claim()}.
 */
public class BarcodeScannerSettings {

    public Decode decode = new Decode();    //! デコード設定

    //! デコード設定。
    public static class Decode {
        public Charset charset = Charset.defaultCharset();     //! 読み取りデータのキャラクタセット
        public Symbologies symbologies = new Symbologies();     //! シンボル設定
    }

    //! シンボル設定。
    public static class Symbologies {
        public OCR ocr = new OCR();     //! OCR設定
    }

    //! OCR読み取り設定。
    public static class OCR {
        public boolean enabled = false;     //! OCR読み取りの有効/無効
        public String profilePath = null;   //! OCRプロファイルのパス
    }

    //! nullでなければそのまま返す。
    public static BarcodeScannerSettings requireNonNull(BarcodeScannerSettings settings) {
        return Objects.requireNonNull(settings, "settings must not be null.");
    }

    /**
     * Checks the settings against the scanner type.
     * @param type the type of the scanner the settings are for.
     * @return these settings.
     * @throws IllegalArgumentException no charset is set, or OCR is enabled on a scanner that is not 2D.
     */
    public BarcodeScannerSettings checkValidity(BarcodeScannerInfo.BarcodeScannerType type) {
        if (decode.charset == null) {
            throw new IllegalArgumentException("decode.charset must not be null.");
        }
        if ((decode.symbologies.ocr != null) && decode.symbologies.ocr.enabled
                && (type != BarcodeScannerInfo.BarcodeScannerType.TYPE_2D)
                && (type != BarcodeScannerInfo.BarcodeScannerType.TYPE_2D_LONG)) {
            throw new IllegalArgumentException("OCR is available on 2D scanners only.");
        }
        return this;
    }

    //! Serviceに渡すMapに各設定をキー(設定のパス)で格納する。
    public void convertToMap(Map<String, Object> map) {
        map.put("decode.charset", decode.charset.name());
        if (decode.symbologies.ocr != null) {
            map.put("decode.symbologies.ocr.enabled", decode.symbologies.ocr.enabled);
            map.put("decode.symbologies.ocr.profilePath", decode.symbologies.ocr.profilePath);
        }
    }
}
