package com.mellerix.bhtsdk.barcode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mellerix.barcodemanagerservice.IBarcodeScanner;

import java.util.Objects;

/**
 * The start of the barcode SDK: it binds to the barcode scanner service and gives the
 * {@link BarcodeScanner}.<br>
 * The instance of this class should be created by using {@link BarcodeManager#create(Context, BarcodeManagerListener)}.
 */
public class BarcodeManager {
    private static final String SERVICE_PACKAGE_NAME = "com.mellerix.barcodemanagerservice";
    private static final String SERVICE_CLASS_NAME = "com.mellerix.barcodemanagerservice.BarcodeManagerService";
    private static final String TAG = "BarcodeManager";

    /**
     * The application context given to create(). The service version and the system-app check
     * are read through it.
     */
    static Context sAppContext;

    private final Object mLock = new Object();                  //! 排他制御用。
    private Context mContext;
    private BarcodeManagerListener mBarcodeManagerListener;
    private BarcodeScanner mBarcodeScanner = null;              //! 最初の接続で作られるスキャナー
    private BarcodeManagerServiceConnection mConnection = new BarcodeManagerServiceConnection();

    /**
     * Callback to notify the created BarcodeManager instance, once it is connected to the service.
     * To avoid leaks, call {@link #destroy()} when it is no longer used.
     */
    public interface BarcodeManagerListener {
        void onBarcodeManagerCreated(BarcodeManager barcodeManager);
    }

    private BarcodeManager(Context context, BarcodeManagerListener listener) {
        mContext = context;
        mBarcodeManagerListener = listener;

        // Serviceに接続する。
        Intent intent = new Intent(IBarcodeScanner.class.getName());
        intent.setComponent(new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME));

        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Create a BarcodeManager instance.
     * When it is connected to the service, it is handed to onBarcodeManagerCreated().
     *
     * @param context  A context that the service is bound with. In most cases, application context is preferable.
     * @param listener The BarcodeManagerListener.
     * @throws BarcodeException SERVICE_NOT_INSTALLED: the barcode scanner service is not installed.
     */
    public static void create(Context context, BarcodeManagerListener listener) throws BarcodeException {
        Objects.requireNonNull(context, "Context must not be null.");
        Objects.requireNonNull(listener, "BarcodeManagerListener must not be null.");

        sAppContext = context.getApplicationContext();
        if (getServiceVersionCode() == -1L) {
            throw new BarcodeException("The barcode scanner service is not installed.", BarcodeException.ErrorCode.SERVICE_NOT_INSTALLED);
        }
        new BarcodeManager(context, listener);
    }

    //! インストールされているServiceのバージョンコードを取得する。未インストールなら-1。
    static long getServiceVersionCode() {
        try {
            return sAppContext.getPackageManager().getPackageInfo(SERVICE_PACKAGE_NAME, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1L;
        }
    }

    //! バーコードスキャナーを取得する。
    public BarcodeScanner getBarcodeScanner() {
        return mBarcodeScanner;
    }

    /**
     * Destroys the scanner and unbinds the service. A second call does nothing.
     * @throws BarcodeException SERVICE_HAS_STOPPED: the scanner could not be released.
     */
    public void destroy() throws BarcodeException {
        synchronized (mLock) {
            if (mContext == null) {
                return;
            }
            try {
                if (mBarcodeScanner != null) {
                    mBarcodeScanner.destroy();
                }
            } finally {
                mContext.unbindService(mConnection);
                mContext = null;
                mBarcodeScanner = null;
                mBarcodeManagerListener = null;
            }
        }
    }

    ///////////////////// Service Connection /////////////////////
    public class BarcodeManagerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mLock) {
                if (mContext == null) {
                    return;
                }
                // Serviceが再起動したときは、リスナーと占有を復元する。
                if (mBarcodeScanner != null) {
                    mBarcodeScanner.setBinder(service, 0, true);
                    return;
                }
                try {
                    mBarcodeScanner = new BarcodeScanner(service, IBarcodeScanner.Stub.asInterface(service).openSession());
                } catch (RemoteException | BarcodeException e) {
                    Log.w(TAG, "Failed to open a scanner session.", e);
                    return;
                }
                mBarcodeManagerListener.onBarcodeManagerCreated(BarcodeManager.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 再接続されるまで、スキャナーの呼び出しはSERVICE_HAS_STOPPEDになる。
        }
    }
}
