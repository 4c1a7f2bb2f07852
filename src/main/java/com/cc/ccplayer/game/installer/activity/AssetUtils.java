/*
 * Helpers for the installer's asset copy: they format byte counts for display, check storage
 * permission and free space against a size declared in a string resource, and walk the assets
 * under sdcard to fill a static list of file paths. prepareAssets refills that list, which
 * AssetCopier then reads on its worker thread, so it should run before a copy starts.
 */
package com.cc.ccplayer.game.installer.activity;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cc.sdk.common.util.LogUtil;
import com.cc.sdk.common.util.PermissionUtil;
import com.cc.sdk.common.util.StorageUtil;
import com.cc.ccplayer.game.installer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AssetUtils {

    /**
     * When collectAssets fills this list, each entry starts with sdcard/; each prepareAssets call
     * clears the list and fills it again.
     */
    public static List<String> collectedFiles = new ArrayList<>();

    /**
     * Uses 1024-based units with one decimal above bytes: 1536 gives 1.5K and 5242880 gives 5.0M.
     * Negative sizes fall through to the G branch, so -1 prints 0.0G. The default locale decides
     * the decimal mark.
     */
    public static String formatSize(long size) {
        if (size >= 0L && size < 1024) {
            return String.format(Locale.getDefault(), "%sB", size);
        } else if (size >= 1024L && size < 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1fK", size / 1024f);
        } else if (size >= 1024L * 1024L && size < 1024L * 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1fM", size / 1024L / 1024f);
        } else {
            return String.format(Locale.getDefault(), "%.1fG", size / 1024L / 1024L / 1024f);
        }
    }

    public static void prepareAssets(Context context) {
        collectAssets(context);
    }

    /**
     * Calls the listener three times in order: permission, then space, then a summary. The space
     * check runs whether or not permission was granted, and a size equal to the free space passes.
     */
    public static void checkStorage(final Context context, @NonNull StorageCheckListener listener) {
        boolean enoughSpace = false;
        boolean hasStoragePermission;

        if (PermissionUtil.hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            listener.onPermissionResult(true);
            hasStoragePermission = true;
        } else {
            listener.onPermissionResult(false);
            hasStoragePermission = false;
        }

        long totalSize = getTotalSize(context);
        long availableSize = StorageUtil.getAvailableSize();
        if (totalSize <= availableSize) {
            listener.onSpaceResult(true, totalSize, availableSize);
            enoughSpace = true;
        } else {
            listener.onSpaceResult(false, totalSize, availableSize);
        }
        listener.onCheckDone(hasStoragePermission, enoughSpace);
    }

    /**
     * list() gives an empty array for both a file and an empty folder, so an empty folder below
     * the root is collected as if it were a file; an empty or missing root, a path without "/", is
     * not collected. An empty path is never descended.
     */
    public static void listAssets(AssetManager assetManager, String path) {
        try {
            String[] names = assetManager.list(path);// 该方法用来获取AssetManager指定的路径资源
            if (names != null && names.length > 0)// 如果为文件，则不会继续运行
            {
                if (!TextUtils.isEmpty(path)) {
                    for (String name : names) {
                        listAssets(assetManager, path + "/" + name);
                    }
                }
            } else {
                // Skips any path starting with infoplay, the asset that AssetCopier copies on its
                // own.
                if (!path.startsWith("infoplay") && path.contains("/")) {
                    LogUtil.log("asset", "collect add fileName:" + path);
                    collectedFiles.add(path);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the size declared in the text_total_size string resource, not a sum measured from
     * the assets, and AssetCopier uses it as its progress total. A non-numeric value throws
     * NumberFormatException.
     */
    public static long getTotalSize(Context context) {
        long obbSize = Long.valueOf(context.getString(R.string.text_total_size));

        LogUtil.log("asset", "getTotalSize obbSize:" + obbSize);

        return obbSize;
    }

    private static void collectAssets(Context context) {
        // Clearing first keeps repeated calls from adding each path twice.
        if (!collectedFiles.isEmpty()) {
            collectedFiles.clear();
        }
        AssetManager assetManager = context.getAssets();
        // The walk starts at the sdcard root, so every collected entry begins with sdcard/, the
        // prefix AssetCopier strips.
        listAssets(assetManager, "sdcard");
    }


    public interface StorageCheckListener {
        void onPermissionResult(boolean pass);

        void onSpaceResult(boolean pass, long totalSize, long availableSize);

        void onCheckDone(boolean permissionGranted, boolean isEnoughSpace);
    }
}
