package p2;

import android.content.Context;

public class a {

    /** True on a TV (the leanback feature). */
    public static boolean k(Context context) {
        return context.getPackageManager().hasSystemFeature("android.software.leanback");
    }
}
