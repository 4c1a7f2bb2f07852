/*
 * Drives the shared AssetCopier singleton through a listener and checks the order of its
 * callbacks. Recorder appends each callback to calls as a string. copy() starts a copy, idles the
 * main looper until the last entry is finished or failed, and returns that entry. The copier, its
 * listener and AssetUtils.collectedFiles are all static, so tearDown stops and clears them;
 * otherwise one test would leak into the next.
 */
package com.cc.ccplayer.game.installer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AssetCopierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /** Idles the main looper, where the copier posts its callbacks, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 seconds, sleeping 10 ms between runs of the tasks posted so far. If
        // done still fails, the assert reports a timeout instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @After
    public void tearDown() {
        AssetCopier.getInstance().stop();
        AssetCopier.getInstance().setListener(null);
        AssetUtils.collectedFiles.clear();
    }

    private class Recorder implements AssetCopier.CopyListener {
        @Override
        public void onFailed() {
            calls.add("failed");
        }

        @Override
        public void onStart(long totalSize) {
            calls.add("start " + totalSize);
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            calls.add("progress " + currentSize + " " + totalSize);
        }

        @Override
        public void onFinished(String filePath) {
            calls.add("finished " + filePath);
        }
    }

    private String copy(AssetCopier.CopyListener listener) throws InterruptedException {
        AssetCopier.getInstance().setListener(listener).startCopy(app);
        idleUntil(() -> last().startsWith("finished") || last().startsWith("failed"));
        return last();
    }

    private String last() {
        // Gives an empty string before any callback, so the startsWith checks in copy() see false
        // instead of indexing an empty list.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }

    @Test
    public void copyReportsStartProgressAndApkPath() throws InterruptedException {
        AssetUtils.prepareAssets(app);
        String apk = new File(app.getExternalCacheDir(), "APK/infoplay.apk").getAbsolutePath();
        assertEquals("finished " + apk, copy(new Recorder()));
        long total = AssetUtilsTest.TOTAL_SIZE;
        // With 65 bytes of assets, the first call is "start 65" and the one just before finished
        // is "progress 65 65".
        assertEquals("start " + total, calls.get(0));
        assertEquals("progress " + total + " " + total, calls.get(calls.size() - 2));
    }

    @Test
    public void stopFromOnStartFinishesWithEmptyPath() throws InterruptedException {
        AssetUtils.prepareAssets(app);
        assertEquals("finished ", copy(new Recorder() {
            @Override
            public void onStart(long totalSize) {
                super.onStart(totalSize);
                // Stopping inside onStart still ends in onFinished, with an empty path, so the
                // recorded entry is "finished " with a trailing space.
                AssetCopier.getInstance().stop();
            }
        }));
    }

    @Test
    public void missingAssetFails() throws InterruptedException {
        // A name with no asset behind it makes the copier report onFailed.
        AssetUtils.collectedFiles.add("sdcard/missing");
        assertEquals("failed", copy(new Recorder()));
    }
}
