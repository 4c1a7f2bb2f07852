/*
 * Copies a bundled asset named infoplay into an APK folder under the app's cache directory, then
 * copies each asset path gathered by AssetUtils to a matching place under external storage, all on
 * one background thread. A single shared instance holds the byte counter, the total and a running
 * flag. startCopy sets them, the worker thread advances the counter, and a main-looper handler
 * turns the worker's messages into listener callbacks. AssetUtils.prepareAssets should run before
 * startCopy so the file list is filled, and stop() clears the flag so the worker ends at its next
 * check.
 */
package com.cc.ccplayer.game.installer.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.cc.sdk.common.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

public class AssetCopier {
    /**
     * These are the message codes the worker thread posts to the handler, which dispatches on them
     * in handleMessage.
     */
    private static final int MSG_REPORT_PROGRESS = 100;
    private static final int MSG_REPORT_SUCCESS = 101;
    private static final int MSG_REPORT_ERROR = 102;

    /**
     * The worker thread writes this and the main thread reads it when a progress message is
     * handled, so a callback shows the count at handling time, which can be ahead of the chunk
     * that posted the message.
     */
    private long copiedBytes = 0;
    private long totalSize = 0;

    private CopyListener listener;
    /**
     * startCopy sets this flag and only stop() clears it. The worker checks it before and after
     * every read, so clearing it ends the copy within one buffer.
     */
    private volatile boolean running = false;

    private static volatile AssetCopier instance;

    /**
     * This is double-checked locking: the volatile field lets the unlocked first check see a fully
     * built instance, and the lock makes sure only one instance is created.
     */
    public static AssetCopier getInstance() {
        if (instance == null) {
            synchronized (AssetCopier.class) {
                if (instance == null) {
                    instance = new AssetCopier();
                }
            }
        }
        return instance;
    }

