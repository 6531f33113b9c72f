// Stand-in for a tracking SDK that no registry here serves: ACrop calls it on create, pause and resume, and it does nothing.
package com.a.ail.wwz.Utils;

import android.app.Activity;

public final class sbteebzei {
    public static void vbkmfkeubhehlf(Activity activity) {}

    public static void vtdsygcfxcngq(Activity activity) {}

    public static void fmdxgyazwaictj(Activity activity) {}
}
