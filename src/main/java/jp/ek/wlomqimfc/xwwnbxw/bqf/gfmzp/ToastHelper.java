/*
 * Shows a short toast with the given text.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.content.Context;
import android.widget.Toast;

class ToastHelper {
    static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
