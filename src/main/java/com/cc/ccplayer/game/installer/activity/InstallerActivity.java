/*
 * Shows the install's status in one TextView while storage is checked and assets are copied.
 * checkStorage calls back with the permission result, then the space result, then onCheckDone.
 * Only when both checks passed are the assets collected and the shared AssetCopier started, and
 * its callbacks reach the screen through copyListener. A refusal asks for the permissions again, a
 * grant reruns the whole check, and onDestroy stops the singleton copier.
 */
package com.cc.ccplayer.game.installer.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cc.sdk.common.util.LogUtil;
import com.cc.sdk.common.util.PermissionUtil;

/**
 * Checks storage, collects the assets and copies them, saying on screen where the install stands.
 */
public class InstallerActivity extends Activity implements AssetUtils.StorageCheckListener {
    private static final int REQUEST_STORAGE = 1;
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TextView statusView;

    private final AssetCopier.CopyListener copyListener = new AssetCopier.CopyListener() {
        @Override
        public void onFailed() {
            show("Copy failed");
        }

        @Override
        public void onStart(long totalSize) {
            // Shows 0 of the total, so the first callback already reads as progress.
            onProgress(0, totalSize);
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            show("Copying " + AssetUtils.formatSize(currentSize) + " / " + AssetUtils.formatSize(totalSize));
        }

        @Override
        public void onFinished(String filePath) {
            // An empty path means stop() ended the copy early.
            show(filePath.isEmpty() ? "Copy stopped" : "Installed: " + filePath);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
        AssetUtils.checkStorage(this, this);
    }

    @Override
    protected void onDestroy() {
        // Stopping the singleton here is what lets a new launch copy again.
        AssetCopier.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public void onPermissionResult(boolean pass) {
        if (!pass) {
            show("Storage permission needed");
            // The answer arrives in onRequestPermissionsResult. onCheckDone still follows with a
            // false permission flag and starts nothing.
            requestPermissions(STORAGE_PERMISSIONS, REQUEST_STORAGE);
        }
    }

    @Override
    public void onSpaceResult(boolean pass, long totalSize, long availableSize) {
        if (!pass) {
            show("Not enough space: needs " + AssetUtils.formatSize(totalSize) + ", free "
                    + AssetUtils.formatSize(availableSize));
        }
    }

    @Override
    public void onCheckDone(boolean permissionGranted, boolean isEnoughSpace) {
        if (permissionGranted && isEnoughSpace) {
            // The copier copies what prepareAssets puts in collectedFiles, so this call must come
            // first. Repeated calls add no duplicates.
            AssetUtils.prepareAssets(this);
            AssetCopier.getInstance().setListener(copyListener).startCopy(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant checks again, so a refusal asks no more.
        if (requestCode == REQUEST_STORAGE && PermissionUtil.hasPermissions(this, STORAGE_PERMISSIONS)) {
            AssetUtils.checkStorage(this, this);
        }
    }

    private void show(String status) {
        statusView.setText(status);
        LogUtil.log("installer", status);
    }
}
