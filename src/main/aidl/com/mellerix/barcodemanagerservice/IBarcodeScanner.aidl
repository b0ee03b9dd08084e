package com.mellerix.barcodemanagerservice;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.mellerix.barcodemanagerservice.IBarcodeDataListener;
import com.mellerix.barcodemanagerservice.IImageReceivedListener;
import com.mellerix.barcodemanagerservice.IOCRDataListener;
import com.mellerix.barcodemanagerservice.IScannerStatusListener;

// The barcode scanner service. Each int answer is -1 for success, else a result code.
interface IBarcodeScanner {
    long openSession();
    int getScannerType();
    int claim(long id, in Map settings);
    int close(long id);
    int getCharset(out String[] charset);
    String getSupportedStartupSettingsVersion();
    int setOcrSdkVersion(long id, int version);
    int pressSoftwareTrigger(long id, boolean on);
    int addDataListener(long id, IBarcodeDataListener listener);
    int removeDataListener(long id, IBarcodeDataListener listener);
    int addStatusListener(long id, IScannerStatusListener listener);
    int removeStatusListener(long id, IScannerStatusListener listener);
    int addOCRDataListener(long id, IOCRDataListener listener);
    int removeOCRDataListener(long id, IOCRDataListener listener);
    int addImageListener(long id, IImageReceivedListener listener);
    int removeImageListener(long id, IImageReceivedListener listener);
    int setGlobalSettings(in Map settings);
    int getGlobalSettings(out List settings);
    int deleteSQRCEncryptKeys(long id);
    int setOcrSettings(long id, in Map settings);
    int selectOCRProfile(long id, String profilePath);
    int exportOCRProfile(long id, String exportPath);
    int exportOCRDictionary(String exportPath);
    int createOCRDictionary(String dictionaryType, in Bitmap bitmap, in Rect maskRect, String inPath, String exportPath);
    int allClearOCRDictionary(String dictionaryType);
    int disableScan(boolean disable);
}
