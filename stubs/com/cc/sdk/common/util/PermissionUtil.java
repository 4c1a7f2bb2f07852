// Stand-in for the maker's common SDK (com.cc.sdk.common), which no registry serves: only the
// members this app calls.
package com.cc.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    /** True only when the app holds every one of the permissions. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
