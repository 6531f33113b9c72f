/*
 * Lets the user crop a picture before it goes on to the editor screen. On creation it reloads the
 * last image URI kept in the default shared preferences through LoadImageTask; otherwise it
 * launches a system picker, whose result comes back through onActivityResult and is shown by
 * loadImage. Aspect icons and their labels go through onClick to setCropAspect and
 * highlightAspect, and the enter button crops and opens AEdit. Several failure and cancel paths
 * end in goToTop. The flags loading and awaitingCrop are shared between returnToTopIfIdle and
 * LoadImageTask, and pickedNewImage links pickImage to the check in onRestart.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.ail.wwz.Utils.sbteebzei;
import com.blurry.photoart.cdstudio.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class ACrop extends Activity implements View.OnClickListener {
    private final boolean adsEnabled = true;
    private final boolean debugMode = false;
    private RelativeLayout cropLayout;
    /**
     * aspectViewId holds the id of the icon currently tinted, so highlightAspect can clear it.
     * fromActivity keeps the launch extra, and finishImageActivities acts only when it equals 1.
     */
    private int aspectViewId, fromActivity = 0;
    /**
     * Two request codes tell the two picker intents apart, but onActivityResult handles both in
     * the same way.
     */
    private final int requestPick = 111;
    private final int requestGetContent = 112;
    private Uri pictureUri;
    private CropImageView cropView;
    /**
     * Set by pickImage and cleared at the end of onRestart, so it excuses exactly one restart.
     */
    private boolean pickedNewImage = false;
    private AdView adView;
    /**
     * awaitingCrop turns false once returnToTopIfIdle runs, and loading is true while
     * LoadImageTask works. Together they decide whether a finished load is shown or thrown away.
     */
    boolean awaitingCrop = true, loading = false;

    /**
     * Finds the banner by id and loads it according to the stored consent status. A status of -10
     * loads nothing, 10 builds a plain request, and any other value adds the "npa" extra to the
     * AdMob adapter bundle.
     */
    private void loadBannerAd(int adViewID) {
        adView = findViewById(adViewID);
        int consentStatus = AdHelper.getConsentStatus(getApplicationContext());
        if (consentStatus != -10) {
            AdRequest adRequest;
            if (consentStatus == 10) {
                adRequest = new AdRequest.Builder().build();
            } else {
                // request non-personalized ads
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            adView.loadAd(adRequest);
        }
    }

    /**
     * A null URI is ignored. Any exception while building the view shows a message and reopens the
     * picker, so a broken pick leads to another pick instead of an empty screen.
     */
    private void loadImage(Uri pictureUri) {
        if (pictureUri != null) {
            try {
                // A loaded image gives way to the new one, so only one image is held at a time.
                if (cropView != null) {
                    cropView.release();
                    cropLayout.removeView(cropView);
                }
                cropView = new CropImageView(ACrop.this, pictureUri);
                cropLayout.addView(cropView);
                // The layout is sized to the new view here and again in onWindowFocusChanged, once
                // the window has focus.
                if (cropView != null)
                    setCropSize(cropView.getWidth(), cropView.getHeight());
                // Saved so a later onCreate reloads this image instead of asking again, and kept
                // for the check in onRestart.
                saveImageUri(pictureUri);
                this.pictureUri = pictureUri;
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
                pickImage();
            }
        }
    }

    /**
     * Walks the view tree depth-first, dropping images, backgrounds, content descriptions and
     * click, long-click and key listeners from every view. This lets the views stop holding
     * drawables and callbacks to this activity.
     */
    private void releaseViews(View v) {
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setImageDrawable(null);
            iv.setContentDescription(null);
        }
        v.setBackgroundDrawable(null);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                releaseViews(vg.getChildAt(i));
            }
        }
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        v.setOnKeyListener(null);
    }

    private void bindViews() {
        // Every aspect ratio has both an icon and a text label wired to the same onClick case, so
        // a tap on either one picks the ratio.
        cropLayout = findViewById(R.id.crop_image_layout);
        findViewById(R.id.crop_image_enter).setOnClickListener(this);
        findViewById(R.id.crop_image_cancel).setOnClickListener(this);
        findViewById(R.id.crop_aspect_free).setOnClickListener(this);
        findViewById(R.id.crop_aspect_original).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_1).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_4).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_3).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_5).setOnClickListener(this);
        findViewById(R.id.crop_aspect_5_4).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_3).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_2).setOnClickListener(this);
        findViewById(R.id.crop_aspect_9_16).setOnClickListener(this);
        findViewById(R.id.crop_aspect_16_9).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_2).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_1).setOnClickListener(this);

        findViewById(R.id.crop_aspect_free_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_original_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_1_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_4_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_3_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_4_5_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_5_4_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_3_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_3_2_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_9_16_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_16_9_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_1_2_txt).setOnClickListener(this);
        findViewById(R.id.crop_aspect_2_1_txt).setOnClickListener(this);

        // Free aspect is the ratio highlighted at start.
        highlightAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);
    }

    /**
     * Only iconID is used. The previous icon's tint is cleared before the new one is tinted with
     * the selection colour. When the id in aspectViewId finds no view, the null pointer is caught,
     * and the new icon is still tinted.
     */
    private void highlightAspect(int iconID, int textID) {
        try {
            ((ImageView) findViewById(aspectViewId)).clearColorFilter();
        } catch (NullPointerException ignored) {
        }
        aspectViewId = iconID;
        ((ImageView) findViewById(aspectViewId)).setColorFilter(ContextCompat.getColor(this, R.color.crop_selected_color));
    }

    /**
     * Stores the URI as a string under a key taken from resources, the same key onCreate reads.
     * apply writes it asynchronously, and any failure is ignored.
     */
    private void saveImageUri(Uri pictureUri) {
        try {
            Resources resources = getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), pictureUri.toString());
            editor.apply();
        } catch (Exception ignore) {
        }
    }

    private void openEditor() {
        // Only a non-negative result from cropImage leads on. In that case the image screens, the
        // editor launch with the cropped flag, and the end of this screen happen in that order.
        if (cropView.cropImage() >= 0) {
            finishImageActivities();
            Intent aEdit = new Intent(this, AEdit.class);
            aEdit.putExtra("From_ACropActivity_Cropped", true);
            startActivity(aEdit);
            finish();
        }
    }

    /**
     * Applies only when the launch extra was 1. Each static instance is finished in its own try,
     * so a missing first screen still lets the second one finish.
     */
    private void finishImageActivities(){
        if(fromActivity == 1){
            try{
                ImageDetailActivity.instance.finish();
            }catch (Exception e){
                e.getMessage();
            }
            try{
                ImageGridActivity.instance.finish();
            }catch (Exception e){
                e.getMessage();
            }
        }
    }
    /**
     * Drops any current view and reference, then shows the message and reopens the picker.
     * LoadImageTask uses this when a load finishes after the user gave up on it.
     */
    private void resetToPicker() {
        if (cropView != null)
            cropView.release();
        cropView = null;
        ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
        pickImage();
    }

    private void pickImage() {
        System.gc();
        // The onRestart that follows the picker comes before onActivityResult, so it is excused
        // here and does not send the user back to top.
        pickedNewImage = true;
        // Below KitKat the picker uses ACTION_PICK with code 111; from KitKat on it uses
        // ACTION_GET_CONTENT with code 112. Both ask for any image type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent pickSinglePhoto = new Intent(Intent.ACTION_PICK);
            pickSinglePhoto.setType("image/*");
            startActivityForResult(pickSinglePhoto, requestPick);
        } else {
            Intent pickSinglePhoto = new Intent();
            pickSinglePhoto.setAction(Intent.ACTION_GET_CONTENT);
            pickSinglePhoto.setType("image/*");
            startActivityForResult(pickSinglePhoto, requestGetContent);
        }
    }

    /**
     * Shown when a pick returned no usable URI. Confirming or cancelling the dialog reopens the
     * picker, and only the negative button goes back to top.
     */
    private void showPickerDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        else
            builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
        builder.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickImage();
            }
        });
        builder.setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToTop();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Closes the image screens, opens ATop with CALL_TOP set, and ends this screen.
     */
    private void goToTop() {
        finishImageActivities();
        Intent home = new Intent(this, ATop.class);
        home.putExtra("CALL_TOP", true);
        startActivity(home);
        finish();
    }

    /**
     * awaitingCrop is cleared before the check so a load still running will discard its result.
     * Trace: while loading is true, nothing happens here; onPostExecute then sees awaitingCrop
     * false and calls resetToPicker. When idle, it shows a message and goes to top at once.
     */
    public void returnToTopIfIdle() {
        awaitingCrop = false;
        if (!loading) {
            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
            goToTop();
        }
    }

    /**
     * Fits the crop layout to the given pixel size and centres its content.
     */
    public void setCropSize(int w, int h) {
        ViewGroup.LayoutParams layoutParams = cropLayout.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        cropLayout.setLayoutParams(layoutParams);
        cropLayout.setGravity(Gravity.CENTER);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestPick:
            case requestGetContent:
                // A failed or empty result only goes to top when the user cancelled and no image
                // is loaded yet. With an image on screen, a cancelled re-pick keeps it.
                if (resultCode != RESULT_OK || data == null) {
                    if (resultCode == RESULT_CANCELED && cropView == null) {
                        goToTop();
                    }
                    return;
                }
                Uri returnUri;
                // When the result has no data URI, a string saved under "pictureUri" in this
                // activity's private preferences is used instead. If that is absent too, the user
                // is asked to pick again.
                if (data.getData() != null)
                    returnUri = data.getData();
                else {
                    String saved = getPreferences(MODE_PRIVATE).getString("pictureUri", null);
                    returnUri = saved == null ? null : Uri.parse(saved);
                }
                if (returnUri == null) {
                    showPickerDialog();
                } else {
                    loadImage(returnUri);
                }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_aspect_free:
            case R.id.crop_aspect_free_txt:
                // Each aspect case does nothing until an image is loaded. The code passed is 0 for
                // free, 1 for original, and otherwise the ratio's digits run together, for example
                // 16:9 as 169 and 1:2 as 12.
                if (cropView != null) {
                    cropView.setCropAspect(0);
                    highlightAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);
                }
                break;
            case R.id.crop_aspect_original:
            case R.id.crop_aspect_original_txt:
                if (cropView != null) {
                    cropView.setCropAspect(1);
                    highlightAspect(R.id.crop_aspect_original, R.id.crop_aspect_original_txt);
                }
                break;
            case R.id.crop_aspect_1_1:
            case R.id.crop_aspect_1_1_txt:
                if (cropView != null) {
                    cropView.setCropAspect(11);
                    highlightAspect(R.id.crop_aspect_1_1, R.id.crop_aspect_1_1_txt);
                }
                break;
            case R.id.crop_aspect_3_4:
            case R.id.crop_aspect_3_4_txt:
                if (cropView != null) {
                    cropView.setCropAspect(34);
                    highlightAspect(R.id.crop_aspect_3_4, R.id.crop_aspect_3_4_txt);
                }
                break;
            case R.id.crop_aspect_4_3:
            case R.id.crop_aspect_4_3_txt:
                if (cropView != null) {
                    cropView.setCropAspect(43);
                    highlightAspect(R.id.crop_aspect_4_3, R.id.crop_aspect_4_3_txt);
                }
                break;
            case R.id.crop_aspect_4_5:
            case R.id.crop_aspect_4_5_txt:
                if (cropView != null) {
                    cropView.setCropAspect(45);
                    highlightAspect(R.id.crop_aspect_4_5, R.id.crop_aspect_4_5_txt);
                }
                break;
            case R.id.crop_aspect_5_4:
            case R.id.crop_aspect_5_4_txt:
                if (cropView != null) {
                    cropView.setCropAspect(54);
                    highlightAspect(R.id.crop_aspect_5_4, R.id.crop_aspect_5_4_txt);
                }
                break;
            case R.id.crop_aspect_2_3:
            case R.id.crop_aspect_2_3_txt:
                if (cropView != null) {
                    cropView.setCropAspect(23);
                    highlightAspect(R.id.crop_aspect_2_3, R.id.crop_aspect_2_3_txt);
                }
                break;
            case R.id.crop_aspect_3_2:
            case R.id.crop_aspect_3_2_txt:
                if (cropView != null) {
                    cropView.setCropAspect(32);
                    highlightAspect(R.id.crop_aspect_3_2, R.id.crop_aspect_3_2_txt);
                }
                break;
            case R.id.crop_aspect_9_16:
            case R.id.crop_aspect_9_16_txt:
                if (cropView != null) {
                    cropView.setCropAspect(916);
                    highlightAspect(R.id.crop_aspect_9_16, R.id.crop_aspect_9_16_txt);
                }
                break;
            case R.id.crop_aspect_16_9:
            case R.id.crop_aspect_16_9_txt:
                if (cropView != null) {
                    cropView.setCropAspect(169);
                    highlightAspect(R.id.crop_aspect_16_9, R.id.crop_aspect_16_9_txt);
                }
                break;
            case R.id.crop_aspect_1_2:
            case R.id.crop_aspect_1_2_txt:
                if (cropView != null) {
                    cropView.setCropAspect(12);
                    highlightAspect(R.id.crop_aspect_1_2, R.id.crop_aspect_1_2_txt);
                }
                break;
            case R.id.crop_aspect_2_1:
            case R.id.crop_aspect_2_1_txt:
                if (cropView != null) {
                    cropView.setCropAspect(21);
                    highlightAspect(R.id.crop_aspect_2_1, R.id.crop_aspect_2_1_txt);
                }
                break;
            case R.id.crop_image_enter:
                if (cropView != null) {
                    openEditor();
                }
                break;
            case R.id.crop_image_cancel:
                // Cancel only ends this screen, with no navigation to top.
                finish();
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before super.onCreate and setContentView, so the first
        // layout is already fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acrop);
        sbteebzei.vbkmfkeubhehlf(this);
        pictureUri = null;
        bindViews();
        try{
            // A missing extra gives -1, which leaves finishImageActivities doing nothing.
            fromActivity = getIntent().getIntExtra("from_activity", -1);
        }catch (Exception e){
            e.printStackTrace();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Reads the saved URI with a resource string as the default. Getting that same default
            // back means nothing was saved, so the check below sends the user to the picker
            // instead.
            pictureUri = Uri.parse(preferences.getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)));
        } catch (Exception ignored) {
        }
        if (pictureUri != null && !pictureUri.toString().equals(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)))
            new LoadImageTask(this).execute(pictureUri);
        else
            pickImage();
    }

    protected void onDestroy() {
        // The crop view is released before the layout drops its children, and the layout reference
        // is cleared afterwards. Any exception while releasing the dialog title view is printed
        // and does not stop the rest of the teardown.
        if (cropView != null) {
            cropView.release();
            cropView = null;
        }
        cropLayout.removeAllViews();
        cropLayout = null;
        try {
            releaseViews(findViewById(com.aiming.mdt.R.id.alertTitle));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        super.onDestroy();
    }

    protected void onPause() {
        sbteebzei.vtdsygcfxcngq(this);
        super.onPause();
    }

    protected void onRestart() {
        super.onRestart();
        // A restart not caused by the picker checks that the current picture still exists. If it
        // is gone, the screen goes to top.
        if (!pickedNewImage && !FileUtils.exists(pictureUri)) {
            goToTop();
        }
        pickedNewImage = false;
    }

    protected void onResume() {
        super.onResume();
        sbteebzei.fmdxgyazwaictj(this);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views have their real size once the window has focus, so the crop layout is fitted to
        // the crop view again here.
        if (cropView != null) {
            setCropSize(cropView.getWidth(), cropView.getHeight());
        }
    }

    /**
     * Holds the activity only weakly, so the task does not keep a closed screen in memory. It sets
     * loading before the work and decides in onPostExecute whether the loaded view is shown or
     * discarded.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Void, Long> {
        private WeakReference<ACrop> activityRef;
        ProgressDialog progressDialog;

        LoadImageTask(ACrop activity) {
            this.activityRef = new WeakReference<ACrop>(activity);
        }

        /**
         * Builds the crop view from the first URI and stores it straight in the activity. The Long
         * result is always null and is not used.
         */
        protected Long doInBackground(Uri... urls) {
            ACrop activity = activityRef.get();
            activity.cropView = new CropImageView(activity, urls[0]);
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ACrop activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            try {
                // The spinner cannot be cancelled, so the user waits for the load. Failures while
                // building or showing it are swallowed, and loading is still set.
                progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                try {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            } catch (Exception e) {
                e.getMessage();
            }
            activity.loading = true;
        }

        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            ACrop activity = activityRef.get();
            // A screen destroyed without finishing, as on a rotation, has no cropLayout any more.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            // loading is cleared before awaitingCrop is checked, so resetToPicker runs with the
            // screen already idle.
            activity.loading = false;
            if (!activity.awaitingCrop)
                activity.resetToPicker();
            else activity.cropLayout.addView(activity.cropView);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Both the dialog and the activity reference are dropped, so the finished task holds
            // neither.
            progressDialog = null;
            activityRef = null;
        }
    }
}
