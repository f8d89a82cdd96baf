/*
 * Robolectric tests for small utilities. They cover StorageDAO's separate stored and backup slots,
 * HandlerWrapper dropping posted work, and TunekastReceiver's single registration. They also check
 * UiCalculations scaling sizes from a 320dp base and MirabexHttpUtils reporting ready, error or
 * timeout through a DataCallback. Work posted to the main looper runs only when the test idles it,
 * so each step idles before asserting.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageKeepsSavedCopyApartFromStoredData() {
        StorageDAO dao = new StorageDAO(app);
        assertTrue(dao.hasEmptyRestore(SongInfo.class));

        dao.storeData(SongInfo.class, song("stored"));
        // storeData does not fill the restore slot: it still counts as empty and restoreData gives
        // null.
        assertTrue(dao.hasEmptyRestore(SongInfo.class));
        assertNull(dao.restoreData(SongInfo.class));

        dao.backupData(SongInfo.class, song("saved"));
        assertFalse(dao.hasEmptyRestore(SongInfo.class));
        assertEquals("saved", ((SongInfo) dao.restoreData(SongInfo.class)).getUrl());
        // With true, restoreDataWithParam reads the backup slot; with false it reads the slot
        // storeData wrote.
        assertEquals("saved", ((SongInfo) dao.restoreDataWithParam(SongInfo.class, true)).getUrl());
        assertEquals("stored", ((SongInfo) dao.restoreDataWithParam(SongInfo.class, false)).getUrl());
    }

    @Test
    public void handlerWrapperDropsWorkWhenDisposedOrOwnerClosed() {
        // Single-element arrays let the anonymous classes below change values the test reads.
        final boolean[] closed = { false };
        final int[] runs = { 0 };
        Runnable count = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        HandlerWrapper wrapper = new HandlerWrapper(app, new Handler(Looper.getMainLooper()), owner(closed));

        wrapper.post(count);
        idle();
        assertEquals(1, runs[0]);

        // Closed after posting, before it runs; then posted while closed.
        wrapper.post(count);
        // The owner closes after the post but before the looper runs, and the work is still
        // dropped, so closing is checked when the task runs.
        closed[0] = true;
        idle();
        wrapper.post(count);
        idle();
        assertEquals(1, runs[0]);

        closed[0] = false;
        // After dispose posts are dropped even though the owner is open again.
        wrapper.dispose();
        wrapper.post(count);
        idle();
        assertEquals(1, runs[0]);

        // With a null owner there is nothing to close, so the work runs and the count reaches 2.
        new HandlerWrapper(app, new Handler(Looper.getMainLooper()), null).post(count);
        idle();
        assertEquals(2, runs[0]);
    }

    @Test
    public void receiverRegistersAndUnregistersOnce() {
        final int[] received = { 0 };
        TunekastReceiver receiver = new TunekastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        };
        receiver.registerReceiver(app, new IntentFilter("test.ACTION"));
        // Registering the same receiver twice still gives one delivery per broadcast.
        receiver.registerReceiver(app, new IntentFilter("test.ACTION"));
        app.sendBroadcast(new Intent("test.ACTION"));
        idle();
        assertEquals(1, received[0]);

        receiver.unregisterReceiver(app);
        // A second unregister must not throw, and no further broadcast arrives.
        receiver.unregisterReceiver(app);
        app.sendBroadcast(new Intent("test.ACTION"));
        idle();
        assertEquals(1, received[0]);
    }

    @Test
    @Config(qualifiers = "w640dp-h800dp-mdpi")
    public void uiCalculationsScalesGivenSizesOnce() {
        UiCalculations calculations = new UiCalculations();
        FrameLayout root = new FrameLayout(app);
        View view = new View(app);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 10;
        view.setLayoutParams(params);
        view.setId(7);
        root.addView(view);

        calculations.setup(7, new ViewContainer(root));
        // A second setup for the same id leaves the sizes as they are; scaling twice would turn
        // 100 into 400.
        calculations.setup(7, view);
        // A 640 px wide screen is twice the 320dp base.
        FrameLayout.LayoutParams scaled = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(200, scaled.width);
        // MATCH_PARENT is kept as it is and not multiplied.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, scaled.height);
        assertEquals(20, scaled.leftMargin);
        assertEquals(0, scaled.topMargin);

        // An id the layout does not hold is skipped.
        calculations.setup(8, new ViewContainer(root));
    }

    @Test
    public void httpUtilsDeliversDataErrorAndTimeout() throws Exception {
        MirabexHttpUtils http = new MirabexHttpUtils();
        HandlerWrapper wrapper = new HandlerWrapper(app, new Handler(Looper.getMainLooper()), null);

        File json = File.createTempFile("song", ".json");
        json.deleteOnExit();
        // The JSON holds two songs, so the SongInfo built from it reports a size of 2.
        Files.write(json.toPath(), "{\"line1\":\"Title\",\"songs\":[\"a\",\"b\"]}".getBytes("UTF-8"));
        Object[] result = new Object[2];
        http.getSongInfo(json.toURI().toString(), wrapper, record(result));
        assertEquals("ready", await(result));
        SongInfo song = (SongInfo) result[1];
        assertEquals("Title", song.getLine1());
        assertEquals(2, song.getSize());

        result[0] = null;
        // A file that does not exist ends in onError, not onTimeout.
        http.getSongInfo(new File(json.getPath() + ".missing").toURI().toString(), wrapper, record(result));
        assertEquals("error", await(result));

        // The server takes the connection and never answers.
        ServerSocket server = new ServerSocket(0);
        try {
            result[0] = null;
            http.getSongInfo("http://localhost:" + server.getLocalPort() + "/", wrapper, record(result));
            assertEquals("timeout", await(result));
        } finally {
            // Closed in finally so the port is freed even when the assertion fails.
            server.close();
        }
    }

    private static SongInfo song(String url) {
        SongInfo song = new SongInfo();
        song.setUrl(url);
        return song;
    }

    /**
     * Only isClosed matters to HandlerWrapper here; the other methods do nothing.
     */
    private static ClosableEntity owner(final boolean[] closed) {
        return new ClosableEntity() {
            public void configure(Context context, Object externalConfig) { }
            public void initialize(Context context, int timeout) { }
            public boolean isInitialized() { return true; }
            public void dispose() { }
            public boolean isClosed() { return closed[0]; }
        };
    }

    /** Puts which callback was called in result[0], what it got in result[1]. */
    private static DataCallback<SongInfo> record(final Object[] result) {
        return new DataCallback<SongInfo>() {
            public void onReady(SongInfo data) { result[1] = data; result[0] = "ready"; }
            public void onError(Exception exception) { result[0] = "error"; }
            public void onTimeout(SocketTimeoutException exception) { result[0] = "timeout"; }
        };
    }

    /** Idles the main looper until the background request has posted its outcome. */
    private static Object await(Object[] result) throws InterruptedException {
        // The real-time budget is TIMEOUT_MS plus 5000 ms, so the timeout case has room to report;
        // null comes back if no callback arrived by then.
        long end = System.currentTimeMillis() + MirabexHttpUtils.TIMEOUT_MS + 5000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return result[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
