/*
 * Runs one app session on Robolectric: installs the barcode and TouchTrigger services, gets each
 * SDK object through its creation callback, reads two presented barcodes with the software
 * trigger, starts and stops the TouchTrigger button and prints what comes back, then destroys
 * both.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mellerix.barcodemanagerservice.BarcodeManagerService;
import com.mellerix.bhtsdk.barcode.BarcodeDataReceivedEvent;
import com.mellerix.bhtsdk.barcode.BarcodeManager;
import com.mellerix.bhtsdk.barcode.BarcodeScanner;
import com.mellerix.bhtsdk.touchtrigger.TouchTriggerLibrary;
import com.mellerix.bhtsdk.touchtrigger.TouchTriggerSettings;
import com.mellerix.touchtriggerservice.LibraryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's use of the SDK, on the Robolectric device with the stand-in services installed. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Set only by the creation callbacks, as create() returns nothing.
     */
    private BarcodeManager mBarcodeManager;
    private TouchTriggerLibrary mTouchTrigger;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed before create, which throws SERVICE_NOT_INSTALLED when no version code can be
        // read for the service package.
        BarcodeManagerService scannerService = new BarcodeManagerService(2).install(1000034);
        new LibraryService(1020007).install(900000);

        BarcodeManager.create(context, manager -> mBarcodeManager = manager);
        // Runs the pending bind so onServiceConnected opens the session and calls the listener;
        // without it mBarcodeManager would still be null here.
        shadowOf(Looper.getMainLooper()).idle();
        BarcodeScanner scanner = mBarcodeManager.getBarcodeScanner();
        System.out.println("scanner: " + scanner.getInfo().getType());
        // Claim first: the trigger is refused with INVALID_STATE on an unclaimed scanner.
        scanner.claim();
        scanner.addDataListener(event -> {
            for (BarcodeDataReceivedEvent.BarcodeData data : event.getBarcodeData()) {
                System.out.println("read: " + data.getData() + " (symbology " + data.getSymbologyAim() + ")");
            }
        });
        // Each presented barcode is read by the next pressSoftwareTrigger(true), and the listener
        // prints it before that call returns.
        scannerService.present("4912345678904", "A", "]E0");
        scanner.pressSoftwareTrigger(true);
        scannerService.present("https://example.com/ä", "Q", "]Q1");
        scanner.pressSoftwareTrigger(true);

        TouchTriggerLibrary.create(context, touchTrigger -> mTouchTrigger = touchTrigger);
        shadowOf(Looper.getMainLooper()).idle();
        TouchTriggerSettings settings = new TouchTriggerSettings();
        settings.setPositionX(120);
        settings.setPositionY(640);
        settings.setSize("LARGE");
        settings.setFixed(true);
        mTouchTrigger.start(settings);
        System.out.println("TouchTrigger started: " + mTouchTrigger.isStarted());
        TouchTriggerSettings shown = mTouchTrigger.getSettings();
        System.out.println("TouchTrigger settings: x=" + shown.getPositionX() + " y=" + shown.getPositionY()
                + " size=" + shown.getSize() + " fixed=" + shown.isFixed() + " autoStart=" + shown.isAutoStart());
        mTouchTrigger.stop();
        System.out.println("TouchTrigger started: " + mTouchTrigger.isStarted());

        mTouchTrigger.destroy();
        // Destroys the scanner and unbinds the service; a later call does nothing.
        mBarcodeManager.destroy();
    }
}
