/*
 * An otherwise empty activity that keeps a static reference to its latest instance.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Records itself in instance when created, so that ACrop can finish it.
 */
public class ImageGridActivity extends Activity {
    static ImageGridActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by each new instance; it is never cleared here.
        instance = this;
    }
}
