/*
 * These tests drive FullscreenActivity under Robolectric with native graphics, checking its menu
 * buttons, key and touch navigation, APK downloads, add-in unzipping, package broadcasts, render
 * thread and cache removal. Downloads go through a local HttpServer set as the JVM's HTTP proxy,
 * and each response waits on the release latch so a test can inspect the in-progress state first.
 * The AsyncTasks run on real threads, so results are polled with await rather than idled. drawInto
 * swaps in a SurfaceHolder proxy that draws into a bitmap and counts posted frames. tearDown stops
 * the server and clears the proxy properties.
 */
package com.solririo.bigdogupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The menu's jobs, run through FullscreenActivity as the app joins them; Robolectric stands for the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenActivityTest {
    /**
     * Package name faked as installed through the shadow package manager and expected in the
     * uninstall intent's data.
     */
    private static final String KODI = "org.xbmc.kodi";
    /**
     * The proxy handler compares the full request URI against these, which works because proxied
     * requests carry the absolute URL.
     */
    private static final String PREMIUM_URL = "http://updates-two.example/AutoUpdate/update.apk";
    private static final String ADDIN_URL = "http://downloads-one.example/server/addin.zip";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets a fresh latch; serve's handler
     * blocks on it for up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Incremented on the render thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Stays null unless serve ran, which tearDown checks.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Mounted storage lets downloads and unzipped files land under
        // getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unknown sources are allowed by default, so launch shows no toast and starts no settings
        // screen; the first test turns this off.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void launchShowsTheInstallMenuAndAsksForUnknownSources() {
        // Set before launch because the activity makes this check while starting.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        FullscreenActivity activity = launch();

        assertEquals("*** PREMIUM BUILD ***", activity.object[0].getText());
        assertEquals(PREMIUM_URL, activity.object[0].getUrl());
        assertEquals("***INSTALL KODI***", activity.object[1].getText());
        assertEquals("http://downloads-one.example/server/KODI%2018/kodi.apk", activity.object[1].getUrl());
        assertTrue(activity.object[0].isVisible() && activity.object[1].isVisible());
        // Index 5 is the progress dialog shown during downloads and unzipping, so both stay hidden
        // until a job starts.
        assertFalse(activity.object[4].isVisible() || activity.object[5].isVisible());
        for (Bitmap bitmap : new Bitmap[] {activity.background, activity.button_install,
                activity.button_install_rollover, activity.download_wave, activity.download_dialog})
            assertNotNull(bitmap);

        assertEquals("Please enable 'Allow installation of apps from unknown sources", ShadowToast.getTextOfLatestToast());
        // The settings screen is the activity started, with the toast as its prompt.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void launchWithKodiInstalledOffersItsUninstall() {
        // Installed before launch so the buttons are built with Kodi present.
        installKodi();
        FullscreenActivity activity = launch();

        assertEquals("Uninstall Kodi", activity.object[1].getText());
        assertTrue(activity.object[1].isVisible());
        // With Kodi installed the premium button is hidden and the second button turns into the
        // uninstall.
        assertFalse(activity.object[0].isVisible());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void internetCheckLogsWhetherEachHostResolves() throws Exception {
        FullscreenActivity activity = launch(); // the tests' hosts file resolves www.shop-host.example alone

        // The check runs off the main thread; the google line is asserted without its own wait, so
        // it must be logged no later than the shop-host line.
        await(() -> activity.log_text.contains("(www.shop-host.example)"));
        assertTrue(activity.log_text.contains("Internet available (www.google.com) FALSE\n"));
        // A resolved host adds a second line in InetAddress form, name then slash then address.
        assertTrue(activity.log_text.contains("Internet available (www.shop-host.example) TRUE\nwww.shop-host.example/127.0.0.1\n"));

        CheckInternet checkInternet = new CheckInternet();
        assertTrue(checkInternet.isNetworkConnected(activity));
        // Clearing the active network makes the same check report false.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(checkInternet.isNetworkConnected(activity));
    }

    @Test
    public void keysMoveOverTheButtonsAndPressTheSelectedOne() {
        installKodi();
        FullscreenActivity activity = launch();
        press(activity, KeyEvent.KEYCODE_ENTER); // the hidden placeholder is selected first: nothing to press
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each pair is a key and the SELECTED_OBJECT expected after it; for instance, right from 3
        // gives 0 and up from 0 gives 3. The walk ends on 1, the uninstall button.
        int[][] moves = {{KeyEvent.KEYCODE_DPAD_DOWN, 1}, {KeyEvent.KEYCODE_DPAD_RIGHT, 2}, {KeyEvent.KEYCODE_DPAD_DOWN, 3},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 0}, {KeyEvent.KEYCODE_DPAD_UP, 3}, {KeyEvent.KEYCODE_DPAD_LEFT, 2},
                {KeyEvent.KEYCODE_DPAD_UP, 1}};
        for (int[] move : moves) {
            press(activity, move[0]);
            assertEquals(move[1], activity.SELECTED_OBJECT);
        }
        // getNextStartedActivity consumes each intent, so every key's press is checked on its own.
        for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            press(activity, key);
            Intent uninstall = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:" + KODI, uninstall.getDataString());
        }
    }

    @Test
    public void installDownloadsThePackageAndStartsTheInstaller() throws Exception {
        // Seeded random bytes make the 65536-byte body the same on every run.
        byte[] apk = new byte[64 * 1024];
        new Random(7).nextBytes(apk);
        serve(PREMIUM_URL, apk);
        FullscreenActivity activity = launch();

        // With Kodi absent, ENTER starts the premium download, as the asserts show.
        press(activity, KeyEvent.KEYCODE_ENTER);
        Object dialog = activity.object[5];
        // The handler is still blocked on the latch here, so the dialog is up and the menu button
        // hidden.
        assertTrue(dialog.isVisible() && !activity.object[0].isVisible());
        release.countDown();

        // Peek leaves the intent queued for the getNextStartedActivity that follows.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        File apkFile = new File(Environment.getExternalStorageDirectory(), "download.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apkFile), install.getData());
        // Equal bytes show the whole body was written, not just a prefix.
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        // The pattern accepts a point or a comma, so the check holds under either locale's decimal
        // separator.
        assertTrue(dialog.getText(), dialog.getText().matches("Please wait, \\( Downloaded 0[.,]06 MB \\)"));
        // After starting the installer the activity clears DOWNLOADING and swaps the dialog back
        // for the menu.
        await(() -> !activity.DOWNLOADING && activity.object[0].isVisible() && !activity.object[5].isVisible());
    }

    @Test
    public void installFromAnUnreachableHostOrOfAMissingFileBringsTheMenuBack() throws Exception {
        // A null body makes the proxy answer 502, standing for an unreachable host.
        serve(PREMIUM_URL, null);
        FullscreenActivity activity = launch();

        press(activity, KeyEvent.KEYCODE_ENTER);
        // DOWNLOADING is already set on the press, before the server has answered.
        assertTrue(activity.DOWNLOADING);
        release.countDown();

        await(() -> !activity.DOWNLOADING && activity.object[0].isVisible() && !activity.object[5].isVisible());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN); // Kodi's package, which the host answers with 404
        press(activity, KeyEvent.KEYCODE_ENTER);
        // The latch is already open, so this request is answered at once and the Kodi button
        // returns.
        await(() -> !activity.DOWNLOADING && activity.object[1].isVisible() && !activity.object[5].isVisible());
        // Neither failure starts the installer.
        assertTrue(activity.log_text.contains("ERROR 01: FILE NOT FOUND"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unzipWritesTheEntriesUnderAndroidData() throws Exception {
        // The entry name is relative; the activity writes it under Android/data.
        serve(ADDIN_URL, zip("org.xbmc.kodi/files/addin.txt", "addin"));
        FullscreenActivity activity = launch();

        // Called directly rather than through a button press.
        activity.unzip_kodi(ADDIN_URL);
        Object dialog = activity.object[5];
        release.countDown();

        await(() -> activity.log_text.endsWith("Finished!\n"));
        File entry = new File(Environment.getExternalStorageDirectory(), "Android/data/org.xbmc.kodi/files/addin.txt");
        assertEquals("addin", new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
        // The dialog's last text shows the unzip percentage with one decimal.
        assertTrue(dialog.getText(), dialog.getText().matches("Unzipping \\d+\\.0 %"));
        assertFalse(activity.DOWNLOADING);
        assertTrue(activity.object[0].isVisible() && !activity.object[5].isVisible());
    }

    @Test
    public void unzipRefusesAnEntryOutsideAndroidData() throws Exception {
        // Resolved from Android/data, this name would land at Android/x.
        serve(ADDIN_URL, zip("../x", "outside"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs()); // as on a device
        FullscreenActivity activity = launch();

        activity.unzip_kodi(ADDIN_URL);
        release.countDown();

        await(() -> activity.log_text.contains("UNZIP ERROR 02"));
        // The refused entry leaves nothing outside Android/data.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/x").exists());
        assertFalse(activity.DOWNLOADING);
        assertTrue(activity.object[0].isVisible());
    }

    @Test
    public void packageBroadcastsRebuildTheButtons() {
        FullscreenActivity activity = launch();

        installKodi();
        // Idling the main looper runs the activity's receiver before the assert.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + KODI)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Uninstall Kodi", activity.object[1].getText());

        // Removed before the broadcast so the rebuild finds Kodi gone.
        shadowOf(context.getPackageManager()).deletePackage(KODI);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + KODI)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("***INSTALL KODI***", activity.object[1].getText());
    }

    @Test
    public void renderLoopDrawsTheMenuAndATapPressesTheDrawnButton() throws Exception {
        installKodi();
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        FullscreenActivity activity = controller.get();
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN); // selects "Uninstall Kodi"
        // Half of the 1920x1080 layout in each direction.
        Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        drawInto(controller, screen);
        // Several frames ensure the selection made above has been drawn.
        await(() -> frames.get() > 5);
        // Pausing stops the render thread, so the pixels read below no longer change.
        controller.pause();

        // The activity takes its screen size from the canvas it is given.
        assertEquals(960, activity.screen_width);
        assertEquals(540, activity.screen_height);
        assertEquals(0xFF1A2433, screen.getPixel(5, 5)); // background; the hidden dialog is not drawn
        // the 1920x1080 layout at half size: "Uninstall Kodi" at (508, 205) with the rollover, the add-in below plain
        assertEquals(0xFFFFE082, screen.getPixel(512, 209));
        // 60 pixels below at half size, 120 in the full layout.
        assertEquals(0xFFE0E0E0, screen.getPixel(512, 269));
        // Scans the 200x50 box of the selected button for a strongly red pixel, the drawn label.
        boolean label = false;
        for (int x = 508; x < 708; x++)
            for (int y = 205; y < 255; y++)
                label |= Color.red(screen.getPixel(x, y)) > 180 && Color.green(screen.getPixel(x, y)) < 100;
        assertTrue(label);

        // A point on no button starts nothing.
        tap(activity, 100, 100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Inside the uninstall button's half-size box, so the tap presses it.
        tap(activity, 600, 230);
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pauseStopsTheRenderThreadAndResumeStartsItAgain() throws Exception {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        // A small bitmap is enough; only the frame count matters here.
        drawInto(controller, Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888));
        Thread first = controller.get().mySurfaceView.thread;
        await(() -> frames.get() > 0);

        controller.pause();
        // The assert directly after pause needs pause to wait for the thread to end.
        assertFalse(first.isAlive());

        controller.resume();
        Thread second = controller.get().mySurfaceView.thread;
        // A finished Java Thread cannot be restarted, so resume must create a new one.
        assertNotSame(first, second);
        int drawn = frames.get();
        // New frames prove the second thread is drawing.
        await(() -> frames.get() > drawn);
        controller.pause();
        assertFalse(second.isAlive());
    }

    @Test
    public void deleteCacheRemovesTheCacheFolderWithItsContents() throws Exception {
        File cache = context.getCacheDir();
        File folder = new File(cache, "folder");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "inner").toPath(), new byte[] {1});
        Files.write(new File(cache, "outer").toPath(), new byte[] {2});

        // Removes nested folders and files and then the cache directory itself.
        FullscreenActivity.deleteCache(context);

        assertFalse(cache.exists());
        // deleteDir on a directory that no longer exists returns false.
        assertFalse(FullscreenActivity.deleteDir(cache));
    }

    private FullscreenActivity launch() {
        // setup runs create, start and resume.
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    private void installKodi() {
        PackageInfo kodi = new PackageInfo();
        kodi.packageName = KODI;
        shadowOf(context.getPackageManager()).installPackage(kodi);
    }

    private static void press(FullscreenActivity activity, int keyCode) {
        // Only a down event is sent; the asserts show the activity acts on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Bounded wait for what the AsyncTasks' real threads report. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 10-second bound matches the handler's latch wait.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails with a message instead of hanging when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Points the JVM's HTTP proxy at a server on this machine that, once released, serves the body for the url,
     * or answers 502 for a null body, as a proxy does for a host it cannot reach; any other url is not found (404).
     */
    private void serve(String url, byte[] body) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // If the latch is never released, the handler answers anyway after the timeout.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
            // For example, the premium URL with a null body gets 502, and the Kodi URL when only
            // the premium one is served gets 404.
            int status = !exchange.getRequestURI().toString().equals(url) ? 404 : body == null ? 502 : 200;
            // -1 sends no body; a 200 announces the exact length.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The proxy properties send every plain HTTP request to this server, so the example hosts
        // need not resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void tap(FullscreenActivity activity, float x, float y) {
        // A single down event at view coordinates.
        activity.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Pauses, hands the view a holder whose valid Surface draws into the bitmap, and resumes. */
    private void drawInto(ActivityController<FullscreenActivity> controller, Bitmap screen) {
        controller.pause();
        // Reports itself valid without any native surface behind it.
        Surface valid = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        // Only these three holder methods are answered; any other call throws.
        controller.get().mySurfaceView.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface": return valid;
                        // Each frame gets a new Canvas over the same bitmap.
                        case "lockCanvas": return new Canvas(screen);
                        // Each posted frame is counted for the tests' waits.
                        case "unlockCanvasAndPost": frames.incrementAndGet(); return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        // Resume starts the render thread with the replaced holder.
        controller.resume();
    }

    /** A zip whose one entry is stored with its sizes in the local header. */
    private static byte[] zip(String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry(name);
        // A STORED entry must have its size and CRC set before putNextEntry, so they go into the
        // local header and no data descriptor follows.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the central directory, completing the archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry);
            zip.write(data);
        }
        return bytes.toByteArray();
    }
}
