/*
 * Launches InstallerActivity under Robolectric, follows it until the screen says Installed, then
 * checks the copied bytes. waitForInstall reads the status TextView and idles the main looper
 * through AssetCopierTest.idleUntil. assertCopied reads an asset in full and compares it with the
 * file on disk. tearDown destroys the activity, whose onDestroy stops the copier, and clears the
 * static listener and collected list so the tests stay apart.
 */
package com.cc.ccplayer.game.installer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<InstallerActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
        AssetCopier.getInstance().setListener(null);
        AssetUtils.collectedFiles.clear();
    }

    private String waitForInstall() throws InterruptedException {
        // The activity sets its TextView as the whole content view, so it is the first child of
        // the content frame.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextView status = (TextView) content.getChildAt(0);
        // Only Installed ends the wait; a failure or stop message runs into the 10-second timeout.
        AssetCopierTest.idleUntil(() -> status.getText().toString().startsWith("Installed"));
        return status.getText().toString();
    }

    private void assertCopied(String asset, File target) throws IOException {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(asset)) {
            byte[] buffer = new byte[4096];
            // Reads 4096 bytes at a time until read returns -1.
            for (int len; (len = in.read(buffer)) != -1; ) {
                expected.write(buffer, 0, len);
            }
        }
        assertArrayEquals(asset, expected.toByteArray(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void launchWithPermissionsInstallsApkAndObb() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        File apk = new File(app.getExternalCacheDir(), "APK/infoplay.apk");
        assertEquals("Installed: " + apk.getAbsolutePath(), waitForInstall());
        assertCopied("infoplay", apk);
        // The OBB target is the asset path without its "sdcard/" prefix, resolved under the
        // external storage directory.
        assertCopied(AssetUtilsTest.OBB_ASSET, new File(Environment.getExternalStorageDirectory(),
                AssetUtilsTest.OBB_ASSET.substring("sdcard/".length())));

        // onDestroy stops the copier, so a new launch copies again.
        controller.destroy();
        controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        assertEquals("Installed: " + apk.getAbsolutePath(), waitForInstall());
    }

    @Test
    public void launchWithoutPermissionsAsksAndInstallsOnceGranted() throws Exception {
        // With no permission held, onCreate's check fails and the activity requests both
        // permissions.
        controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // onCheckDone saw the refusal, so nothing has been collected or copied yet.
        assertTrue(AssetUtils.collectedFiles.isEmpty());

        // The grant has to exist before the callback, because the activity checks the permissions
        // it holds rather than grantResults.
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric records the request but never answers it, so the result is delivered by hand
        // with the recorded request code.
        controller.get().onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(waitForInstall().startsWith("Installed: "));
    }
}
