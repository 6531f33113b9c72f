/*
 * The start screen. It stores the screen width in pixels in the default preferences each time it
 * is created. Its start button removes the stored picture and opens ACrop.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.blurry.photoart.cdstudio.R;

/**
 * The launcher. It saves the display width as baseSize, which AEdit reads to size its menus.
 */
public class ATop extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);
        // The width is stored anew on each creation, so it follows the current orientation.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2), getResources().getDisplayMetrics().widthPixels)
                .apply();
        findViewById(R.id.top_start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a stored picture ACrop asks for a new image.
                PreferenceManager.getDefaultSharedPreferences(ATop.this).edit()
                        .remove(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse))
                        .apply();
                // ATop is not finished, so going back from ACrop returns here.
                startActivity(new Intent(ATop.this, ACrop.class));
            }
        });
    }
}
