package com.mellerix.bhtsdk.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.TransactionTooLargeException;
import android.system.OsConstants;
import android.util.Log;

import com.mellerix.barcodemanagerservice.IBarcodeDataListener;
import com.mellerix.barcodemanagerservice.IBarcodeScanner;
import com.mellerix.barcodemanagerservice.IImageReceivedListener;
import com.mellerix.barcodemanagerservice.IOCRDataListener;
import com.mellerix.barcodemanagerservice.IScannerStatusListener;
import com.mellerix.bhtsdk.barcode.BarcodeException.ErrorCode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Obtains and grasps barcode scanners of the device.<br>
 * And methods for getting, configuring, and accessing events are provided.
 */
public class BarcodeScanner {

    /**
     * This is null until the binder is set and again after destroy(). Every service call checks it
     * while holding mLock.
     */
    private IBarcodeScanner         mBarcodeScanner = null;     //! バーコードスキャナーService

    private BarcodeScannerInfo      mInfo;      //! スキャナー情報。
    /**
     * The session id from the service. It is set on the first bind only and is passed with every
     * session-scoped call.
     */
    private long                    mUniqueId;  //! スキャナーのワンタイムID。

    private BarcodeScannerSettings  mSettings           = new BarcodeScannerSettings();    //! このバーコードスキャナーの設定を保持する。
    private OCRSettings  mOcrSettings                   = new OCRSettings();               //! このバーコードスキャナーのOCR設定を保持する。
    /**
     * This map is sent to the service at claim(). It holds the settings plus the "claim.priority"
     * and "operation.mode" entries.
     */
    private Map<String, Object>     mSettingsMap        = new HashMap<>();          //! Serviceに渡す用
    private Map<String, Object>     mOcrSettingsMap      = new HashMap<>();          //! Serviceに渡す用(OCR)

    private List<BarcodeDataListener> mListDataListener = new ArrayList<>();        //! アプリ側データ通知リスナが1つもないときはこのリストがemptyになる。Serviceのリスナが存在しないときはnull
    private List<OCRDataListener> mListOcrDataListener  = new ArrayList<>();        //! アプリ側データ通知リスナが1つもないときはこのリストがemptyになる。Serviceのリスナが存在しないときはnull
    private List<RawImageDataListener> mListRawImageDataListener  = new ArrayList<>();        //! Raw画像データ通知リスナが1つもないときはこのリストがemptyになる。OCR用の画像データ通知リスナが存在しないときはnull
    private List<ScannerStatusListener> mListStatusListener = new ArrayList<>();    //! アプリ側データ通知リスナが1つもないときはこのリストがemptyになる。Serviceのリスナが存在しないときはnull
    private List<ImageDataListener> mListImageListener = new ArrayList<>();    //! アプリ側イメージ通知リスナが1つもないときはこのリストがemptyになる。Serviceのリスナが存在しないときはnull


    /**
     * It changes only after a successful claim or charset query. Received barcode data is decoded
     * with it.
     */
    private Charset mCharset = Charset.defaultCharset();                    //! このスキャナーのキャラクタセット

    /**
     * This lock guards the service reference, the listener lists and the claim state. Service
     * callbacks take it too.
     */
    private final Object            mLock = new Object();                   //! 排他制御用。


    /**
     * When true, setBinder() re-claims after a rebind.
     */
    private boolean         mClaimed = false;                               //! このScannerインスタンスでclaim()を呼んでいればtrue。
    private OperationMode   mMode = null;                                   //! claim時に指定されたモード

    private static final String TAG = "BarcodeScanner";

    private static final int UNKNOWN_FW_VERSION	= 0;
    private static final int FW_VERSION_TOO_OLD	= -1;
    private static final int FW_VERSION_SUPPORTED	= 1;

    /**
     * The minimum service version code for OCR. Below it, OCR use fails and the SDK version is not
     * sent.
     */
    private static final long OCR_SUPPORT_SERVICE_VERSION_CODE = 1000034;

