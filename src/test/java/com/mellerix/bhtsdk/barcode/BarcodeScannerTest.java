/*
 * Exercises BarcodeScanner on Robolectric against a BarcodeManagerService object that each test
 * installs, reaching the scanner the way an app does: connect() calls BarcodeManager.create and
 * idles the main looper so the bound connection opens a session. mService is the service the test
 * presents barcodes to, so a test that needs another service replaces it before install, connect
 * or claimed. Two subclasses change the service: one answers claims and SQRC key deletion with a
 * chosen result code, the other records the OCR and image listeners it holds. Most tests present a
 * barcode, press the software trigger and check what the listeners got right after the call.
 */
package com.mellerix.bhtsdk.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.Looper;
import android.os.SharedMemory;

import com.mellerix.barcodemanagerservice.BarcodeManagerService;
import com.mellerix.barcodemanagerservice.IImageReceivedListener;
import com.mellerix.barcodemanagerservice.IOCRDataListener;
import com.mellerix.bhtsdk.barcode.BarcodeException.ErrorCode;
import com.mellerix.bhtsdk.barcode.BarcodeScanner.OperationMode;
import com.mellerix.bhtsdk.barcode.BarcodeScannerInfo.BarcodeScannerType;
import com.mellerix.bhtsdk.barcode.ScannerStatusChangedEvent.ScannerStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    /**
     * Version code installed for the service; ocrData shows that one less makes an OCR-enabled
     * claim fail with SERVICE_VERSION_TOO_OLD.
     */
    private static final long OCR_VERSION = 1000034;
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Each test starts with this service not yet installed, which getScanner relies on to see
     * SERVICE_NOT_INSTALLED; built with 1 instead, the scanner reports TYPE_1D.
     */
    private BarcodeManagerService mService = new BarcodeManagerService(2);
    private BarcodeManager mManager;
    /**
     * Data of every read the shared listener receives, in arrival order.
     */
    private final List<String> mReads = new ArrayList<>();
    private final BarcodeScanner.BarcodeDataListener mDataListener =
            event -> event.getBarcodeData().forEach(data -> mReads.add(data.getData()));

    // A session of an app, bound to the installed service as BarcodeManager.create binds it.
    private BarcodeScanner connect() throws BarcodeException {
        BarcodeManager.create(mContext, manager -> mManager = manager);
        // Without idling, the bind has not reached onServiceConnected and mManager is still null
        // or the previous session's manager, so a second connect would return the first scanner.
        shadowOf(Looper.getMainLooper()).idle();
        return mManager.getBarcodeScanner();
    }

    private BarcodeScanner claimed() throws BarcodeException {
        // Installs whichever service mService holds at the time, so tests that swap it must do so
        // before calling this.
        mService.install(OCR_VERSION);
        BarcodeScanner scanner = connect();
        scanner.claim();
        scanner.addDataListener(mDataListener);
        return scanner;
    }

    /**
     * Fails the test unless the call throws BarcodeException, and returns its code for comparison.
     */
    private static ErrorCode code(ThrowingRunnable call) {
        return assertThrows(BarcodeException.class, call).getErrorCode();
    }

    // Answers each claim and SQRC key deletion with the result code given.
    private static class RefusingService extends BarcodeManagerService {
        /**
         * Result code returned by both overridden calls; the session opened by connect is not
         * affected.
         */
        int mCode;

        RefusingService() {
            super(2);
        }

        @Override
        public int claim(long id, Map settings) {
            return mCode;
        }

        @Override
        public int deleteSQRCEncryptKeys(long id) {
            return mCode;
        }
    }

    // Holds the OCR and image listeners that are registered with it, as the device's service does.
    private static class HoldingService extends BarcodeManagerService {
        /**
         * Listeners currently registered and not yet removed; it is empty after destroy only if
         * each added one was removed.
         */
        final Set<IInterface> mHeld = new HashSet<>();

        HoldingService() {
            super(2);
        }

        @Override
        public int addOCRDataListener(long id, IOCRDataListener listener) {
            mHeld.add(listener);
            return super.addOCRDataListener(id, listener);
        }

        @Override
        public int removeOCRDataListener(long id, IOCRDataListener listener) {
            mHeld.remove(listener);
            return super.removeOCRDataListener(id, listener);
        }

        @Override
        public int addImageListener(long id, IImageReceivedListener listener) {
            mHeld.add(listener);
            return super.addImageListener(id, listener);
        }

        @Override
        public int removeImageListener(long id, IImageReceivedListener listener) {
            mHeld.remove(listener);
            return super.removeImageListener(id, listener);
        }
    }

    @Test
    public void getScanner() throws Exception {
        // Nothing is installed yet, so create throws before binding.
        assertEquals(ErrorCode.SERVICE_NOT_INSTALLED, code(() -> connect()));
        mService = new BarcodeManagerService(1);
        mService.install(OCR_VERSION);
        assertEquals(BarcodeScannerType.TYPE_1D, connect().getInfo().getType());
    }

    @Test
    public void claimAndRelease() throws Exception {
        mService.install(OCR_VERSION);
        BarcodeScanner first = connect();
        BarcodeScanner second = connect();
        first.claim(OperationMode.NORMAL_OPERATION);
        // While first holds the scanner, a plain claim from another session fails.
        assertEquals(ErrorCode.INVALID_STATE, code(second::claim));
        // A priority is a system app's only: another app's is lowered to 0.
        assertEquals(ErrorCode.INVALID_STATE, code(() -> second.claim(1)));
        // Utils.isSystemApp reads this flag through the application context given to create;
        // Robolectric builds a fresh application for each test, so it does not carry over.
        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        second.claim(1);
        // The priority claim of second took the scanner, so first's close finds it already closed.
        assertEquals(ErrorCode.ALREADY_CLOSED, code(first::close));
        second.close();
        // With second closed, first can claim again.
        first.claim();
        first.close();
    }

    @Test
    public void claimRefusals() throws Exception {
        RefusingService service = new RefusingService();
        service.install(OCR_VERSION);
        BarcodeScanner scanner = connect();
        // 14 maps to SCANNER_IN_SQRC_SETTING_MODE; the message must name both operation and mode,
        // as makeModeErrorMessage with that code and "claim" does: claim() is not available while
        // the scanner is in SQRC setting mode.
        service.mCode = 14;
        BarcodeException e = assertThrows(BarcodeException.class, scanner::claim);
        assertEquals(ErrorCode.SCANNER_IN_SQRC_SETTING_MODE, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().contains("claim") && e.getMessage().contains("SQRC"));
        service.mCode = 15;
        assertTrue(assertThrows(BarcodeException.class, scanner::claim).getMessage().contains("FW update"));
        // 10 and 20 both map to SERVICE_NOT_INSTALLED, but only 10 gets its own message about the
        // StartupSettings.
        service.mCode = 10;
        assertEquals("The StartupSettings must be installed.", assertThrows(BarcodeException.class, scanner::claim).getMessage());
        service.mCode = 20;
        assertEquals(ErrorCode.SERVICE_NOT_INSTALLED, code(scanner::claim));
        service.mCode = 11;
        e = assertThrows(BarcodeException.class, scanner::claim);
        assertEquals(ErrorCode.SERVICE_VERSION_TOO_OLD, e.getErrorCode());
        assertTrue(e.getMessage().contains(BarcodeManagerService.STARTUP_SETTINGS_VERSION + " or newer"));
        // 13 maps to PARAMETER_ERROR in getErrorCode, yet claim reports it as
        // IllegalArgumentException rather than BarcodeException.
        service.mCode = 13;
        assertThrows(IllegalArgumentException.class, scanner::claim);
        // 9 maps to DATA_IO; the key deletion reports it with a retry message.
        service.mCode = 9;
        assertEquals("Failed to delete SQRC encrypt key. Please try again later.",
                assertThrows(BarcodeException.class, () -> scanner.deleteSQRCEncryptKeys(mContext)).getMessage());
    }

    @Test
    public void barcodeData() throws Exception {
        mService.install(OCR_VERSION);
        BarcodeScanner scanner = connect();
        BarcodeScannerSettings settings = new BarcodeScannerSettings();
        // Set before claim, since settings reach the service with the next claim; the read's bytes
        // are decoded with this charset.
        settings.decode.charset = Charset.forName("Shift_JIS");
        scanner.setSettings(settings);
        scanner.claim();
        List<BarcodeDataReceivedEvent.BarcodeData> reads = new ArrayList<>();
        BarcodeScanner.BarcodeDataListener listener = event -> reads.addAll(event.getBarcodeData());
        scanner.addDataListener(listener);
        mService.present("在庫-0042", "Q", "]Q1");
        scanner.pressSoftwareTrigger(true);
        assertEquals("在庫-0042", reads.get(0).getData());
        assertEquals("Q", reads.get(0).getSymbologyDenso());
        assertEquals("]Q1", reads.get(0).getSymbologyAim());
        scanner.removeDataListener(listener);
        // The trigger no longer reports to the removed listener, so the count stays 1.
        scanner.pressSoftwareTrigger(true);
        assertEquals(1, reads.size());
    }

    @Test
    public void softwareTrigger() throws Exception {
        mService.install(OCR_VERSION);
        BarcodeScanner scanner = connect();
        // Pressing before claim is refused.
        assertEquals(ErrorCode.INVALID_STATE, code(() -> scanner.pressSoftwareTrigger(true)));
        scanner.claim();
        scanner.addDataListener(mDataListener);
        mService.present("4912345678904", "A", "]E0");
        // Only a press with true reads; false delivers nothing.
        scanner.pressSoftwareTrigger(false);
        assertEquals(List.of(), mReads);
        scanner.pressSoftwareTrigger(true);
        assertEquals(List.of("4912345678904"), mReads);
    }

    @Test
    public void statusEvents() throws Exception {
        mService.install(OCR_VERSION);
        // Two sessions on the same service; watcher only listens and never claims.
        BarcodeScanner watcher = connect();
        BarcodeScanner other = connect();
        List<ScannerStatusChangedEvent> events = new ArrayList<>();
        BarcodeScanner.ScannerStatusListener listener = events::add;
        watcher.addStatusListener(listener);
        other.claim();
        other.close();
        // One event per change: CLAIMED carrying other's unique id and supplement 0, then CLOSED.
        assertEquals(2, events.size());
        assertEquals(ScannerStatus.CLAIMED, events.get(0).getStatus());
        assertEquals(other.getUniqueId(), events.get(0).getPartnerId());
        assertEquals(0, events.get(0).getSupplement());
        assertEquals(ScannerStatus.CLOSED, events.get(1).getStatus());
        watcher.removeStatusListener(listener);
        // After removal, a further claim adds no event.
        other.claim();
        assertEquals(2, events.size());
    }

    @Test
    public void scannerSettings() throws Exception {
        mService.install(OCR_VERSION);
        BarcodeScanner scanner = connect();
        BarcodeScannerSettings settings = new BarcodeScannerSettings();
        // setSettings refuses a null charset.
        settings.decode.charset = null;
        assertThrows(IllegalArgumentException.class, () -> scanner.setSettings(settings));
        settings.decode.charset = Charset.forName("ISO-8859-1");
        settings.decode.symbologies.ocr.enabled = true;
        scanner.setSettings(settings);
        // BarcodeScannerSettings has no equals of its own, so this checks that getSettings returns
        // the very object passed.
        assertEquals(settings, scanner.getSettings());
        mService = new BarcodeManagerService(1);
        mService.install(OCR_VERSION);
        // On a scanner reporting TYPE_1D the same settings fail, since OCR is accepted only for
        // TYPE_2D and TYPE_2D_LONG.
        assertThrows(IllegalArgumentException.class, () -> connect().setSettings(settings));
    }

    @Test
    public void powerOffDelay() throws Exception {
        BarcodeScanner scanner = claimed();
        // The delay starts at 0; negative values are refused.
        assertEquals(0, scanner.getPowerOffDelayTime());
        scanner.setPowerOffDelayTime(45);
        assertEquals(45, scanner.getPowerOffDelayTime());
        assertThrows(IllegalArgumentException.class, () -> scanner.setPowerOffDelayTime(-1));
    }

    @Test
    public void triggerFastResponse() throws Exception {
        BarcodeScanner scanner = claimed();
        // The mode reads back as set, true and then false.
        scanner.setTriggerFastResponseMode(true);
        assertTrue(scanner.getTriggerFastResponseMode());
        scanner.setTriggerFastResponseMode(false);
        assertEquals(false, scanner.getTriggerFastResponseMode());
    }

    @Test
    public void sensorOffDelay() throws Exception {
        BarcodeScanner scanner = claimed();
        // Starts at 100; 300 is accepted and 301 refused, and -1 is refused too.
        assertEquals(100, scanner.getSensorOffDelayTime());
        scanner.setSensorOffDelayTime(300);
        assertEquals(300, scanner.getSensorOffDelayTime());
        assertThrows(IllegalArgumentException.class, () -> scanner.setSensorOffDelayTime(301));
        assertThrows(IllegalArgumentException.class, () -> scanner.setSensorOffDelayTime(-1));
    }

    @Test
    public void deleteSqrcKeys() throws Exception {
        mService.install(OCR_VERSION);
        BarcodeScanner scanner = connect();
        // Deleting keys needs a claim on this scanner.
        assertEquals(ErrorCode.INVALID_STATE, code(() -> scanner.deleteSQRCEncryptKeys(mContext)));
        scanner.claim();
        scanner.deleteSQRCEncryptKeys(mContext);
        // A 1D scanner has no SQRC keys: the call does nothing, claimed or not.
        mService = new BarcodeManagerService(1);
        mService.install(OCR_VERSION);
        connect().deleteSQRCEncryptKeys(mContext);
    }

    /**
     * Records every image handed to it, Bitmap or SharedMemory, in one list; isDecoded is the only
     * difference between the two listeners the images test adds, and isOcr is always false here.
     */
    private static class Images implements BarcodeScanner.ImageDataListener {
        final boolean mDecoded;
        final List<Object> mImages = new ArrayList<>();

        Images(boolean decoded) {
            mDecoded = decoded;
        }

        public void onImageReceived(SharedMemory memory) {
            mImages.add(memory);
        }

        public void onBitmapReceived(Bitmap bitmap) {
            mImages.add(bitmap);
        }

        public boolean isDecoded() {
            return mDecoded;
        }

        public boolean isOcr() {
            return false;
        }
    }

    @Test
    public void images() throws Exception {
        BarcodeScanner scanner = claimed();
        Images decoded = new Images(true);
        Images finder = new Images(false);
        scanner.addImageListener(decoded);
        scanner.addImageListener(finder);
        // One trigger gives each listener two entries; the decoded one's first is a Bitmap as wide
        // as the text is long, 3 for ABC, and the other's second is shared memory holding the
        // text's bytes.
        mService.present("ABC", "D", "]A0");
        scanner.pressSoftwareTrigger(true);
        assertEquals(3, ((Bitmap) decoded.mImages.get(0)).getWidth());
        SharedMemory frame = (SharedMemory) finder.mImages.get(1);
        byte[] bytes = new byte[3];
        frame.mapReadOnly().get(bytes);
        assertArrayEquals("ABC".getBytes(), bytes);
        scanner.removeImageListener(decoded);
        scanner.removeImageListener(finder);
        scanner.pressSoftwareTrigger(true);
        // Still 2 after removing both and pressing again, so removal stops delivery.
        assertEquals(2, decoded.mImages.size());
    }

    @Test
    public void rawImages() throws Exception {
        BarcodeScanner scanner = claimed();
        List<RawImageDataReceivedEvent> events = new ArrayList<>();
        BarcodeScanner.RawImageDataListener listener = events::add;
        scanner.addRawImageDataListener(listener);
        mService.present("LOT-7", "D", "]A0");
        scanner.pressSoftwareTrigger(true);
        // Width 5 for the five characters of LOT-7, as 3 was for ABC.
        assertEquals(5, events.get(0).getImage().getWidth());
        scanner.removeRawImageDataListener(listener);
        scanner.pressSoftwareTrigger(true);
        assertEquals(1, events.size());
    }

    @Test
    public void ocrData() throws Exception {
        // One version below OCR_VERSION: an OCR-enabled claim is refused, and installing
        // OCR_VERSION lets the same scanner claim without reconnecting.
        mService.install(OCR_VERSION - 1);
        BarcodeScanner scanner = connect();
        BarcodeScannerSettings settings = new BarcodeScannerSettings();
        settings.decode.symbologies.ocr.enabled = true;
        scanner.setSettings(settings);
        assertEquals(ErrorCode.SERVICE_VERSION_TOO_OLD, code(scanner::claim));
        mService.install(OCR_VERSION);
        scanner.claim();
        List<OCRDataReceivedEvent> events = new ArrayList<>();
        BarcodeScanner.OCRDataListener listener = events::add;
        scanner.addOCRDataListener(listener);
        mService.present("EXP 2027/03", "", "");
        scanner.pressSoftwareTrigger(true);
        OCRDataReceivedEvent.OCRData data = events.get(0).getOCRData().get(0);
        assertEquals("EXP 2027/03", data.getCharacterCandidate(0));
        assertNotNull(data.getResultImage());
        scanner.removeOCRDataListener(listener);
        scanner.pressSoftwareTrigger(true);
        assertEquals(1, events.size());
    }

    @Test
    public void ocrSettingsAndProfile() throws Exception {
        BarcodeScanner scanner = claimed();
        OCRSettings ocrSettings = new OCRSettings();
        // OCRSettings.checkValidity refuses a null dictionaryType.
        ocrSettings.dictionaryType = null;
        assertThrows(IllegalArgumentException.class, () -> scanner.setOcrSettings(ocrSettings));
        ocrSettings.dictionaryType = OCRSettings.DICTIONARY_TYPE.USER;
        ocrSettings.format = "NNNN/NN";
        scanner.setOcrSettings(ocrSettings);
        assertEquals(ocrSettings, scanner.getOcrSettings());
        scanner.selectOCRProfile("/sdcard/ocr/expiry.prof");
        assertEquals("/sdcard/ocr/expiry.prof", scanner.getSettings().decode.symbologies.ocr.profilePath);
        File export = new File(mFolder.getRoot(), "profile.txt");
        // The export holds key=value lines: the profile path, the format, and the dictionary type
        // by its service name, user for USER.
        scanner.exportOCRProfile(export.getPath());
        List<String> lines = Files.readAllLines(export.toPath());
        assertTrue(lines.toString(), lines.containsAll(List.of("profile=/sdcard/ocr/expiry.prof", "ocr.format=NNNN/NN", "ocr.dictionaryType=user")));
        // Exporting to the folder itself, a directory, fails with DATA_IO.
        assertEquals(ErrorCode.DATA_IO, code(() -> scanner.exportOCRProfile(mFolder.getRoot().getPath())));
    }

    @Test
    public void ocrDictionary() throws Exception {
        BarcodeScanner scanner = claimed();
        File in = mFolder.newFile("in.txt");
        Files.write(in.toPath(), List.of("A1", "B2"));
        File out = new File(mFolder.getRoot(), "out.txt");
        // The two null arguments are accepted; the dictionary built from in.txt is written to
        // out.txt line for line.
        scanner.createOCRDictionary(OCRSettings.DICTIONARY_TYPE.USER, null, null, in.getPath(), out.getPath());
        assertEquals(List.of("A1", "B2"), Files.readAllLines(out.toPath()));
        // Exporting prefixes each entry with its dictionary name and a tab; after
        // allClearOCRDictionary the export is empty.
        scanner.exportOCRDictionary(out.getPath());
        assertEquals(List.of("user\tA1", "user\tB2"), Files.readAllLines(out.toPath()));
        scanner.allClearOCRDictionary(OCRSettings.DICTIONARY_TYPE.USER);
        scanner.exportOCRDictionary(out.getPath());
        assertEquals(List.of(), Files.readAllLines(out.toPath()));
        // A missing input file fails with DATA_IO.
        assertEquals(ErrorCode.DATA_IO, code(() -> scanner.createOCRDictionary(
                OCRSettings.DICTIONARY_TYPE.STANDARD, null, null, "/missing", out.getPath())));
    }

    @Test
    public void disableScan() throws Exception {
        BarcodeScanner scanner = claimed();
        mService.present("X-1", "D", "]A0");
        // While scanning is disabled the trigger reads nothing; the barcode stays presented, so
        // re-enabling reads it on the next press.
        scanner.disableScan(true);
        scanner.pressSoftwareTrigger(true);
        assertEquals(List.of(), mReads);
        scanner.disableScan(false);
        scanner.pressSoftwareTrigger(true);
        assertEquals(List.of("X-1"), mReads);
    }

    @Test
    public void serviceRestart() throws Exception {
        BarcodeScanner scanner = claimed();
        List<RawImageDataReceivedEvent> images = new ArrayList<>();
        scanner.addRawImageDataListener(images::add);
        // The service restarts: a new instance, knowing nothing, connects again.
        mService = new BarcodeManagerService(2);
        mService.install(OCR_VERSION);
        // The new service is connected through the same ServiceConnection bound by claimed(); that
        // manager already has a scanner, so it calls setBinder, and no claim or listener is added
        // again here.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(BarcodeManagerService.PACKAGE_NAME, BarcodeManagerService.class.getName()), mService);
        mService.present("after-restart", "D", "]A0");
        scanner.pressSoftwareTrigger(true);
        assertEquals(List.of("after-restart"), mReads);
        // The raw-image listener added before the restart also got the read.
        assertEquals(1, images.size());
    }

    @Test
    public void destroy() throws Exception {
        mService = new HoldingService();
        BarcodeScanner scanner = claimed();
        scanner.addOCRDataListener(event -> { });
        scanner.addRawImageDataListener(event -> { });
        BarcodeManager manager = mManager;
        BarcodeScanner other = connect();
        // The first scanner is still claimed, so the second session is refused.
        assertEquals(ErrorCode.INVALID_STATE, code(other::claim));
        manager.destroy();
        assertNull(scanner.getInfo());
        assertNull(manager.getBarcodeScanner());
        // Destroy removed every OCR and image listener the service held.
        assertEquals(Set.of(), ((HoldingService) mService).mHeld);
        // The claim was released too, so the other session can now claim.
        other.claim();
        manager.destroy();
        // The second destroy does nothing, so only one connection was unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
