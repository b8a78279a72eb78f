/*
 * Robolectric tests that drive UpdateDialog against a local HTTP server. setUp starts a fresh
 * server for each test, with one path serving a fixed byte array and one always answering 404.
 * Tests tap views looked up by resource name, then poll the main looper until the background
 * download's callbacks have run. Results are read back from the dialog's views, toasts, the
 * clipboard and the intents recorded by the shadow activity.
 */
package com.rallator.sdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    /**
     * 100000 bytes take many 8192-byte reads, so the progress bar passes through many values
     * before reaching 100.
     */
    private static final byte[] APK = new byte[100_000];

    static {
        // Filling with (byte) i makes neighbouring bytes differ, so a dropped, duplicated or
        // reordered chunk fails assertArrayEquals.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) i;
    }

    private Activity activity;
    private HttpServer server;
    /**
     * Counts requests to the 404 path, so the retry test can prove that a second request really
     * reached the server.
     */
    private final AtomicInteger missingHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system choose a free port; url() reads the chosen port back, so tests
        // never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/missing.apk", exchange -> {
            missingHits.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends View> T find(UpdateDialog dialog, String id) {
        return dialog.findViewById(dialog.getResId(id));
    }

    private TextView view(UpdateDialog dialog, String id) {
        return find(dialog, id);
    }

    private void tap(UpdateDialog dialog, String id) {
        view(dialog, id).performClick();
        // Idling the main looper runs the work the click posted there before any assertion looks
        // at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline. Each pass sleeps 10 ms to let the background download advance, then
        // idles the main looper so the progress and completion callbacks posted to it are
        // delivered.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertInstaller() {
        // getNextStartedActivity removes the intent it returns, so two calls check two separate
        // launches, and null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Android 7 and newer refuse a file:// Uri handed to another app.
        assertEquals(Uri.parse("content://com.ixsania.xdsy.fileprovider/download/update.apk"), intent.getData());
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void showsContentAndHidesCancelWhenUpdateIsNeeded() {
        UpdateDialog dialog = new UpdateDialog(activity, url("/app.apk"), "1. 修复问题", false);
        assertTrue(dialog.isShowing());
        assertEquals("1. 修复问题", view(dialog, "tv_update_dialog_content").getText().toString());
        assertEquals(View.VISIBLE, view(dialog, "tv_update_dialog_cancel").getVisibility());

        UpdateDialog must = new UpdateDialog(activity, url("/app.apk"), "1. 修复问题", true);
        // A required update hides cancel, so the dialog can only be dismissed by updating.
        assertEquals(View.GONE, view(must, "tv_update_dialog_cancel").getVisibility());
        assertEquals("立即更新", view(must, "tv_update_dialog_ok").getText().toString());

        // Empty content leaves the dialog unshown.
        assertFalse(new UpdateDialog(activity, url("/app.apk"), "", false).isShowing());
    }

    @Test
    public void cancelDismissesAndTellsTheListener() {
        UpdateDialog dialog = new UpdateDialog(activity, url("/app.apk"), "1. 修复问题", false);
        AtomicInteger cancels = new AtomicInteger();
        dialog.setOnCancelClickListener(cancels::incrementAndGet);
        tap(dialog, "tv_update_dialog_cancel");
        assertFalse(dialog.isShowing());
        assertEquals(1, cancels.get());
    }

    @Test
    public void addressViewCopiesTheUrl() {
        UpdateDialog dialog = new UpdateDialog(activity, url("/app.apk"), "1. 修复问题", false);
        tap(dialog, "tv_update_dialog_url");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url("/app.apk"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("下载地址已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstallerOnEachTap() throws Exception {
        UpdateDialog dialog = new UpdateDialog(activity, url("/app.apk"), "1. 修复问题", false);
        tap(dialog, "tv_update_dialog_ok");
        // The OK label changes to the install text only after the download finishes, so this is
        // the completion signal.
        waitFor(() -> "立即安装".contentEquals(view(dialog, "tv_update_dialog_ok").getText()));
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertInstaller();
        assertEquals(View.GONE, view(dialog, "tv_update_dialog_cancel").getVisibility());
        assertEquals("复制下载地址", view(dialog, "tv_update_dialog_url").getText().toString());
        ProgressBar progress = find(dialog, "pb_update_dialog_url");
        // Progress reaches exactly 100 because the server sends a Content-Length, so done * 100 /
        // total ends at 100.
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // The second tap asserts the installer at once, without waiting, so the existing file is
        // reused and nothing is downloaded again.
        tap(dialog, "tv_update_dialog_ok");
        assertInstaller();

        // With the file gone, the dialog must check for it, start no installer, show a toast and
        // reset the label, so the next tap downloads again.
        assertTrue(apk.delete());
        tap(dialog, "tv_update_dialog_ok");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("安装包损坏或不存在，请重新下载", ShadowToast.getTextOfLatestToast());
        assertEquals("立即更新", view(dialog, "tv_update_dialog_ok").getText().toString());
    }

    @Test
    public void failedDownloadToastsAndCanBeTriedAgain() throws Exception {
        UpdateDialog dialog = new UpdateDialog(activity, url("/missing.apk"), "1. 修复问题", true);
        tap(dialog, "tv_update_dialog_ok");
        // Toast count is used as the signal because a failed download leaves the label unchanged.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("更新失败，请重试或复制下载地址到浏览器下载", ShadowToast.getTextOfLatestToast());
        assertEquals("立即更新", view(dialog, "tv_update_dialog_ok").getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(dialog, "tv_update_dialog_ok");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Two hits show that the retry sent a new request rather than repeating the earlier
        // failure.
        assertEquals(2, missingHits.get());

        // A string that is not a URL fails before any connection is made, and it must still end in
        // the same failure toast as the HTTP error.
        tap(new UpdateDialog(activity, "not a url", "1. 修复问题", true), "tv_update_dialog_ok");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("更新失败，请重试或复制下载地址到浏览器下载", ShadowToast.getTextOfLatestToast());
    }
}
