package com.mellerix.bhtsdk.touchtrigger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.mellerix.touchtriggerservice.ITouchTriggerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class launches the TouchTrigger overlay screen. This class also has several
 * TouchTrigger-related settings, such as position, size, fixed display and auto start.
 * The instance of this class should be created by using {@link TouchTriggerLibrary#create(Context, TouchTriggerListener)}.
 * Note that the TouchTrigger button will be displayed after calling {@link TouchTriggerLibrary#start(TouchTriggerSettings)}
 */
public class TouchTriggerLibrary {
    private static final String SERVICE_PACKAGE_NAME = "com.mellerix.touchtriggerservice";
    private static final String SERVICE_CLASS_NAME = "com.mellerix.touchtriggerservice.LibraryService";
    /**
     * Only the version code is compared. This name appears only in the error message and must be
     * kept in step with SUPPORT_SERVICE_VERSION_CODE.
     */
    private static final String SUPPORT_SERVICE_VERSION_NAME = "0.90.00";
    private static final int SUPPORT_SERVICE_VERSION_CODE = 900000;
    /**
     * API level 29 is Android 10.
     */
    private static final int SUPPORT_OS_VERSION = 29;

    /**
     * These keys, and the string form of every value, must match what the service expects in its
     * settings map.
     */
    private static final String KEY_POSITION_X = "POSITION_X";
    private static final String KEY_POSITION_Y = "POSITION_Y";
    private static final String KEY_IMAGE_SIZE = "IMAGE_SIZE";
    private static final String KEY_FIXED = "FIXED";
    private static final String KEY_AUTO_START = "AUTO_START";

    /**
     * This lock guards the connection state and the listener against concurrent changes from
     * binder callbacks and destroy().
     */
    private final Object mLock = new Object();
    private Context mContext;
    private TouchTriggerListener mTouchTriggerListener;
    private ITouchTriggerAPI mITouchTriggerAPI = null;
    /**
     * This is created at field initialisation so that it already exists when the constructor
     * passes it to bindService.
     */
    private TouchTriggerServiceConnection mConnection = new TouchTriggerServiceConnection();

    /**
     * Callback to notify the created TouchTrigger instance.
     * This callback is called when the TouchTrigger instance is connected to the service.
     * To avoid memory leaks, implement a mechanism to destroy the instance.
     */
    public interface TouchTriggerListener {
        /**
         * Callback to notify the created TouchTrigger instance.
         * To avoid memory leaks, implement a mechanism to destroy the instance.
         *
         * @param touchTrigger The created TouchTrigger instance.
         */
        void onTouchTriggerCreated(TouchTriggerLibrary touchTrigger);
    }

    /**
     * Binds to the TouchTrigger service.
     *
     * @param context          A context that the TouchTrigger-related service is bound. In most cases, application context is preferable.
     * @param touchTriggerListener The TouchTriggerListener.
     */
    private TouchTriggerLibrary(Context context, TouchTriggerListener touchTriggerListener) {
        this.mContext = context;
        this.mTouchTriggerListener = touchTriggerListener;

        // Connect service
        Intent intent = new Intent(ITouchTriggerAPI.class.getName());
        // An explicit component is required because Android rejects binding to a service through
        // an implicit intent. The action names the AIDL interface.
        intent.setComponent(new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME));

        // Even when bindService returns false the connection may stay registered with the context,
        // so it is released here. The instance is then never handed to the listener.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Create a TouchTrigger instance.
     * If creating is success, the onTouchTriggerCreated() in TouchTriggerListener will be called
     * when the TouchTrigger instance is connected to the service.
     *
     * @param context          A context that the TouchTrigger-related service is bound. In most cases, application context is preferable.
     * @param touchTriggerListener The TouchTriggerListener.
     * @throws TouchTriggerException Throw this TouchTriggerException if the created instance can not be used.
     */
    public static void create(Context context,
                              TouchTriggerListener touchTriggerListener) throws TouchTriggerException {
        Objects.requireNonNull(context, "Context must not be null.");
        Objects.requireNonNull(touchTriggerListener, "TouchTriggerListener must not be null.");

        // isAvailable either returns true or throws, so on any failure the caller gets a
        // TouchTriggerException and no binding is attempted.
        if (isAvailable(context)) {
            // Create instance; it is handed to the listener once connected
            new TouchTriggerLibrary(context, touchTriggerListener);
        }
    }

    /**
     * Destroy the instance.
     * It is necessary to unbind service to avoid leaks.
     * You must call this method when you finish using TouchTrigger API.
     */
    public void destroy() {
        // Calling destroy() again does nothing, because mContext and mConnection are already null.
        // Clearing the listener stops any later reconnect from handing out this destroyed
        // instance.
        synchronized (mLock) {
            if (mContext != null) {
                if (mConnection != null) {
                    mContext.unbindService(mConnection);

                    mConnection = null;
                    // Any API call after destroy() finds a null interface and fails with
                    // SERVICE_HAS_STOPPED.
                    mITouchTriggerAPI = null;
                }
                mContext = null;
            }
            mTouchTriggerListener = null;
        }
    }

    private static boolean isAvailable(Context context) throws TouchTriggerException {
        PackageManager packageManager = context.getPackageManager();
        Objects.requireNonNull(packageManager);

        // This check must run before any PackageManager call that needs a newer API.
        if (Build.VERSION.SDK_INT < SUPPORT_OS_VERSION) {
            int sdkVersion = Build.VERSION.SDK_INT;
            String message = "OS SDK(" + sdkVersion + ") is too old. "
                    + SUPPORT_OS_VERSION + " or newer is required.";
            throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.OS_VERSION_TOO_OLD);
        }

        try {
            // Check TouchTriggerService
            PackageInfo packageInfo = packageManager.getPackageInfo(SERVICE_PACKAGE_NAME, 0);
            if (packageInfo != null) {
                // getLongVersionCode needs API 28, so this call relies on the OS check above
                // having already rejected anything older than SUPPORT_OS_VERSION.
                if (packageInfo.getLongVersionCode() < SUPPORT_SERVICE_VERSION_CODE) {
                    String versionName = packageInfo.versionName;
                    String message = "TouchTriggerService(" + versionName + ") is too old. "
                            + SUPPORT_SERVICE_VERSION_NAME + " or newer is required.";
                    throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.SERVICE_VERSION_TOO_OLD);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new TouchTriggerException(e, TouchTriggerException.ErrorCode.SERVICE_NOT_INSTALLED);
        }

        return true;
    }

    ///////////////////// Service Connection /////////////////////
    public class TouchTriggerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mLock) {
                mITouchTriggerAPI = ITouchTriggerAPI.Stub.asInterface(service);
            }
            // The lock is released before onConnected takes it again. The system can call this
            // again after a reconnect, so the listener may be notified more than once with the
            // same instance.
            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mLock) {
                mITouchTriggerAPI = null;
            }
        }
    }

    private void onConnected() {
        synchronized (mLock) {
            if (mTouchTriggerListener != null) {
                // The listener runs while mLock is held. Because Java monitors are reentrant, it
                // may call destroy() on the same thread, but blocking here also blocks destroy()
                // and disconnect handling on other threads.
                mTouchTriggerListener.onTouchTriggerCreated(this);
            }
        }
    }

    /**
     * Launches the TouchTrigger overlay screen.
     *
     * @param touchTriggerSettings Settings for TouchTrigger. If null, no settings are passed to the service.
     * @throws TouchTriggerException Throw this TouchTriggerException if failed to start.
     */
    public void start(TouchTriggerSettings touchTriggerSettings) throws TouchTriggerException {
        Map<String, String> extras = new HashMap<>();

        int result;
        try {
            // Check SDK version
            int minimum_sdk_version_code = mITouchTriggerAPI.getSupportedSdkVersion();
            // 1020007 is this library's own version, as the message states. The call fails when
            // the service demands a newer one, for example when the service reports 1030000.
            if (1020007 < minimum_sdk_version_code) {
                String message = "BHTSDK(1020007) is too old. "
                        + minimum_sdk_version_code + " or newer is required.";
                throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.SDK_VERSION_TOO_OLD);
            }

            if (touchTriggerSettings != null) {
                extras.put(KEY_POSITION_X, String.valueOf(touchTriggerSettings.getPositionX()));
                extras.put(KEY_POSITION_Y, String.valueOf(touchTriggerSettings.getPositionY()));
                extras.put(KEY_IMAGE_SIZE, touchTriggerSettings.getSize());
                extras.put(KEY_FIXED, String.valueOf(touchTriggerSettings.isFixed()));
                extras.put(KEY_AUTO_START, String.valueOf(touchTriggerSettings.isAutoStart()));
            } else {
                // A null map tells the service that no settings were given, which is different
                // from an empty map.
                extras = null;
            }
            // Use service
            result = mITouchTriggerAPI.start(extras);
        } catch (RemoteException | NullPointerException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.SERVICE_HAS_STOPPED);
        } catch (RuntimeException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.UNKNOWN, e.getMessage());
        }

        // Check error code (-1 means success)
        if (-1 != result) {
            // Codes other than -1 are translated by TouchTriggerException.getErrorCode.
            throw new TouchTriggerException(TouchTriggerException.getErrorCode(result));
        }
    }

    /**
     * Shuts down the TouchTrigger overlay screen.
     *
     * @throws TouchTriggerException Throw this TouchTriggerException if the creation instance is abnormal.
     */
    public void stop() throws TouchTriggerException {
        int result;
        try {
            // Check SDK version
            int minimum_sdk_version_code = mITouchTriggerAPI.getSupportedSdkVersion();
            if (1020007 < minimum_sdk_version_code) {
                String message = "BHTSDK(1020007) is too old. "
                        + minimum_sdk_version_code + " or newer is required.";
                throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.SDK_VERSION_TOO_OLD);
            }
            // Use service
            result = mITouchTriggerAPI.stop();
        } catch (RemoteException | NullPointerException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.SERVICE_HAS_STOPPED);
        } catch (RuntimeException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.UNKNOWN, e.getMessage());
        }

        // Check error code (-1 means success)
        if (-1 != result) {
            throw new TouchTriggerException(TouchTriggerException.getErrorCode(result));
        }
    }

    /**
     * Sets the settings for TouchTrigger.
     *
     * @param touchTriggerSettings TouchTriggerSettings instance.
     * @throws TouchTriggerException Throw this TouchTriggerException if the creation instance is abnormal.
     */
    public void setSettings(TouchTriggerSettings touchTriggerSettings) throws TouchTriggerException {
        Objects.requireNonNull(touchTriggerSettings, "TouchTriggerSettings must not be null.");

        int result;
        Map<String, String> extras = new HashMap<>();

        try {
            // Check SDK version
            int minimum_sdk_version_code = mITouchTriggerAPI.getSupportedSdkVersion();
            if (1020007 < minimum_sdk_version_code) {
                String message = "BHTSDK(1020007) is too old. "
                        + minimum_sdk_version_code + " or newer is required.";
                throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.SDK_VERSION_TOO_OLD);
            }
            // Use service
            extras.put(KEY_POSITION_X, String.valueOf(touchTriggerSettings.getPositionX()));
            extras.put(KEY_POSITION_Y, String.valueOf(touchTriggerSettings.getPositionY()));
            extras.put(KEY_IMAGE_SIZE, touchTriggerSettings.getSize());
            extras.put(KEY_FIXED, String.valueOf(touchTriggerSettings.isFixed()));
            extras.put(KEY_AUTO_START, String.valueOf(touchTriggerSettings.isAutoStart()));

            result = mITouchTriggerAPI.setSettings(extras);
        } catch (RemoteException | NullPointerException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.SERVICE_HAS_STOPPED);
        } catch (RuntimeException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.UNKNOWN, e.getMessage());
        }

        // Check error code (-1 means success)
        if (-1 != result) {
            throw new TouchTriggerException(TouchTriggerException.getErrorCode(result));
        }
    }

    /**
     * Gets the settings for TouchTrigger.
     *
     * @return TouchTriggerSettings object.
     * @throws TouchTriggerException Throw this TouchTriggerException if the creation instance is abnormal.
     */
    public TouchTriggerSettings getSettings() throws TouchTriggerException {
        int result;
        List<TouchTriggerSettings> touchTriggerSettings = new ArrayList<>(1);

        TouchTriggerSettings currentTouchTriggerSettings;
        try {
            // Check SDK version
            int minimum_sdk_version_code = mITouchTriggerAPI.getSupportedSdkVersion();
            if (1020007 < minimum_sdk_version_code) {
                String message = "BHTSDK(1020007) is too old. "
                        + minimum_sdk_version_code + " or newer is required.";
                throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.SDK_VERSION_TOO_OLD);
            }

            // Use service; the result is written into the list
            result = mITouchTriggerAPI.getSettings(touchTriggerSettings);
            if (-1 != result) {
                throw new TouchTriggerException(TouchTriggerException.getErrorCode(result));
            }

            // If the service reports success but adds nothing, get(0) throws
            // IndexOutOfBoundsException, which is reported as UNKNOWN.
            currentTouchTriggerSettings = touchTriggerSettings.get(0);

        } catch (RemoteException | NullPointerException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.SERVICE_HAS_STOPPED);
        } catch (RuntimeException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.UNKNOWN, e.getMessage());
        }

        return currentTouchTriggerSettings;
    }

    /**
     * Gets the service starting state.
     *
     * @return True if TouchTrigger has started.
     * @throws TouchTriggerException Throw this TouchTriggerException if the creation instance is abnormal.
     */
    public boolean isStarted() throws TouchTriggerException {
        int result;
        try {
            // Check SDK version
            int minimum_sdk_version_code = mITouchTriggerAPI.getSupportedSdkVersion();
            if (1020007 < minimum_sdk_version_code) {
                String message = "BHTSDK(1020007) is too old. "
                        + minimum_sdk_version_code + " or newer is required.";
                throw new TouchTriggerException(message, TouchTriggerException.ErrorCode.SDK_VERSION_TOO_OLD);
            }

            // Use service
            result = mITouchTriggerAPI.isStarted();
        } catch (RemoteException | NullPointerException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.SERVICE_HAS_STOPPED);
        } catch (RuntimeException e) {
            throw new TouchTriggerException(TouchTriggerException.ErrorCode.UNKNOWN, e.getMessage());
        }

        // Check error code (-2 means started, -3 means not started)
        if (-2 != result && -3 != result) {
            throw new TouchTriggerException(TouchTriggerException.getErrorCode(result));
        }

        return -2 == result;
    }
}