    /**
     * スキャナーにトリガー信号を送る。<br>
     * 自動スキャンモードが有効でも送信可能となる。<br>
     * スキャナーが利用可能である必要がある。
     * @param on true: パルス/反復パルス/手動ON、replaces既存の点灯タイミング。<br>
     * false: 手動OFF、replaces既存の点灯タイミング。
     * @throws BarcodeException
     * <li> INVALID_STATE: 自動スキャンモードが無効、スキャナーがSQRCモードの可能性があります。</li>
     * <li> SERVICE_HAS_STOPPED: サービスが開始していません。再度、ログインしてください。</li>
     */
    public void pressSoftwareTrigger(boolean on) throws BarcodeException{

        synchronized (mLock) {

            if (mBarcodeScanner != null) {

                try {
                    // As elsewhere, -1 means success. With no service the call returns silently,
                    // and nothing tells the caller the trigger was not sent.
                    int ret = mBarcodeScanner.pressSoftwareTrigger(mUniqueId, on);

                    if (ret != -1) {

                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);

                        // SQRCモード、FW更新モード以外のエラーは規定メッセージで発行する。
                        if ((retCode == ErrorCode.SCANNER_IN_SQRC_SETTING_MODE) ||
                                (retCode == ErrorCode.SCANNER_IN_FW_UPDATE_MODE)) {
                            // Only the SQRC-setting and FW-update codes get a message naming the
                            // operation. All other codes use the default message for their code.
                            String msg = BarcodeException.makeModeErrorMessage(retCode,"pressSoftwareTrigger");

                            throw new BarcodeException(msg, retCode);
                        }
                        else {
                            throw new BarcodeException(retCode);
                        }
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。
        }
    } // pressSoftwareTrigger()

    /**
     * Obtains scanners outside exclusive control.<br>
     * Freeze SDK operation until the scanner is opened.<br>
     * If freezing is not prefer, obtain with #{@link #claim(int)} and obtain with priority 1.<br>
     * 占有するとき＝Claim時は、スキャナーが設定モード、ファームウェア更新モード、
     * キーボードモード、テストメニューモードのいずれかの場合は、
     * claimに失敗する（これらのモードで占有することはできない）。
     *
     * @exception BarcodeException
     * <li> INVALID_STATE: The scanner is currently occupied by another application.</li>
     * <li> INVALID_STATE: The automatic scan mode is valid.</li>
     * <li> SQRC_SETTING_MODE: The scanner is in SQRC mode.</li>
     * <li> FW_UPDATE_MODE: The scanner is in firmware update mode.</li>
     * <li> PARAMETER_ERROR: SQRC reading is not allowed on the keyboard wedge.</li>
     * <li> SCANNER_NOT_EXIST: Scanner does not exist.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void claim() throws BarcodeException{

        // 優先度0で占有。
        claim(0);
    }

    //! バーコードスキャナーを優先度を指定して占有する。

    /**
     * The priority can be specified to occupy the scanner and block scanning.<br>
     * Priority 0 is normal priority. Priority 1 or higher has higher priority and seizes the scanner.<br>
     * At that time, the automatic scan mode will be automatically invalidated.<br>
     * Only system apps can obtain priority 1 or greater; otherwise priority 0 is used.<br>
     * 優先度を指定してスキャナーを占有することができ, スキャンをブロックできる。<br>
     * 優先度0が通常の優先度である。優先度1以上は高い優先度をもち、スキャナーを占有する。<br>
     * その際、自動スキャンモードは自動的に無効になる。<br>
     * 1以上の優先度はシステムアプリだけが取得可能。それ以外は優先度0となる。<br>
     * <br>
     * 占有するとき＝Claim時は、スキャナーが設定モード、ファームウェア更新モード、
     * キーボードモード、テストメニューモードのいずれかの場合は、
     * claimに失敗する（これらのモードで占有することはできない）。
     *
     * @param priority priority to be set.
     * @exception BarcodeException
     * <li> INVALID_STATE: The scanner is currently occupied by another application.</li>
     * <li> INVALID_STATE: The automatic scan mode is valid.</li>
     * <li> SQRC_SETTING_MODE: The scanner is in SQRC mode.</li>
     * <li> FW_UPDATE_MODE: The scanner is in firmware update mode.</li>
     * <li> PARAMETER_ERROR: SQRC reading is not allowed on the keyboard wedge.</li>
     * <li> SCANNER_NOT_EXIST: Scanner does not exist.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void claim(int priority) throws BarcodeException{
        claim(priority, OperationMode.NORMAL_OPERATION);
    }

    /**
     * Obtain in the specified operation mode.<br>
     * Modes other than the normal operation mode are only available to system apps.<br>
     * 占有するとき＝Claim時は、スキャナーが設定モード、ファームウェア更新モード、
     * キーボードモード、テストメニューモードのいずれかの場合は、
     * claimに失敗する（これらのモードで占有することはできない）。
     *
     * @param mode operation mode to be set.
     * @exception BarcodeException
     * <li> INVALID_STATE: The scanner is currently occupied by another application.</li>
     * <li> INVALID_STATE: The automatic scan mode is valid.</li>
     * <li> SQRC_SETTING_MODE: The scanner is in SQRC mode.</li>
     * <li> FW_UPDATE_MODE: The scanner is in firmware update mode.</li>
     * <li> PARAMETER_ERROR: SQRC reading is not allowed on the keyboard wedge.</li>
     * <li> SCANNER_NOT_EXIST: Scanner does not exist.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void claim(OperationMode mode) throws BarcodeException{
        claim(0, mode);
    }

    // 優先度と動作モードを指定してスキャナーを占有する。
    private void claim(int priority, OperationMode mode) throws BarcodeException {

        // 優先度指定があるときはシステムアプリ権限確認を行う。
        if ((priority != 0) && !Utils.isSystemApp()) {
            priority = 0;
        }

        // A priority other than 0 from a non-system app is silently lowered to 0 rather than
        // rejected. The map entry is written outside the lock.
        mSettingsMap.put("claim.priority", priority);
        // The flag is cleared before the attempt, so any failed claim leaves the instance
        // unclaimed, and a later rebind will not try to re-claim.
        mClaimed = false;

        // The mode is stored as requested, before the system-app downgrade below, so a re-claim on
        // rebind repeats the same check.
        mMode = mode;

        // システムアプリ権限がなければ通常動作モードのみ
        if ((mode != OperationMode.NORMAL_OPERATION) && !Utils.isSystemApp()) {
            mode = OperationMode.NORMAL_OPERATION;
        }

        // Serviceに渡す動作モード値（0:通常, 1:SQRC設定, 2:FW更新, 3:KBIF, 4:テストメニュー）
        int iMode = 0;

        // Wire values sent as "operation.mode": NORMAL_OPERATION is 0, SQRC_SETTING is 1,
        // FW_UPDATE is 2, KBIF is 3, TEST_MENU is 4.
        switch (mode) {
            case SQRC_SETTING:
                iMode = 1;
                break;

            case FW_UPDATE:
                iMode = 2;
                break;

            case KBIF:
                iMode = 3;
                break;

            case TEST_MENU:
                iMode = 4;
                break;

            default:
                break;
        }

        mSettingsMap.put("operation.mode", iMode);

        synchronized (mLock) {

            // 通常モード、テストメニューモード、KBIFモード時に
            // OCR の設定が enabled = true の場合にOCR機能の有効性チェックする
            if(((iMode == 0)
                || (iMode == 4)
                || (iMode == 3))
                    && (mSettings.decode.symbologies.ocr != null)
                    && (mSettings.decode.symbologies.ocr.enabled)) {
                if (!isOcrAvailable()) {
                    throw new BarcodeException(ErrorCode.OCR_NOT_AVAILABLE);
                }
            }

            if (mBarcodeScanner != null) {
                try {
                    // OcrSdkバージョンをサービスに通知する
                    if(BarcodeManager.getServiceVersionCode() >= OCR_SUPPORT_SERVICE_VERSION_CODE) {
                        mBarcodeScanner.setOcrSdkVersion(mUniqueId, 1020007);
                    }

                    // The service returns -1 for success, as every call in this class does. The
                    // charset is taken from the settings only after a successful claim, so a
                    // failed claim leaves mCharset unchanged.
                    int ret = mBarcodeScanner.claim(mUniqueId, mSettingsMap);

                    if (ret == -1) {
                        mClaimed = true;
                        mCharset = mSettings.decode.charset;
                    }
                    else {

                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);

                        // SQRCモード、FW更新モード以外のエラーは規定メッセージで発行する。
                        if ((retCode == ErrorCode.SCANNER_IN_SQRC_SETTING_MODE) ||
                                (retCode == ErrorCode.SCANNER_IN_FW_UPDATE_MODE)) {
                            String msg = BarcodeException.makeModeErrorMessage(retCode, "claim");

                            throw new BarcodeException(msg, retCode);
                        }
                        else if (retCode == ErrorCode.SERVICE_NOT_INSTALLED) {
                            // Raw codes 10 and 11 map to the same ErrorCode as other codes, and
                            // only they get the specific messages. Code 13 is reported as
                            // IllegalArgumentException, not as BarcodeException, so callers
                            // catching only BarcodeException miss it.
                            if (ret == 10) {
                                throw new BarcodeException("The StartupSettings must be installed.", ErrorCode.SERVICE_NOT_INSTALLED);
                            }
                            throw new BarcodeException(retCode);
                        }
                        else if (retCode == ErrorCode.SERVICE_VERSION_TOO_OLD) {
                            if (ret == 11) {
                                // This is a second service call on the failure path. A
                                // RemoteException here becomes SERVICE_HAS_STOPPED through the
                                // outer catch.
                                String required = mBarcodeScanner.getSupportedStartupSettingsVersion();
                                throw new BarcodeException("The StartupSettings is too old."
                                        + " " + required + " or newer is required.", ErrorCode.SERVICE_VERSION_TOO_OLD);
                            }
                            throw new BarcodeException(retCode);
                        }
                        else if (ret == 13) {
                            throw new IllegalArgumentException("SQRC reading is not allowed on the keyboard wedge.");
                        }
                        else {
                            throw new BarcodeException(retCode);
                        }
                    }

                    try {
                        // The charset comes back in a one-element out array. Any failure,
                        // including an unknown charset name from Charset.forName, keeps the
                        // charset from the settings, and the claim still counts as successful.
                        String[] charset = new String[1];
                        if (mBarcodeScanner.getCharset(charset)==-1){
                            mSettings.decode.charset = Charset.forName(charset[0]);
                            mCharset = mSettings.decode.charset;
                        }
                    } catch (RuntimeException | RemoteException e) {
                        // 取得できない場合は現在のキャラクタセットを維持する
                    }

                } catch (RemoteException re) {
                    throw new BarcodeException(re, ErrorCode.SERVICE_HAS_STOPPED);

                } // Service例外

            } // Service != null
        }
    }

    //! スキャナーを解放する。
    public void close() throws BarcodeException {

        // The flag is cleared before the service call, so even if close() then throws, a rebind
        // will not re-claim.
        mClaimed = false;
        mMode = null;

        synchronized (mLock) {

            if (mBarcodeScanner != null) {
                try {
                    int ret = mBarcodeScanner.close(mUniqueId);
                    if (ret != -1) {
                        throw new BarcodeException(BarcodeException.getErrorCode(ret));
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    /**
     * Data listener is added.<br>
     * After this method is executed, be sure to call {@link #removeDataListener(BarcodeDataListener)} when destroying processing in<br>
     * {@link android.app.Activity#onDestroy()} and {@link android.app.Application#onTerminate()}.<br>
     * @param listener listener for barcode data to be set.
     * @exception BarcodeException
     * <li> SCANNER_IN_USE: Do not allow multiple instances of scanners for the priority resource.</li>
     * <li> SCANNER_BUSY: The specified priority level is busy.</li>
     * <li> SCANNER_NO_PRIORITY: The specified priority level is low.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     * <br>
     */
    public void addDataListener(BarcodeDataListener listener) throws BarcodeException {

        Objects.requireNonNull(listener, "listener must not be null.");

        synchronized (mLock) {

            if (mListDataListener != null) {

                try {

                    // The service listener is registered only when the local list goes from empty
                    // to non-empty, and before the local add. If that registration fails, the list
                    // is left unchanged. Duplicates are allowed, so adding the same listener twice
                    // delivers each event to it twice.
                    if ((mListDataListener.size() == 0) &&

                        (mBarcodeScanner != null) && (mServiceDataListener != null)) {

                        int ret = mBarcodeScanner.addDataListener(mUniqueId, mServiceDataListener);
                        if (ret != -1) {
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }

                    mListDataListener.add(listener);
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }

        }// synchronized (mLock) {
    } // addDataListener()

    /**
     * Data listener is removed.<br>
     * @param listener barcode data listener to be deleted.<br>
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: The priority resource for listener is incorrect.</li>
     * <li> ALREADY_CLOSED: This scanner has been closed.</li>
     * <li> INVALID_STATE: This scanner has not been claimed.</li>
     * <li> SCANNER_IN_USE: The specified listener may not exist or may have already been deleted.</li>
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void removeDataListener(BarcodeDataListener listener) throws BarcodeException{

        Objects.requireNonNull(listener, "listener must not be null.");

        synchronized (mLock) {

            if (mListDataListener != null) {

                // The local removal happens first and stays in effect even if unregistering from
                // the service then fails. Removing a listener that is not in the list still
                // unregisters from the service if the list is empty.
                mListDataListener.remove(listener);

                try {
                    // もし空になったら Serviceから脱着
                    if ((mListDataListener.size() == 0) &&
                            (mBarcodeScanner != null) && (mServiceDataListener != null)) {
                        int ret = mBarcodeScanner.removeDataListener(mUniqueId, mServiceDataListener);
                        if (ret != -1) {
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }

        } // synchronized (mLock) {
    } // removeDataListener()


    // バーコードデータ受信のリスナ。
    /**
     * Notify the app of barcode data read by the scanner.<br>
     * @see BarcodeScanner#addDataListener(BarcodeDataListener)
     * @see BarcodeScanner#close()
     * @see BarcodeScanner#removeDataListener(BarcodeDataListener)
     */
    public interface BarcodeDataListener {
        //! バーコードデータ受信イベント
        void onBarcodeDataReceived(BarcodeDataReceivedEvent event);

    } // interface BarcodeDataListener

    // スキャナーステータス変化のリスナ。
    public interface ScannerStatusListener {
        //! スキャナーステータス変化イベント
        void onScannerStatusChanged(ScannerStatusChangedEvent event);

    } // interface ScannerStatusListener

    public interface ImageDataListener {
        //! バーコード画像データ更新イベント
        void onImageReceived(SharedMemory memory);

        //! バーコードbitmapデータ更新イベント
        void onBitmapReceived(Bitmap bitmap);

        //! バーコードデコードフラグ
        boolean isDecoded();

        //! ocrデコードフラグ
        boolean isOcr();
    }

    public interface RawImageDataListener {
       //! バーコードRawデータ受信イベント
        void onRawImageDataReceived(RawImageDataReceivedEvent event);

    }// interface RawImageDataListener

    public interface OCRDataListener {
        //! バーコードOCRデータ受信イベント
        void onOCRDataReceived(OCRDataReceivedEvent event);

    }// interface OCRDataListener


    public long getUniqueId() {
        return mUniqueId;
    }

    public BarcodeScannerInfo getInfo(){
        return mInfo;
    }

    //! 現在のスキャナー設定を取得する。
    public BarcodeScannerSettings getSettings() {
        return mSettings;
    }

    //! スキャナー設定を変更する。
    public void setSettings(BarcodeScannerSettings settings) {

        // 設定をチェック
        mSettings = BarcodeScannerSettings.requireNonNull(settings).checkValidity(mInfo.getType());

        // The map is only stored here. The new settings reach the service with the next claim(),
        // which sends mSettingsMap. Validation depends on the scanner type from mInfo.
        mSettings.convertToMap(mSettingsMap);
    }

    //! このインスタンスを破棄する。
    public void destroy() throws BarcodeException{

        synchronized (mLock) {

            if (mInfo != null) {
                mInfo.destroy();
                mInfo = null;
            }

            if (mBarcodeScanner != null) {
                try {

                    // 占有を開放する。
                    mBarcodeScanner.close(mUniqueId);

                    // The close and removal return codes are ignored here. Only a RemoteException
                    // aborts, and it does so before the fields below are cleared, so the instance
                    // stays usable.
                    if (mServiceDataListener != null) {
                        mBarcodeScanner.removeDataListener(mUniqueId, mServiceDataListener);
                    }

                    if (mServiceStatusListener != null) {
                        mBarcodeScanner.removeStatusListener(mUniqueId, mServiceStatusListener);
                    }

                    if ((mListOcrDataListener != null) && (!mListOcrDataListener.isEmpty())) {
                        mBarcodeScanner.removeOCRDataListener(mUniqueId, mServiceOcrDataListener);
                    }

                    if (((mListImageListener != null) && (!mListImageListener.isEmpty()))
                            || ((mListRawImageDataListener != null) && (!mListRawImageDataListener.isEmpty()))) {
                        mBarcodeScanner.removeImageListener(mUniqueId, mServiceImageListener);
                    }

                } catch (RemoteException re) {
                    throw new BarcodeException(re, ErrorCode.SERVICE_HAS_STOPPED);
                }
            }

            // After this, callbacks see null lists and deliver nothing, and the add and remove
            // methods for all listeners silently do nothing.
            mServiceDataListener = null;
            mServiceStatusListener = null;
            mBarcodeScanner = null;
            mSettingsMap = null;
            mOcrSettingsMap = null;

            if (mListDataListener != null) {
                mListDataListener.clear();
                mListDataListener = null;
            }

            if (mListStatusListener != null) {
                mListStatusListener.clear();
                mListStatusListener = null;
            }

            if (mListOcrDataListener != null) {
                mListOcrDataListener.clear();
                mListOcrDataListener = null;
            }

            if (mListImageListener != null) {
                mListImageListener.clear();
                mListImageListener = null;
            }

            if (mListRawImageDataListener != null) {
                mListRawImageDataListener.clear();
                mListRawImageDataListener = null;
            }

        } // synchronized
    } // destroy()

    private boolean isOcrAvailable() throws BarcodeException {
        // This either returns true or throws. The code thrown tells the caller which condition
        // failed: not installed (-1), service too old, or no service bound.
        long serviceVersion = BarcodeManager.getServiceVersionCode();
        // -1 はサービス未インストール
        if (serviceVersion == -1L) {
            throw new BarcodeException(ErrorCode.SERVICE_NOT_INSTALLED);
        }
        if(serviceVersion < OCR_SUPPORT_SERVICE_VERSION_CODE) {
            throw new BarcodeException(ErrorCode.SERVICE_VERSION_TOO_OLD);
        }
        if(mBarcodeScanner == null) {
            throw new BarcodeException(ErrorCode.SERVICE_HAS_STOPPED);
        }
        return true;
    }


    /**
     * Add a status listener.<br>
     * Please call {@link #removeStatusListener(ScannerStatusListener)} in {@link android.app.Activity#onPause()} or {@link android.app.Activity#onDestroy()} etc.<br>
     * @param listener the scanner status listener to be added.
     * @exception BarcodeException
     * <li> SCANNER_STATUS — Occurs when there is a change in status.</li>
     * <li> SCANNER_IN_USE: Do not allow multiple instances of scanners for the priority resource.</li>
     * <li> SCANNER_BUSY: The specified priority level is busy.</li>
     * <li> SCANNER_NO_PRIORITY: The specified priority level is low.</li>
     * <li> SCANNER_NOT_EXIST: Scanner does not exist.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void addStatusListener(ScannerStatusListener listener) throws BarcodeException {

        Objects.requireNonNull(listener, "listener must not be null.");

        synchronized (mLock) {

            if (mListStatusListener != null) {

                try {

                    // Same pattern as the data listener: register with the service on the first
                    // local listener only, and add locally only after the service accepted.
                    if ((mListStatusListener.size() == 0) &&

                        (mBarcodeScanner != null) && (mServiceStatusListener != null)) {

                        // 登録し、
                        int ret = mBarcodeScanner.addStatusListener(mUniqueId, mServiceStatusListener);
                        if (ret != -1) {
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }

                    // ScannerListを更新する。
                    mListStatusListener.add(listener);
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }

        }// synchronized (mLock) {
    } // addStatusListener()


    /**
     * Remove a status listener.<br>
     * @param listener the scanner status listener to be removed.
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: The priority resource for listener is incorrect.</li>
     * <li> ALREADY_CLOSED: This scanner has been closed.</li>
     * <li> INVALID_STATE: This scanner has not been claimed.</li>
     * <li> SCANNER_IN_USE: The specified listener may not exist or may have already been deleted.</li>
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */

    public void removeStatusListener(ScannerStatusListener listener) throws BarcodeException{

        Objects.requireNonNull(listener, "listener must not be null.");

        synchronized (mLock) {

            if (mListStatusListener != null) {

                mListStatusListener.remove(listener);

                try {
                    // もし空になったら Serviceから脱着
                    if ((mListStatusListener.size() == 0) &&
                            (mBarcodeScanner != null) && (mServiceStatusListener != null)) {

                        int ret = mBarcodeScanner.removeStatusListener(mUniqueId, mServiceStatusListener);
                        if (ret != -1) {
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }

        } // synchronized (mLock) {

    } // removeStatusListener()


    /**
     * Set the power off delay time.<br>
     * @param sec Set the power off delay time in seconds, 0 or greater.<br>
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: Specify a negative value for powerOffDelayTime.</li>
     * <li> SCANNER_HAS_BUSY: Unable to set for some reason.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     * <li> SCANNER_ALREADY_CLOSED: The scanner has exited.</li>
     * <li> SCANNER_IN_USE: Program reading is currently busy.</li>
     * <li> PERMISSION_DENIED: Not available with permission {@value com.mellerix.bhtsdk.BhtSdkConst.BHTSDK_PERMISSION_LABEL_HIGH_PRIORITY}.</li>
     */
    public void setPowerOffDelayTime(int sec) throws BarcodeException {

        // The delay is checked before any service access, so a negative value throws
        // IllegalArgumentException, not BarcodeException. There is no upper bound here.
        if (sec < 0)
        {
            throw new IllegalArgumentException("powerOffDelayTime must be greater than or equal to 0.");
        }

        synchronized (mLock) {

            if (mBarcodeScanner != null) {

                try {
                    Map<String, Object> settings = new HashMap<>();
                    // Only this single key is sent, so no other global setting is part of the
                    // request.
                    settings.put("scanner.powerOffDelayTime", sec);

                    int ret = mBarcodeScanner.setGlobalSettings(settings);

                    if (ret != -1)
                    {
                        BarcodeException.ErrorCode errCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(errCode);
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。

        }
    }

    /**
     * Get the power off delay time.<br>
     * @return Obtain power off delay time in seconds.<br>
     * @exception BarcodeException
     * <li> SCANNER_HAS_BUSY: Unable to get for some reason.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     * <li> SCANNER_ALREADY_CLOSED: The scanner has exited.</li>
     * <li> SCANNER_IN_USE: Program reading is currently busy.</li>
     */
    public int getPowerOffDelayTime() throws BarcodeException {

        synchronized (mLock) {
            int sec = 0;

            if (mBarcodeScanner != null) {

                try {
                    List<Map<String, Object>> settingsList = new ArrayList<>();

                    int ret = mBarcodeScanner.getGlobalSettings(settingsList);

                    if (ret != -1)
                    {
                        BarcodeException.ErrorCode errCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(errCode);
                    }
                    else
                    {
                        if (!settingsList.isEmpty()) {
                            Map<String, Object> settings = settingsList.get(0);
                            // Only the first map returned is read. A missing key gives 0, and a
                            // non-Integer value throws ClassCastException. With no service, 0 is
                            // returned too.
                            sec = (Integer)settings.getOrDefault("scanner.powerOffDelayTime", 0);
                        }
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。

            return sec;
        }
    }

    /**
     * Set trigger fast mode.<br>
     * @param enabled true: enabled, false: disabled.
     * @exception BarcodeException
     * <li> SCANNER_HAS_BUSY: Unable to set for some reason.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     * <li> SCANNER_ALREADY_CLOSED: The scanner has exited.</li>
     * <li> SCANNER_IN_USE: Program reading is currently busy.</li>
     * <li> PERMISSION_DENIED: Not available with permission {@value com.mellerix.bhtsdk.BhtSdkConst.BHTSDK_PERMISSION_LABEL_HIGH_PRIORITY}.</li>
     */
    public void setTriggerFastResponseMode(boolean enabled) throws BarcodeException {

        synchronized (mLock) {

            if (mBarcodeScanner != null) {

                try {
                    Map<String, Object> settings = new HashMap<>();
                    // Encoded as 1 or 0. When read back, only exactly 1 counts as enabled.
                    settings.put("scanner.triggerFastMode", enabled ? 1 : 0);

                    int ret = mBarcodeScanner.setGlobalSettings(settings);

                    if (ret != -1)
                    {
                        BarcodeException.ErrorCode errCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(errCode);
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。

        }
    }

    /**
     * Get trigger fast mode.<br>
     * @return true if enabled, false if disabled.
     * @exception BarcodeException
     * <li> SCANNER_HAS_BUSY: Unable to get for some reason.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     * <li> SCANNER_ALREADY_CLOSED: The scanner has exited.</li>
     * <li> SCANNER_IN_USE: Program reading is currently busy.</li>
     */
    public boolean getTriggerFastResponseMode() throws BarcodeException {

        synchronized (mLock) {
            boolean enabled = false;
            if (mBarcodeScanner != null) {

                try {
                    List<Map<String, Object>> settingsList = new ArrayList<>();

                    int ret = mBarcodeScanner.getGlobalSettings(settingsList);

                    if (ret != -1)
                    {
                        BarcodeException.ErrorCode errCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(errCode);
                    }
                    else
                    {
                        if (!settingsList.isEmpty()) {
                            Map<String, Object> settings = settingsList.get(0);
                            // A missing key reads as 0, which is disabled. The cast unboxes and
                            // throws if the stored value is not an Integer.
                            int mode = (int)settings.getOrDefault("scanner.triggerFastMode",0);
                            enabled = (mode == 1);
                        }
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            } // Service無し。

            return enabled;
        }
    }

    /**
     * Delete SQRC(SQRC2) encrypt key<br>
     * Only 2D scanners are processed; other scanner types are ignored.<br>
     * @param context application context.
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: Unsupported OS, model or firmware version.</li>
     * <li> SCANNER_IN_USE: Program reading is currently busy.</li>
     * <li> SERVICE_HAS_STOPPED: Scanner Manager Service is not alive.</li>
     * <li> INVALID_STATE: Function is not claimed.</li>
     * <li> ALREADY_CLOSED: Scanner is closed.</li>
     * <li> SQRC_SETTING_MODE: SQRC Setting mode is currently active.</li>
     * <li> FW_UPDATE_MODE: FW Update mode mode is currently active.</li>
     * <li> DATA_IO: Failed to delete SQRC encrypt key. Please try again later.</li>
     */
    public void deleteSQRCEncryptKeys(Context context) throws BarcodeException {

        // The type is read in its own locked section. If the service goes away before the second
        // section, the call returns without error.
        int scannerType;
        synchronized (mLock) {

            // サービスクライアント未接続ならエラー。
            if (mBarcodeScanner == null) {
                // Unlike most methods here, this one throws when there is no service instead of
                // doing nothing.
                throw new BarcodeException(ErrorCode.SERVICE_HAS_STOPPED);
            }

            try {
                scannerType = mBarcodeScanner.getScannerType();
            } catch(RemoteException re) {
                throw new BarcodeException(re, ErrorCode.SERVICE_HAS_STOPPED);
            }
        }

        // 2Dスキャナー以外は対象外
        if (scannerType != 2) {
            return;
        }

        synchronized (mLock) {
            if (mBarcodeScanner != null) {

                try {
                    int ret = mBarcodeScanner.deleteSQRCEncryptKeys(mUniqueId);

                    if (ret != -1) {

                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);

                        // SQRCモード、FW更新モード以外のエラーは規定メッセージで発行する。
                        if ((retCode == ErrorCode.SCANNER_IN_SQRC_SETTING_MODE) ||
                                (retCode == ErrorCode.SCANNER_IN_FW_UPDATE_MODE)) {
                            String msg = BarcodeException.makeModeErrorMessage(retCode, "deleteSQRCKey");

                            throw new BarcodeException(msg, retCode);
                        } else if (retCode == ErrorCode.DATA_IO) {
                            throw new BarcodeException("Failed to delete SQRC encrypt key. Please try again later.", retCode);
                        } else {
                            throw new BarcodeException(retCode);
                        }
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。
        }
    } // deleteSQRCEncryptKeys()


    //! バーコードデータ受信のリスナ。
    private IBarcodeDataListener mServiceDataListener = new IBarcodeDataListener.Stub() {

        //! データを受信したときの処理。
        @Override
        public void onDataReceived(List rawDataList, List<String> denso, List<String> aim, int[] privateDataLength) {

                List<Map<String, Object>> dataList = new ArrayList<>();

                // This assumes denso, aim and privateDataLength have at least as many entries as
                // rawDataList. A shorter one throws an index exception. The maps are built outside
                // the lock so the lock is held only while the listeners run.
                for (int i = 0; i < rawDataList.size(); ++i) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("raw_data", rawDataList.get(i));
                    data.put("symbology_denso", denso.get(i));
                    data.put("symbology_aim", aim.get(i));
                    data.put("private_data_length", privateDataLength[i]);

                    dataList.add(data);
                }

                synchronized (mLock) {

                    if (mListDataListener != null) {
                        // Listeners run while mLock is held, and every listener gets its own event
                        // built over the same dataList. mCharset is read at delivery time, so a
                        // claim that changes the charset affects later events only.
                        for (BarcodeDataListener listener : mListDataListener) {
                            // リスナには、入力した生データを渡す。
                            listener.onBarcodeDataReceived(new BarcodeDataReceivedEvent(mCharset, dataList));
                        }
                    }
                }

        } // onDataReceived()

    }; //  mServiceDataListener

    //! バーコード画像受信のリスナ。
    private IImageReceivedListener mServiceImageListener = new IImageReceivedListener.Stub() {

        //! データを受信したときの処理。(SharedMemory)
        @Override
        public void onImageReceived(SharedMemory memory) throws RemoteException {
            synchronized (mLock) {
                if (mListImageListener != null) {
                    // SharedMemory and setProtect exist from API 27. Making the mapping read-only
                    // before it goes to several listeners keeps any one listener from writing into
                    // the image the others read.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        memory.setProtect(OsConstants.PROT_READ);
                    }
                    for (ImageDataListener listener : mListImageListener) {
                        // リスナには、入力したバーコード画像を渡す。
                        listener.onImageReceived(memory);
                    }
                }
            }
        }

        //! ファインダー要求時の処理(Bitmap)
        @Override
        public boolean needFinder() throws RemoteException{
            synchronized (mLock) {
                boolean need = false;
                // With no image listener, the finder is not requested. Otherwise it is requested
                // if any listener reports isDecoded() == false.
                if (mListImageListener == null || mListImageListener.isEmpty()) {
                    return false;
                }
                for (ImageDataListener listener : mListImageListener) {
                    // 必要な場合のみファインダー要求を有効にする
                    need |= !listener.isDecoded();
                }
                return need;
            }
        }

        //! バーコードデコード要求時の処理(Bitmap)
        @Override
        public boolean needDecoded() throws RemoteException{
            synchronized (mLock) {
                boolean need = false;
                // This is the counterpart of needFinder(): decoded images are requested if any
                // listener reports isDecoded() == true. Both methods can be true at once when the
                // listeners differ.
                if (mListImageListener == null || mListImageListener.isEmpty()) {
                    return false;
                }
                for (ImageDataListener listener : mListImageListener) {
                    // リスナの要求情報にあわせて有効化
                    need |= listener.isDecoded();
                }
                return need;
            }
        }

        //! OCRデコード要求時の処理(Bitmap)
        @Override
        public boolean needOcr() throws RemoteException{
            synchronized (mLock){
                // The OCR image request depends only on raw-image listeners, even though they are
                // registered through the same service listener as the image listeners.
                return (mListRawImageDataListener != null && !mListRawImageDataListener.isEmpty());
            }
        }

        //! データを受信したときの処理。(Bitmap)
        @Override
        public void onBitmapReceived(Bitmap bmp) throws RemoteException {
            synchronized (mLock) {
                if (mListImageListener == null || mListImageListener.isEmpty()) {
                    return;
                }
                for (ImageDataListener listener : mListImageListener) {
                    // リスナには、入力したバーコード画像を渡す。
                    listener.onBitmapReceived(bmp);
                }
            }
        }// onBitmapReceived()

        //! データを受信したときの処理。(Ocr)
        @Override
        public void onOcrImageReceived(Bitmap bmp) throws RemoteException {
            synchronized (mLock) {
                if (mListRawImageDataListener == null || mListRawImageDataListener.isEmpty()) {
                    return;
                }
                    for (RawImageDataListener listener : mListRawImageDataListener) {
                        listener.onRawImageDataReceived(new RawImageDataReceivedEvent(bmp));
                    }
            }
        }

    }; //  mServiceImageListener

    /**
     * Listener to get read data in OCR settings
     */
    private IOCRDataListener mServiceOcrDataListener = new IOCRDataListener.Stub() {

        @Override
        public void onOCRDataReceived(Rect stringRect, List characterRect, List characterCandidate, List characterType, List confidence, Bitmap resultImage) throws RemoteException{
            List<Map<String, Object>> dataList = new ArrayList<>();

            Map<String, Object> data = new HashMap<>();
            data.put("string_rect", stringRect);
            // Only the first character rectangle is kept. characterCandidate, characterType and
            // confidence must each have at least three entries, otherwise get() throws.
            data.put("character_rect", characterRect.get(0));
            data.put("character_candidate1", characterCandidate.get(0));
            data.put("character_candidate2", characterCandidate.get(1));
            data.put("character_candidate3", characterCandidate.get(2));
            data.put("character_type1", characterType.get(0));
            data.put("character_type2", characterType.get(1));
            data.put("character_type3", characterType.get(2));
            data.put("confidence1", confidence.get(0));
            data.put("confidence2", confidence.get(1));
            data.put("confidence3", confidence.get(2));

            // result_image is put in the map only when the service sent an image. Readers must
            // treat the key as optional.
            if(resultImage != null){
                data.put("result_image", resultImage);
            }

            dataList.add(data);

            synchronized (mLock){
                if(mListOcrDataListener != null){
                    for (OCRDataListener listener : mListOcrDataListener) {
                        listener.onOCRDataReceived(new OCRDataReceivedEvent(mCharset, dataList));
                    }
                }
            }
        }
    };//mServiceOcrDataListener

    //! バーコードスキャナーステータスリスナ。
    private IScannerStatusListener  mServiceStatusListener = new IScannerStatusListener.Stub() {

        // リスナとして動作させるときに必要になる実装メソッド。
        @Override
        public void onStatusChanged(int status, long partnerId, int supplement) {

            synchronized (mLock) {

                if (mListStatusListener != null) {

                    // 受けたステータスを変換して、
                    ScannerStatusChangedEvent.ScannerStatus scannerStatus = ScannerStatusChangedEvent.ScannerStatus.UNKNOWN;
                    // Service status codes: 1 is CLOSED and 2 is CLAIMED. Any other value is
                    // reported as UNKNOWN rather than rejected.
                    switch (status) {
                        case 1:
                            scannerStatus = ScannerStatusChangedEvent.ScannerStatus.CLOSED;
                            break;
                        case 2:
                            scannerStatus = ScannerStatusChangedEvent.ScannerStatus.CLAIMED;
                            break;
                        default:
                            break;
                    }

                    // リスナたちに通知。
                    ScannerStatusChangedEvent event = new ScannerStatusChangedEvent(scannerStatus, partnerId, supplement);

                    // Listeners run while mLock is held. A listener that adds or removes a status
                    // listener from inside this callback modifies the list during the iteration,
                    // which throws ConcurrentModificationException.
                    for (ScannerStatusListener listener : mListStatusListener) {
                        listener.onScannerStatusChanged(event);
                    }

                    // リスナ存在しなくなってるなら登録解除する。
                    if (mListStatusListener.isEmpty()) {
                        try {
                            // The service keeps calling this listener until it is removed. Once no
                            // app listener is left, it unregisters itself here. A failure is only
                            // logged, because nothing can be thrown back into a service callback.
                            mBarcodeScanner.removeStatusListener(mUniqueId, this);
                        } catch (RemoteException re) {
                            Log.w(TAG, "Failed to remove status listener.", re);
                        }
                    }

                } // リストがnullにされたならなにもしない。
            }
        }
    }; // mServiceStatusListener

    /**
     * Set un add OCR data listener<br>
     * @param listener listener for OCR data to be set.
     * @exception BarcodeException
     * <li> SCANNER_IN_USE: Do not allow multiple instances of scanners for the priority resource.</li>
     * <li> SCANNER_BUSY: The specified priority level is busy.</li>
     * <li> SCANNER_NO_PRIORITY: The specified priority level is low.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void addOCRDataListener(OCRDataListener listener) throws  BarcodeException{
        Objects.requireNonNull(listener, "listener must not be null.");
        synchronized (mLock){
            if(mListOcrDataListener != null){
                try{
                    // Registered with the service only on the first local listener. With no
                    // service, the listener is still added locally, and the rebind registers it
                    // with the service later.
                    if((mListOcrDataListener.size() == 0) &&
                            (mBarcodeScanner != null) && (mServiceOcrDataListener != null)){
                        int ret = mBarcodeScanner.addOCRDataListener(mUniqueId, mServiceOcrDataListener);
                        if(ret != -1){
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                    mListOcrDataListener.add(listener);
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }//addOCRDataListener

    /**
     * Set un remove OCR data listener<br>
     * @param listener listener for OCR data to be removed.
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: The priority resource for listener is incorrect.</li>
     * <li> ALREADY_CLOSED: This scanner has been closed.</li>
     * <li> INVALID_STATE: This scanner has not been claimed.</li>
     * <li> SCANNER_IN_USE: The specified listener may not exist or may have already been deleted.</li>
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void removeOCRDataListener(OCRDataListener listener) throws  BarcodeException{
        Objects.requireNonNull(listener, "listener must not be null.");
        synchronized (mLock){
            if(mListOcrDataListener != null){
                mListOcrDataListener.remove(listener);
                try{
                    if((mListOcrDataListener.size() == 0) &&
                            (mBarcodeScanner != null) && (mServiceOcrDataListener != null)){
                        int ret = mBarcodeScanner.removeOCRDataListener(mUniqueId, mServiceOcrDataListener);
                        if(ret != -1){
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }// removeOCRDataListener

    /**
     * Add a image data listener.<br>
     * @param listener the scanner Image listener to be added.
     * @exception BarcodeException
     * <li> SCANNER_STATUS — Occurs when there is a change in status.</li>
     * <li> SCANNER_IN_USE: Do not allow multiple instances of scanners for the priority resource.</li>
     * <li> SCANNER_BUSY: The specified priority level is busy.</li>
     * <li> SCANNER_NO_PRIORITY: The specified priority level is low.</li>
     * <li> SCANNER_NOT_EXIST: Scanner does not exist.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */

    public void addImageListener(ImageDataListener listener) throws BarcodeException{

        Objects.requireNonNull(listener, "listener must not be null.");

        synchronized (mLock) {
            if(mListImageListener != null){
                try {
                    // Here the local add comes first, and the service registration is repeated on
                    // every add, not just the first.
                    mListImageListener.add(listener);
                    if((mBarcodeScanner != null) && (mServiceDataListener != null)){
                        int ret = mBarcodeScanner.addImageListener(mUniqueId, mServiceImageListener);
                        if (ret != -1) {
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    /**
     * Remove a image data listener.<br>
     * @param listener the scanner Image listener to be removed.
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> ALREADY_CLOSED: This scanner has been closed.</li>
     * <li> INVALID_STATE: This scanner has not been claimed.</li>
     * <li> SCANNER_IN_USE: The specified listener may not exist or may have already been deleted.</li>
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void removeImageListener(ImageDataListener listener) throws BarcodeException{
        Objects.requireNonNull(listener, "listener must not be null.");
        synchronized (mLock){
            if(mListImageListener != null){
                // Raw-image listeners share mServiceImageListener with these listeners. This
                // unregisters it once this list is empty, regardless of the raw-image list.
                mListImageListener.remove(listener);
                try{
                    if((mListImageListener.size() == 0) &&
                            (mBarcodeScanner != null) && (mServiceDataListener != null)){
                        int ret = mBarcodeScanner.removeImageListener(mUniqueId, mServiceImageListener);
                        if(ret != -1){
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    /**
     * OCR is enabled or not to get and confirm the RawImageDataListener.
     * @param listener the scanner Raw image listener to be added.
     * @exception BarcodeException
     * <li> SCANNER_STATUS — Occurs when there is a change in status.</li>
     * <li> SCANNER_IN_USE: Do not allow multiple instances of scanners for the priority resource.</li>
     * <li> SCANNER_BUSY: The specified priority level is busy.</li>
     * <li> SCANNER_NO_PRIORITY: The specified priority level is low.</li>
     * <li> SCANNER_NOT_EXIST: Scanner does not exist.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */

    public void addRawImageDataListener(RawImageDataListener listener) throws BarcodeException{

        Objects.requireNonNull(listener, "listener must not be null.");

        synchronized (mLock) {
            if(mListRawImageDataListener != null){
                try {
                    // The raw-image list and the image list share one service-side listener,
                    // mServiceImageListener. Its needOcr() answer depends on this list being
                    // non-empty.
                    mListRawImageDataListener.add(listener);
                    if((mBarcodeScanner != null) && (mServiceImageListener != null)){
                        int ret = mBarcodeScanner.addImageListener(mUniqueId, mServiceImageListener);
                        if (ret != -1) {
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    /**
     * Remove a Raw data listener.<br>
     * @param listener the scanner Raw image listener to be removed.
     * @exception BarcodeException
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> ALREADY_CLOSED: This scanner has been closed.</li>
     * <li> INVALID_STATE: This scanner has not been claimed.</li>
     * <li> SCANNER_IN_USE: The specified listener may not exist or may have already been deleted.</li>
     * <li> PARAMETER_ERROR: listener to be deleted is incorrect.</li>
     * <li> SERVICE_HAS_STOPPED: Service has not started.</li>
     */
    public void removeRawImageDataListener(RawImageDataListener listener) throws BarcodeException{
        Objects.requireNonNull(listener, "listener must not be null.");
        synchronized (mLock){
            if(mListRawImageDataListener != null){
                mListRawImageDataListener.remove(listener);
                try{
                    if((mListRawImageDataListener.size() == 0) &&
                            (mBarcodeScanner != null) && (mServiceImageListener != null)){
                        int ret = mBarcodeScanner.removeImageListener(mUniqueId, mServiceImageListener);
                        if(ret != -1){
                            throw new BarcodeException(BarcodeException.getErrorCode(ret));
                        }
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    /**
     * Know the intended use.
     */
    public enum OperationMode
    {
        /**
         * Normal operation mode
         */
        NORMAL_OPERATION,

        /**
         * SQRC settings mode
         */
        SQRC_SETTING,

        /**
         * Firmware update mode
         */
        FW_UPDATE,

        /**
         * KBIF mode
         */
        KBIF,

        /**
         * Test menu mode
         */
        TEST_MENU,
    };



    //! コンストラクタ。
    BarcodeScanner(IBinder scannerBinder, long serviceSessionId) throws BarcodeException {
        // The constructor is the first bind, not a rebind, so sessionId becomes mUniqueId.
        setBinder(scannerBinder, serviceSessionId, false);
    }

    //! Serviceから渡された接続用のバインダーを設定。
    void setBinder(IBinder scannerBinder, long sessionId, boolean isRebind) {
        // On the first bind this stores sessionId as mUniqueId. On a rebind sessionId is ignored
        // and the old mUniqueId is kept, because listeners and the claim are registered again
        // under that same id.
        synchronized (mLock) {

            mBarcodeScanner = IBarcodeScanner.Stub.asInterface(scannerBinder);

            // スキャナー種別を取得する。
            BarcodeScannerInfo.BarcodeScannerType type;
            try {
                switch (mBarcodeScanner.getScannerType()) {
                    case 1:
                        type = BarcodeScannerInfo.BarcodeScannerType.TYPE_1D;
                        break;

                    case 2:
                        type = BarcodeScannerInfo.BarcodeScannerType.TYPE_2D;
                        break;

                    case 3:
                        type = BarcodeScannerInfo.BarcodeScannerType.TYPE_2D_LONG;
                        break;

                    default:
                        type = BarcodeScannerInfo.BarcodeScannerType.TYPE_UNKNOWN;
                        break;
                }
            }
            catch (RemoteException e) {
                // If the type query fails the scanner is still created, as TYPE_UNKNOWN, and mInfo
                // is built with that type.
                type = BarcodeScannerInfo.BarcodeScannerType.TYPE_UNKNOWN;
            }


            mSettings.convertToMap(mSettingsMap);
            mOcrSettingsMap = new HashMap<>();
            mOcrSettings.convertToMap(mOcrSettingsMap);


            // Rebind path: the settings maps above are rebuilt first so that the re-claim below
            // sends the current settings. Each listener registration failure is only logged, so
            // one failure does not stop the rest of the restore.
            if (isRebind) {
                if (mInfo != null) {
                    mInfo.setBarcodeScanner(mBarcodeScanner);
                }
                else {
                    mInfo = new BarcodeScannerInfo(type, mBarcodeScanner, mUniqueId);
                }

                // リストが空でなければ、Service側にリスナーを再登録する。
                if ((mListDataListener != null) && (!mListDataListener.isEmpty())) {

                    try {
                        int ret = mBarcodeScanner.addDataListener(mUniqueId, mServiceDataListener);
                        if (ret != -1) {
                            Log.w(TAG, "addDataListener() -> mUniqueId:(" + mUniqueId + ")ret:(" + ret + ")");
                        }
                    } catch (RemoteException re) {
                        Log.w(TAG, "addDataListener() -> RemoteException:("+ re +")");
                    }
                }

                // The status listener is re-registered on every rebind, even when no app listener
                // is in the list. The first status event that arrives with an empty list then
                // unregisters it again.
                if ((mServiceStatusListener != null) && (mBarcodeScanner != null)) {

                    try {
                        int ret = mBarcodeScanner.addStatusListener(mUniqueId, mServiceStatusListener);
                        if (ret != -1) {
                            Log.w(TAG, "addStatusListener() -> mUniqueId:(" + mUniqueId + ")ret:(" + ret + ")");
                        }
                    } catch (RemoteException re) {
                        Log.w(TAG, "addStatusListener() -> RemoteException:("+ re +")");
                    }
                }

                if((mListOcrDataListener != null) && (!mListOcrDataListener.isEmpty())){
                    try {
                        int ret = mBarcodeScanner.addOCRDataListener(mUniqueId, mServiceOcrDataListener);
                        if (ret != -1) {
                            Log.w(TAG, "addOCRDataListener() -> mUniqueId:(" + mUniqueId + ")ret:(" + ret + ")");
                        }
                    } catch (RemoteException re) {
                        Log.w(TAG, "addOCRDataListener() -> RemoteException:("+ re +")");
                    }
                }
                if(((mListImageListener != null) && (!mListImageListener.isEmpty()))
                        || ((mListRawImageDataListener != null) && (!mListRawImageDataListener.isEmpty()))) {
                    try {
                        int ret = mBarcodeScanner.addImageListener(mUniqueId, mServiceImageListener);
                        if (ret != -1) {
                            Log.w(TAG, "addImageListener() -> mUniqueId:(" + mUniqueId + ")ret:(" + ret + ")");
                        }
                    } catch (RemoteException re) {
                        Log.w(TAG, "addImageListener() -> RemoteException:("+ re +")");
                    }
                }

                // claim()を呼んでいたなら状態を復元する。
                if (mClaimed) {
                    try {
                        // The lock is already held here, and Java monitors are reentrant, so the
                        // nested synchronized block in claim() does not deadlock. Re-claiming goes
                        // through claim(OperationMode), which always sends priority 0, whatever
                        // priority the earlier claim used. The stored mode goes through the
                        // system-app check again. A failure is only logged, so a rebind never
                        // throws.
                        claim(mMode);
                    } catch (BarcodeException e) {
                        Log.w(TAG, "Claim failure");
                    }
                }
            }
            else {
                mUniqueId = sessionId;
                mInfo = new BarcodeScannerInfo(type, mBarcodeScanner, mUniqueId);
            }
        }
    }

    public void setSensorOffDelayTime(int sec) throws BarcodeException {

        // The valid range is 0 to 300 inclusive. Out-of-range values throw
        // IllegalArgumentException before any service access.
        if (sec < 0 || sec > 300)
        {
            throw new IllegalArgumentException("sensorOffDelayTime must be between 0 and 300.");
        }

        synchronized (mLock) {

            if (mBarcodeScanner != null) {

                try {
                    Map<String, Object> settings = new HashMap<>();
                    settings.put("scanner.sensorOffDelayTime", sec);

                    int ret = mBarcodeScanner.setGlobalSettings(settings);

                    if (ret != -1)
                    {
                        BarcodeException.ErrorCode errCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(errCode);
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。

        }
    }


    public int getSensorOffDelayTime() throws BarcodeException {

        synchronized (mLock) {
            int sec = 0;

            if (mBarcodeScanner != null) {

                try {
                    List<Map<String, Object>> settingsList = new ArrayList<>();

                    int ret = mBarcodeScanner.getGlobalSettings(settingsList);

                    if (ret != -1)
                    {
                        BarcodeException.ErrorCode errCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(errCode);
                    }
                    else
                    {
                        if (!settingsList.isEmpty()) {
                            Map<String, Object> settings = settingsList.get(0);
                            // A missing key or an empty result gives 100, but a missing service
                            // gives 0. Callers cannot tell "no service" from a stored 0.
                            sec = (Integer)settings.getOrDefault("scanner.sensorOffDelayTime", 100);
                        }
                        else {
                            sec = 100;
                        }
                    }
                }
                catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            } // Service無し。

            return sec;
        }
    }

    public void setOcrSettings(OCRSettings ocrSettings) throws BarcodeException {
        OCRSettings.checkValidity(OCRSettings.requireNonNull(ocrSettings));
        mOcrSettings = ocrSettings;

        synchronized (mLock) {

            if (mBarcodeScanner != null) {
                try {
                    // A fresh map is built on each call so that no keys are left over from earlier
                    // OCR settings.
                    mOcrSettingsMap = new HashMap<>();
                    mOcrSettings.convertToMap(mOcrSettingsMap);
                    // TransactionTooLargeException is a subclass of RemoteException, so its catch
                    // must stay before the RemoteException catch, or it would be reported as
                    // SERVICE_HAS_STOPPED.
                    int ret = mBarcodeScanner.setOcrSettings(mUniqueId, mOcrSettingsMap);

                    if (ret != -1) {
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }
                } catch (TransactionTooLargeException te) {
                    // 設定データがBinderの転送上限を超えた
                    throw new BarcodeException(te, ErrorCode.OCR_SETTINGS_TOO_LARGE);
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    public void selectOCRProfile(String OCRProfileName) throws BarcodeException {
        synchronized (mLock) {

            if(mBarcodeScanner != null) {

                try{
                    // Local settings and the claim map are updated before the service call and
                    // stay updated if it fails. The next claim() then sends this profile path.
                    mSettings.decode.symbologies.ocr.profilePath = OCRProfileName;
                    mSettingsMap.put("decode.symbologies.ocr.profilePath",OCRProfileName);

                    int ret = mBarcodeScanner.selectOCRProfile(mUniqueId, OCRProfileName);
                    if (ret != -1) {
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }

                } catch (RemoteException re){
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }

            }
        }
    }

    public OCRSettings getOcrSettings() {
        return mOcrSettings;
    }

    public void exportOCRProfile(String exportPath) throws BarcodeException{
        synchronized (mLock) {
            if (mBarcodeScanner != null) {
                try {
                    int ret = mBarcodeScanner.exportOCRProfile(mUniqueId, exportPath);
                    if (ret != -1) {
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    public void exportOCRDictionary(String exportPath) throws BarcodeException{
        synchronized (mLock) {
            if (mBarcodeScanner != null) {
                try {
                    // Unlike the profile calls, the dictionary calls and disableScan pass no
                    // mUniqueId, so they are not tied to this session.
                    int ret = mBarcodeScanner.exportOCRDictionary(exportPath);
                    if (ret != -1) {
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }
                } catch (RemoteException re) {
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    public void createOCRDictionary(OCRSettings.DICTIONARY_TYPE dicCreateMode, Bitmap bitmap, Rect maskRect, String inPath, String exportPath) throws BarcodeException{
        synchronized (mLock){
            if(mBarcodeScanner != null) {

                try{
                    // A null dicCreateMode throws NullPointerException here, while the lock is
                    // held, before the service is contacted.
                    int ret = mBarcodeScanner.createOCRDictionary(dicCreateMode.getString(), bitmap, maskRect, inPath, exportPath);
                    if(ret != -1){
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }
                } catch (RemoteException re){
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

    public void allClearOCRDictionary(OCRSettings.DICTIONARY_TYPE dicDeleteMode) throws BarcodeException{
        synchronized (mLock){
            if(mBarcodeScanner != null){
                try{
                    int ret = mBarcodeScanner.allClearOCRDictionary(dicDeleteMode.getString());
                    if(ret != -1){
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }
                } catch (RemoteException re){
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }
    public void disableScan(boolean isDisableScan) throws BarcodeException{
        synchronized (mLock){
            if(mBarcodeScanner != null){
                try{
                    int ret = mBarcodeScanner.disableScan(isDisableScan);
                    if(ret != -1){
                        BarcodeException.ErrorCode retCode = BarcodeException.getErrorCode(ret);
                        throw new BarcodeException(retCode);
                    }
                } catch(RemoteException re){
                    throw new BarcodeException(re, BarcodeException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
        }
    }

} // class BarcodeScanner
