/*
 * Shows the image whose uri came in the SEND_IMAGE_URI extra and adds one to a save counter in the
 * default preferences. When the SEND_AKE_RATING extra is true, it also asks the user to rate the
 * app. Agreeing stores false under a preference key and opens the app's store page.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import com.blurry.photoart.cdstudio.R;

/**
 * Shows the saved image and counts the save. Its button finishes with RESULT_OK, so AEdit opens
 * ATop; the back key leaves the default RESULT_CANCELED, so AEdit returns to editing.
 */
public class ASave extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);
        ((ImageView) findViewById(R.id.save_image)).setImageURI(Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI")));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference key is the text of a string resource, so the count is shared with any
        // code that reads the same resource. The count goes up each time onCreate runs.
        String countKey = getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle);
        // apply writes in the background; the screen does not wait for it.
        preferences.edit().putInt(countKey, preferences.getInt(countKey, 0) + 1).apply();
        findViewById(R.id.save_back_top).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // The dialog opens over the saved image, without replacing it.
        if (getIntent().getBooleanExtra("SEND_AKE_RATING", false))
            showRateDialog();
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        builder.setMessage(getString(R.string.rate_app));
        builder.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The false flag is stored before the store page opens, so it is saved even if the
                // page cannot be shown.
                PreferenceManager.getDefaultSharedPreferences(ASave.this).edit()
                        .putBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), false)
                        .apply();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        // A null listener just closes the dialog and stores nothing.
        builder.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
        builder.show();
    }
}
