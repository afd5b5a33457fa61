// Stand-in for the iFlytek speech SDK (a cloud speech engine that can't be had here): only the members that Speak calls.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE {assets}

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type + "/" + path;
    }
}
