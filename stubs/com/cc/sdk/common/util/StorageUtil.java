// Stand-in for the maker's common SDK (com.cc.sdk.common), which no registry serves: only the
// members this app calls.
package com.cc.sdk.common.util;

import android.os.Environment;

public class StorageUtil {

    /** Bytes free on the external storage, where the copy writes. */
    public static long getAvailableSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
