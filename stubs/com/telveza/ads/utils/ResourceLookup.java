// Stand-in for the ad SDK's resource helper: the id of the app's own resource of that name and type.
package com.telveza.ads.utils;

import android.content.Context;

public class ResourceLookup {
    public static int getResourceId(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
