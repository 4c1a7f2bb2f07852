/*
 * Checks the order of the checkStorage callbacks, how prepareAssets and listAssets fill the static
 * collectedFiles list, and the units formatSize picks. The checkStorage helper records each
 * callback as a string and returns them in order. OBB_ASSET and TOTAL_SIZE are what the assets are
 * expected to give, and the other tests reuse them.
 */
package com.cc.ccplayer.game.installer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilsTest {
    static final String OBB_ASSET =
            "sdcard/Android/obb/com.cc.ccplayer.game.installer/main.1.com.cc.ccplayer.game.installer.obb";
    /**
     * Total bytes that the checks and the copier report for the collected assets.
     */
    static final long TOTAL_SIZE = 65;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AssetUtils.collectedFiles.clear();
    }

    private List<String> checkStorage() {
        final List<String> calls = new ArrayList<>();
        AssetUtils.checkStorage(app, new AssetUtils.StorageCheckListener() {
            @Override
            public void onPermissionResult(boolean pass) {
                calls.add("permission " + pass);
            }

            @Override
            public void onSpaceResult(boolean pass, long totalSize, long availableSize) {
                // Free space differs between machines, so only whether it is above zero is
                // recorded.
                calls.add("space " + pass + " " + totalSize + " " + (availableSize > 0));
            }

            @Override
            public void onCheckDone(boolean permissionGranted, boolean isEnoughSpace) {
                calls.add("done " + permissionGranted + " " + isEnoughSpace);
            }
        });
        return calls;
    }

    @Test
    public void checkStorageReportsPermissionThenSpaceThenDone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Arrays.asList("permission true", "space true " + TOTAL_SIZE + " true",
                "done true true"), checkStorage());
    }

    @Test
    public void checkStorageNeedsBothPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> calls = checkStorage();
        // Only one of the two permissions is held, so the permission check fails. The space check
        // still runs, and done reports false and true.
        assertEquals("permission false", calls.get(0));
        assertEquals("done false true", calls.get(2));
    }

    @Test
    public void prepareAssetsCollectsSdcardFilesOnceEach() {
        AssetUtils.prepareAssets(app);
        AssetUtils.prepareAssets(app);
        // The list holds only the sdcard file, and only once, though prepareAssets ran twice. The
        // infoplay asset that the activity test reads is not in it.
        assertEquals(Collections.singletonList(OBB_ASSET), AssetUtils.collectedFiles);
    }

    @Test
    public void listAssetsCollectsNothingFromAMissingRoot() {
        // A root folder that does not exist leaves the list empty rather than throwing.
        AssetUtils.listAssets(app.getAssets(), "nosuchfolder");
        assertEquals(Collections.emptyList(), AssetUtils.collectedFiles);
    }

    @Test
    public void formatSizePicksTheUnit() {
        // Units step by 1024, shown with one decimal: 1536 is 1.5 times 1024, 1572864 is 1.5 times
        // 1024 squared, and 1610612736 is 1.5 times 1024 cubed. Anything under 1024 stays in plain
        // bytes.
        assertEquals("512B", AssetUtils.formatSize(512));
        assertEquals("1.5K", AssetUtils.formatSize(1536));
        assertEquals("1.5M", AssetUtils.formatSize(1572864));
        assertEquals("1.5G", AssetUtils.formatSize(1610612736L));
    }
}