    /**
     * Picks the external cache directory when external storage is mounted or not removable, and
     * the internal cache otherwise. It returns an empty string when the external cache directory
     * is null or does not exist.
     */
    private static String getStorageDir(Context context) {
        String cachePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                cachePath = cacheDir.getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    public AssetCopier setListener(CopyListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * The handler is bound to the main looper, so onProgress, onFinished and onFailed always run
     * on the UI thread, while onStart runs on whichever thread calls startCopy.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REPORT_PROGRESS:
                    if (listener != null) {
                        listener.onProgress(copiedBytes, totalSize);
                    }
                    break;
                case MSG_REPORT_SUCCESS:
                    if (listener != null) {
                        String path = "";
                        // A non-String payload gives an empty path, the same value that is sent
                        // when the copy was stopped.
                        if (msg.obj instanceof String) {
                            path = (String) msg.obj;
                        }
                        listener.onFinished(path);
                    }
                    break;
                case MSG_REPORT_ERROR:
                    if (listener != null) {
                        listener.onFailed();
                    }
                    break;
            }
        }
    };

    public void startCopy(final Context context) {

        // A second call is ignored while the flag is set. Nothing here clears the flag when a copy
        // ends, so after a finish or a failure a new startCopy returns at once until stop() has
        // been called.
        if (running) {
            return;
        }

        running = true;
        // 重置当前大小
        copiedBytes = 0;
        // 获取总大小
        totalSize = AssetUtils.getTotalSize(context);
        // Reads the static list that AssetUtils.prepareAssets fills; if it was never filled, only
        // infoplay is copied.
        final List<String> files = AssetUtils.collectedFiles;
        if (listener != null) {
            listener.onStart(totalSize);
        }

        new Thread() {
            @Override
            public void run() {
                // Lowers the worker's priority so the long copy competes less with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                AssetManager assetManager = context.getAssets();
                InputStream in = null;
                RandomAccessFile out = null;

                try {
                    byte[] buffer = new byte[1024 * 4];
                    int len;

                    File destFile = null;
                    String fileAbsolutePath = "";
                    LogUtil.log("asset", "copy infoplay");
                    String parentPath = getStorageDir(context);
                    destFile = new File(parentPath + "/APK", "infoplay.apk");

                    // In rw mode RandomAccessFile keeps any existing bytes past what is written,
                    // so deleting first stops a longer old file from leaving stale data at its
                    // end.
                    if (destFile.exists()) {
                        destFile.delete();
                    }

                    destFile.getParentFile().mkdirs();
                    fileAbsolutePath = destFile.getAbsolutePath();
                    in = assetManager.open("infoplay");
                    out = new RandomAccessFile(destFile, "rw");
                    // Copies in 4 KB chunks and posts a progress message after each one; a stop
                    // leaves the file partly written.
                    while (running) {
                        len = in.read(buffer);
                        if (len <= -1 || !running) {
                            break;
                        }
                        out.write(buffer, 0, len);
                        copiedBytes += len;
                        LogUtil.log("asset", "read size:" + len);
                        handler.obtainMessage(MSG_REPORT_PROGRESS).sendToTarget();
                    }
                    in.close();
                    out.close();

                    LogUtil.log("asset", "copy obb data");
                    // Skipped when the copy was stopped during the infoplay stage or when nothing
                    // was collected.
                    if (running && !files.isEmpty()) {
                        for (String filePath : files) {
                            if (!running) {
                                break;
                            }

                            LogUtil.log("asset", "open filePath:" + filePath);
                            in = assetManager.open(filePath);

                            LogUtil.log("asset", "open filePath:" + filePath);

                            // Strips the leading sdcard/ so that sdcard/Android/obb/x.obb becomes
                            // Android/obb/x.obb under the external storage root. The substring
                            // relies on every entry starting with that prefix, which holds for
                            // lists AssetUtils builds from the sdcard root.
                            String dest = filePath.substring("sdcard/".length());
                            destFile = new File(Environment.getExternalStorageDirectory(), "/" + dest);

                            if (destFile.exists()) {
                                destFile.delete();
                            }

                            LogUtil.log("asset", "read size:" + destFile.getParentFile().exists());
                            destFile.getParentFile().mkdirs();
                            LogUtil.log("asset", "read size:" + destFile.exists());

                            out = new RandomAccessFile(destFile, "rw");
                            while (running) {
                                len = in.read(buffer);
                                if (len <= -1 || !running) {
                                    break;
                                }
                                out.write(buffer, 0, len);
                                copiedBytes += len;
                                LogUtil.log("asset", "read size:" + len);
                                LogUtil.log("asset", "mCurrentSize:" + copiedBytes);
                                LogUtil.log("asset", "copy obb:" + destFile.getAbsolutePath());
                                handler.obtainMessage(MSG_REPORT_PROGRESS).sendToTarget();
                            }
                            in.close();
                            out.close();
                            LogUtil.log("asset", "aaa:" + destFile.exists());
                        }
                    }
                    // At this point destFile still refers to the last file written, the infoplay
                    // APK when no data files were copied.
                    LogUtil.log("asset", "333:" + destFile.exists());
                    // A stopped copy still ends with a success message, but its path is empty, so
                    // listeners tell a stop apart from a finished copy by the empty string.
                    if (!running) {
                        fileAbsolutePath = "";
                    }
                    // The path reported is the infoplay APK's, not that of any data file.
                    handler.obtainMessage(MSG_REPORT_SUCCESS, fileAbsolutePath).sendToTarget();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        LogUtil.log("asset", "startCopy Exception:" + e.toString());
                    }
                    // Any failure, such as a missing asset or a folder that cannot be written,
                    // closes whatever streams are still open and reports onFailed instead of
                    // onFinished; partly written files stay in place.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }
                    handler.obtainMessage(MSG_REPORT_ERROR).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * This only clears the flag; the worker notices it at its next check and then posts success
     * with an empty path.
     */
    public void stop() {
        running = false;
    }

    public interface CopyListener {
        void onFailed();

        void onStart(long totalSize);

        void onProgress(long currentSize, long totalSize);

        void onFinished(String filePath);
    }
}
