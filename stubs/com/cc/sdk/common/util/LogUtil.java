// Stand-in for the maker's common SDK (com.cc.sdk.common), which no registry serves: only the
// members this app calls.
package com.cc.sdk.common.util;

import android.util.Log;

public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
