/*
 * Stand-in for the barcode scanner service (package com.mellerix.barcodemanagerservice) and for the
 * scanner it drives: a program and a device on the handheld that can't be had here. It runs in the
 * Robolectric test process, where install() puts its package and its binder on the device, and
 * present() puts a code in front of its scanner. Result codes are the ones that
 * BarcodeException.getErrorCode reads; -1 is success.
 */
package com.mellerix.barcodemanagerservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeManagerService extends IBarcodeScanner.Stub {
    public static final String PACKAGE_NAME = "com.mellerix.barcodemanagerservice";
    /** The StartupSettings version this service demands. */
    public static final String STARTUP_SETTINGS_VERSION = "1.1.0";

    static final int SUCCESS = -1;
    static final int INVALID_STATE = 1;
    static final int ALREADY_CLOSED = 7;
    static final int DATA_IO = 9;

    private final int mScannerType;             // 1: 1D, 2: 2D, 3: 2D long range
    private long mLastSessionId = 0;
    private long mHolderId = 0;                 // the session that holds the scanner, 0 for none
    private int mHolderPriority = 0;
    private Map<?, ?> mHolderSettings = new HashMap<>();
    private final Map<Long, IBarcodeDataListener> mDataListeners = new HashMap<>();
    private final Map<Long, IScannerStatusListener> mStatusListeners = new LinkedHashMap<>();
    private final Map<Long, IOCRDataListener> mOcrListeners = new HashMap<>();
    private final Map<Long, IImageReceivedListener> mImageListeners = new HashMap<>();
    private final Map<Object, Object> mGlobalSettings = new HashMap<>();
    private Map<?, ?> mOcrSettings = new HashMap<>();
    private String mOcrProfile;
    private final Map<String, List<String>> mDictionaries = new LinkedHashMap<>();
    private boolean mScanDisabled = false;
    private String mText;                       // the code in front of the scanner and its symbology ids
    private String mSymbologyDenso;
    private String mSymbologyAim;

    public BarcodeManagerService(int scannerType) {
        mScannerType = scannerType;
    }

    /** Installs the service's package with the version code given, and binds this instance for its component. */
    public BarcodeManagerService install(long versionCode) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE_NAME;
        info.setLongVersionCode(versionCode);
        shadowOf(application.getPackageManager()).installPackage(info);
        // Bound for the intent that the SDK binds with, so that both stand-ins can be installed at once.
        ComponentName component = new ComponentName(PACKAGE_NAME, BarcodeManagerService.class.getName());
        Intent intent = new Intent(IBarcodeScanner.class.getName()).setComponent(component);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, this);
        return this;
    }

    /** The device side: puts a code in front of the scanner; the holder's next trigger reads it. */
    public void present(String text, String symbologyDenso, String symbologyAim) {
        mText = text;
        mSymbologyDenso = symbologyDenso;
        mSymbologyAim = symbologyAim;
    }

    @Override
    public long openSession() {
        return ++mLastSessionId;
    }

    @Override
    public int getScannerType() {
        return mScannerType;
    }

    @Override
    public int claim(long id, Map settings) throws RemoteException {
        int priority = (Integer) settings.get("claim.priority");
        if ((mHolderId != 0) && (mHolderId != id) && (priority <= mHolderPriority)) {
            return INVALID_STATE;
        }
        mHolderId = id;
        mHolderPriority = priority;
        mHolderSettings = new HashMap<>(settings);
        notifyStatus(2, id, priority);
        return SUCCESS;
    }

    @Override
    public int close(long id) throws RemoteException {
        if (mHolderId != id) {
            return ALREADY_CLOSED;
        }
        mHolderId = 0;
        notifyStatus(1, id, 0);
        return SUCCESS;
    }

    // Tells every other session's status listener what the session `id` did.
    private void notifyStatus(int status, long id, int supplement) throws RemoteException {
        for (Map.Entry<Long, IScannerStatusListener> entry : new ArrayList<>(mStatusListeners.entrySet())) {
            if (entry.getKey() != id) {
                entry.getValue().onStatusChanged(status, id, supplement);
            }
        }
    }

    @Override
    public int getCharset(String[] charset) {
        if (mHolderId == 0) {
            return INVALID_STATE;
        }
        charset[0] = (String) mHolderSettings.get("decode.charset");
        return SUCCESS;
    }

    @Override
    public String getSupportedStartupSettingsVersion() {
        return STARTUP_SETTINGS_VERSION;
    }

    @Override
    public int setOcrSdkVersion(long id, int version) {
        return SUCCESS;     // this service reads OCR for any SDK version
    }

    @Override
    public int pressSoftwareTrigger(long id, boolean on) throws RemoteException {
        if (mHolderId != id) {
            return INVALID_STATE;
        }
        if (!on || mScanDisabled || (mText == null)) {
            return SUCCESS;
        }
        byte[] raw = mText.getBytes(Charset.forName((String) mHolderSettings.get("decode.charset")));
        // The scanner's picture of the code: one grey pixel for each byte.
        Bitmap image = Bitmap.createBitmap(raw.length, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < raw.length; ++i) {
            image.setPixel(i, 0, Color.rgb(raw[i] & 0xff, raw[i] & 0xff, raw[i] & 0xff));
        }
        IBarcodeDataListener data = mDataListeners.get(id);
        if (data != null) {
            data.onDataReceived(List.of(raw), List.of(mSymbologyDenso), List.of(mSymbologyAim), new int[] {0});
        }
        IOCRDataListener ocr = mOcrListeners.get(id);
        if ((ocr != null) && Boolean.TRUE.equals(mHolderSettings.get("decode.symbologies.ocr.enabled"))) {
            Rect rect = new Rect(0, 0, raw.length, 1);
            String type = mText.matches("[0-9]+") ? "numeric" : "alphanumeric";
            ocr.onOCRDataReceived(rect, List.of(rect), List.of(raw, "", ""), List.of(type, "", ""),
                    List.of(100, 0, 0), image);
        }
        IImageReceivedListener images = mImageListeners.get(id);
        if (images != null) {
            if (images.needDecoded()) {
                images.onBitmapReceived(image);
            }
            if (images.needFinder()) {
                try {
                    SharedMemory frame = SharedMemory.create("finder", raw.length);
                    frame.mapReadWrite().put(raw);
                    images.onImageReceived(frame);
                } catch (ErrnoException e) {
                    return DATA_IO;
                }
            }
            if (images.needOcr()) {
                images.onOcrImageReceived(image);
            }
        }
        return SUCCESS;
    }

    @Override
    public int addDataListener(long id, IBarcodeDataListener listener) {
        mDataListeners.put(id, listener);
        return SUCCESS;
    }

    @Override
    public int removeDataListener(long id, IBarcodeDataListener listener) {
        mDataListeners.remove(id);
        return SUCCESS;
    }

    @Override
    public int addStatusListener(long id, IScannerStatusListener listener) {
        mStatusListeners.put(id, listener);
        return SUCCESS;
    }

    @Override
    public int removeStatusListener(long id, IScannerStatusListener listener) {
        mStatusListeners.remove(id);
        return SUCCESS;
    }

    @Override
    public int addOCRDataListener(long id, IOCRDataListener listener) {
        mOcrListeners.put(id, listener);
        return SUCCESS;
    }

    @Override
    public int removeOCRDataListener(long id, IOCRDataListener listener) {
        mOcrListeners.remove(id);
        return SUCCESS;
    }

    @Override
    public int addImageListener(long id, IImageReceivedListener listener) {
        mImageListeners.put(id, listener);
        return SUCCESS;
    }

    @Override
    public int removeImageListener(long id, IImageReceivedListener listener) {
        mImageListeners.remove(id);
        return SUCCESS;
    }

    @Override
    public int setGlobalSettings(Map settings) {
        mGlobalSettings.putAll(settings);
        return SUCCESS;
    }

    @Override
    public int getGlobalSettings(List settings) {
        settings.add(new HashMap<>(mGlobalSettings));
        return SUCCESS;
    }

    @Override
    public int deleteSQRCEncryptKeys(long id) {
        return (mHolderId == id) ? SUCCESS : INVALID_STATE;
    }

    @Override
    public int setOcrSettings(long id, Map settings) {
        mOcrSettings = new HashMap<>(settings);
        return SUCCESS;
    }

    @Override
    public int selectOCRProfile(long id, String profilePath) {
        mOcrProfile = profilePath;
        return SUCCESS;
    }

    @Override
    public int exportOCRProfile(long id, String exportPath) {
        List<String> lines = new ArrayList<>();
        lines.add("profile=" + mOcrProfile);
        mOcrSettings.forEach((key, value) -> lines.add(key + "=" + value));
        return write(exportPath, lines);
    }

    @Override
    public int exportOCRDictionary(String exportPath) {
        List<String> lines = new ArrayList<>();
        mDictionaries.forEach((type, entries) -> entries.forEach(entry -> lines.add(type + "\t" + entry)));
        return write(exportPath, lines);
    }

    // Adds each line of the input file to the dictionary of the type given, and exports that dictionary.
    @Override
    public int createOCRDictionary(String dictionaryType, Bitmap bitmap, Rect maskRect, String inPath, String exportPath) {
        try {
            mDictionaries.computeIfAbsent(dictionaryType, type -> new ArrayList<>())
                    .addAll(Files.readAllLines(Paths.get(inPath)));
        } catch (IOException e) {
            return DATA_IO;
        }
        return write(exportPath, mDictionaries.get(dictionaryType));
    }

    @Override
    public int allClearOCRDictionary(String dictionaryType) {
        mDictionaries.remove(dictionaryType);
        return SUCCESS;
    }

    @Override
    public int disableScan(boolean disable) {
        mScanDisabled = disable;
        return SUCCESS;
    }

    private static int write(String path, List<String> lines) {
        try {
            Files.write(Paths.get(path), lines);
            return SUCCESS;
        } catch (IOException e) {
            return DATA_IO;
        }
    }
}
