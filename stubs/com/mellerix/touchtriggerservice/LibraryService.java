/*
 * Stand-in for the TouchTrigger service (package com.mellerix.touchtriggerservice), the program on
 * the handheld that shows the on-screen trigger button; it can't be had here. It runs in the
 * Robolectric test process, where install() puts its package and its binder on the device. It keeps
 * the button's settings and whether it is shown. Result codes are the ones that
 * TouchTriggerException.getErrorCode reads; -1 is success.
 */
package com.mellerix.touchtriggerservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.mellerix.bhtsdk.touchtrigger.TouchTriggerSettings;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LibraryService extends ITouchTriggerAPI.Stub {
    public static final String PACKAGE_NAME = "com.mellerix.touchtriggerservice";
    /** The button sizes this service can show. */
    public static final List<String> SIZES = Arrays.asList("SMALL", "MEDIUM", "LARGE");

    static final int SUCCESS = -1;
    static final int INVALID_PARAMETER = 1;
    static final int INVALID_STATE = 2;
    static final int STARTED = -2;
    static final int NOT_STARTED = -3;

    private final int mSupportedSdkVersion;
    private TouchTriggerSettings mSettings = new TouchTriggerSettings();
    private boolean mStarted = false;

    /** @param supportedSdkVersion the oldest SDK version this service works with. */
    public LibraryService(int supportedSdkVersion) {
        mSupportedSdkVersion = supportedSdkVersion;
    }

    /** Installs the service's package with the version code given, and binds this instance for its component. */
    public LibraryService install(long versionCode) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE_NAME;
        info.versionName = String.valueOf(versionCode);
        info.setLongVersionCode(versionCode);
        shadowOf(application.getPackageManager()).installPackage(info);
        // Bound for the intent that the SDK binds with, so that both stand-ins can be installed at once.
        ComponentName component = new ComponentName(PACKAGE_NAME, LibraryService.class.getName());
        Intent intent = new Intent(ITouchTriggerAPI.class.getName()).setComponent(component);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, this);
        return this;
    }

    @Override
    public int getSupportedSdkVersion() {
        return mSupportedSdkVersion;
    }

    @Override
    public int start(Map extras) {
        if (extras != null) {
            int result = setSettings(extras);
            if (result != SUCCESS) {
                return result;
            }
        }
        mStarted = true;
        return SUCCESS;
    }

    @Override
    public int stop() {
        if (!mStarted) {
            return INVALID_STATE;
        }
        mStarted = false;
        return SUCCESS;
    }

    // Parses every value first, so that a refused map changes nothing.
    @Override
    public int setSettings(Map extras) {
        TouchTriggerSettings settings = new TouchTriggerSettings();
        try {
            settings.setPositionX(Integer.parseInt((String) extras.get("POSITION_X")));
            settings.setPositionY(Integer.parseInt((String) extras.get("POSITION_Y")));
        } catch (NumberFormatException e) {
            return INVALID_PARAMETER;
        }
        settings.setSize((String) extras.get("IMAGE_SIZE"));
        settings.setFixed(Boolean.parseBoolean((String) extras.get("FIXED")));
        settings.setAutoStart(Boolean.parseBoolean((String) extras.get("AUTO_START")));
        if ((settings.getPositionX() < 0) || (settings.getPositionY() < 0) || !SIZES.contains(settings.getSize())) {
            return INVALID_PARAMETER;
        }
        mSettings = settings;
        return SUCCESS;
    }

    @Override
    public int getSettings(List<TouchTriggerSettings> settings) {
        settings.add(mSettings);
        return SUCCESS;
    }

    @Override
    public int isStarted() {
        return mStarted ? STARTED : NOT_STARTED;
    }
}
