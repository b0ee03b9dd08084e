package com.mellerix.bhtsdk.touchtrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.mellerix.bhtsdk.touchtrigger.TouchTriggerException.ErrorCode;
import com.mellerix.touchtriggerservice.LibraryService;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TouchTriggerLibraryTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TouchTriggerLibrary mTouchTrigger;

    /**
     * Version code 900000 is the lowest that passes the check; the create test shows 899999
     * failing. The callback stores the instance in mTouchTrigger, and idling the main looper makes
     * that callback run before the field is read, so the helper does not return null.
     */
    private TouchTriggerLibrary create(int supportedSdkVersion) throws TouchTriggerException {
        new LibraryService(supportedSdkVersion).install(900000);
        TouchTriggerLibrary.create(mContext, touchTrigger -> mTouchTrigger = touchTrigger);
        shadowOf(Looper.getMainLooper()).idle();
        return mTouchTrigger;
    }

    /**
     * Fails the test unless the call throws TouchTriggerException, and returns that exception's
     * error code so the caller can compare it.
     */
    private static ErrorCode code(ThrowingRunnable call) {
        return assertThrows(TouchTriggerException.class, call).getErrorCode();
    }

    /**
     * Position y is always 300 and autoStart is always on. Fixed is left at the
     * TouchTriggerSettings default, which the settings test reads back as false.
     */
    private static TouchTriggerSettings settings(int x, String size) {
        TouchTriggerSettings settings = new TouchTriggerSettings();
        settings.setPositionX(x);
        settings.setPositionY(300);
        settings.setSize(size);
        settings.setAutoStart(true);
        return settings;
    }

    @Test
    public void create() throws Exception {
        // No service package is installed yet, so creation fails straight away, without calling
        // the callback.
        assertEquals(ErrorCode.SERVICE_NOT_INSTALLED, code(() -> TouchTriggerLibrary.create(mContext, t -> { })));
        new LibraryService(1020007).install(899999);
        assertEquals(ErrorCode.SERVICE_VERSION_TOO_OLD, code(() -> TouchTriggerLibrary.create(mContext, t -> { })));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 to reach the OS version check. The finally block restores it, so
        // later tests in the same process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(ErrorCode.OS_VERSION_TOO_OLD, code(() -> TouchTriggerLibrary.create(mContext, t -> { })));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(create(1020007).isStarted());
    }

    @Test
    public void startAndStop() throws Exception {
        TouchTriggerLibrary touchTrigger = create(1020007);
        touchTrigger.start(settings(40, "SMALL"));
        assertTrue(touchTrigger.isStarted());
        assertEquals("SMALL", touchTrigger.getSettings().getSize());
        touchTrigger.stop();
        assertFalse(touchTrigger.isStarted());
        assertEquals(ErrorCode.INVALID_STATE, code(touchTrigger::stop));
        // Start with no settings still shows the button.
        touchTrigger.start(null);
        assertTrue(touchTrigger.isStarted());
        // Creation succeeds against a service that demands SDK version 1030000, but start is
        // refused, so the library's SDK version is expected to be below that.
        assertEquals(ErrorCode.SDK_VERSION_TOO_OLD, code(() -> create(1030000).start(null)));
    }

    @Test
    public void settings() throws Exception {
        TouchTriggerLibrary touchTrigger = create(1020007);
        touchTrigger.setSettings(settings(120, "LARGE"));
        TouchTriggerSettings kept = touchTrigger.getSettings();
        assertEquals(120, kept.getPositionX());
        assertEquals(300, kept.getPositionY());
        assertEquals("LARGE", kept.getSize());
        assertFalse(kept.isFixed());
        assertTrue(kept.isAutoStart());
        // A negative x is refused.
        assertEquals(ErrorCode.INVALID_PARAMETER, code(() -> touchTrigger.setSettings(settings(-1, "LARGE"))));
        // HUGE is not one of the service's sizes, so the start fails; the next lines check that it
        // neither shows the button nor replaces the stored x of 120.
        assertEquals(ErrorCode.INVALID_PARAMETER, code(() -> touchTrigger.start(settings(0, "HUGE"))));
        assertFalse(touchTrigger.isStarted());
        assertEquals(120, touchTrigger.getSettings().getPositionX());
    }

    @Test
    public void destroy() throws Exception {
        TouchTriggerLibrary touchTrigger = create(1020007);
        touchTrigger.destroy();
        // A second destroy must not throw. After destroy, both start and getSettings report
        // SERVICE_HAS_STOPPED.
        touchTrigger.destroy();
        assertEquals(ErrorCode.SERVICE_HAS_STOPPED, code(() -> touchTrigger.start(null)));
        assertEquals(ErrorCode.SERVICE_HAS_STOPPED, code(touchTrigger::getSettings));
    }
}
