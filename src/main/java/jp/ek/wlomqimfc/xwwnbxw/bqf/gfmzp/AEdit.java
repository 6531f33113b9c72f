/*
 * Runs a picture editing screen whose canvas is a GraffitiView held in editView: the user paints
 * point effects, erases, moves or zooms the image, applies a full-image filter, tunes five
 * adjustment sliders and saves a JPEG. onCreate reads preferences, builds the controls and either
 * loads the last image through ImageLoadTask or opens the system picker, whose result reaches
 * onActivityResult and loadImage. onClick dispatches nearly every button. It first checks
 * currentMode and subMenuOpen, then toggles moveMode, eraseMode, menuExpanded, fullEditMode and
 * offsetMenuOn, which onKeyDown unwinds one at a time on Back. Saving runs resetSaveState,
 * captureSaveImage and saveToFile in that order and then opens ASave, whose result comes back to
 * onActivityResult. Undo and redo run in UndoRedoTask, which tints the two history buttons from
 * the code editView returns.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.banner.ads.sdk.Utils.TSResourceUtil;
import com.banner.ads.sdk.Utils.LifecycleTracker;
import com.banner.ads.sdk.Views.TSBannerAdViewEx;
import com.blurry.photoart.cdstudio.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.pointblur.android.app.quick.GraffitiView;

public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Banner view found by the resource name "ad_banner_id" in onCreate. onPause, onResume and
     * onDestroy forward to it, so it must have been found before those run.
     */
    private TSBannerAdViewEx mAdBannerView;

    /**
     * Brush size bar. Its listener turns progress into pathSize, and it is disabled while the
     * adjust menu or the save choice panel is open.
     */
    private SeekBar mainSeekBar;
    /**
     * Save counter read from preferences in onCreate and again after ASave returns. saveToFile
     * asks ASave for a rating prompt when the count is nonzero and leaves 3 modulo 4, so for 3, 7
     * or 11 but not for 0, 4 or 5.
     */
    private int saveCount;
    /**
     * Ids of the top and bottom menus now shown. switchTopMenu and switchBottomMenu hide the
     * stored one and show the new one, and onCreate sets both right after initViews.
     */
    private int topMenuId;
    private int bottomMenuId;
    /**
     * Current point effect code, one of 32, 33, 34, 36 or 37, starting at 32. It is handed back to
     * editView whenever erase mode ends.
     */
    private int pointEditType;
    /**
     * Current full-image filter code, one of 42, 43, 44, 46 or 47, starting at 42. It is previewed
     * and applied together with fullLevel.
     */
    private int filterType;
    /**
     * Width read from preferences (200 if unset) that adjustLayoutWidths divides among the menu
     * buttons.
     */
    private float baseSize;
    private GraffitiView editView;
    private RelativeLayout editLayout;
    private AdView adView;
    /**
     * Bitmap built for the latest export. It is recycled before the next capture and in onDestroy,
     * so at most one is kept.
     */
    private Bitmap saveBitmap;
    /**
     * Set by saveToFile to the path of the file being written.
     */
    private Uri sourceUri;
    /**
     * Image to reopen, read from preferences in onCreate. When it equals the fallback string
     * resource used for that read, nothing is loaded and the picker opens instead.
     */
    private Uri lastUri;
    private String savedPath;
    /**
     * Brush size last sent to editView: 1 for progress 0, otherwise twice the progress.
     */
    private int pathSize;
    // screen modes
    private final int modeNormal = 12;
    private final int modeSaving = 13;
    private final int modeSaveSelect = 14;
    /**
     * modeSaveSelect holds while the save choice panel is shown, and modeSaving from
     * resetSaveState until returnToEdit or finishEditSave. In either mode onClick reacts only to
     * the save panel buttons, and Back leaves the save flow.
     */
    private int currentMode = modeNormal;
    // dialog kinds
    private final int dialogFinish = 22;
    private final int dialogClearAll = 23;
    private final int dialogExit = 24;
    // request codes
    private final int requestPickImage = 111;
    private final int requestGetContent = 112;
    /**
     * While true, editView gets effect type 39 instead of pointEditType and the size button shows
     * level 0.
     */
    private boolean eraseMode = false;
    /**
     * While true, touches move the image. Choosing another tool, effect or menu first turns it off
     * through editView.setTouchMove and setMoveModeUi.
     */
    private boolean moveMode = false;
    /**
     * Full filter strength, kept in 0 to levelCount. changeFullLevel wraps it at both ends.
     */
    private int fullLevel = 3;
    private final boolean flagOn = true;
    private final boolean flagOff = false;
    private boolean enabledFlag = true;
    /**
     * False between onPause and onResume. A save that finishes in that time returns to editing
     * instead of opening ASave.
     */
    private boolean activeFlag = true;
    /**
     * Whether the rating prompt may be requested. onCreate forces it false, and stores that,
     * whenever the default locale is not Japan.
     */
    private boolean rateEnabled = true;
    /**
     * Brush blur level from 1 to 5, read from preferences (3 if unset) and written back in
     * onDestroy.
     */
    private int blurSize = 3;
    /**
     * True while the adjust slider menu is open. Undo, redo, the size button, the edit type button
     * and the effect picker ignore taps meanwhile.
     */
    public boolean menuExpanded = false;
    /**
     * True while the point effect picker is the bottom menu. The next tap on anything but one of
     * the five effect icons only closes it.
     */
    public boolean subMenuOpen = false;
    /**
     * True between starting full edit and applying or cancelling it. Back cancels it.
     */
    public boolean fullEditMode = false;
    /**
     * Highest fullLevel, so levels run from 0 to 5, six steps in all.
     */
    private final int levelCount = 5;
    /**
     * Id of the offset image now highlighted. initViews starts it on the first image and
     * selectOffset moves the highlight.
     */
    private int offsetImageId = 0;
    /**
     * True while the offset top bar is shown. Back hides it through setOffsetMenu(false).
     */
    private boolean offsetMenuOn = false;
    private final int requestSave = 222;
    /**
     * Direction of the blur size cycle: true counts down from 5 to 1, false counts up from 1 to 5.
     */
    private boolean blurReverse = false;
    /**
     * Read from the launching intent in onCreate and cleared by pickImage.
     */
    public boolean fromCrop = false;
    private boolean straightLine = false;
    /**
     * Pending choice of the line mode dialog. straightLine takes it only when OK is pressed.
     */
    boolean straightLineChoice = false;
    /**
     * Cleared by onImageLoadFailed. ImageLoadTask reads it when done to choose between attaching
     * the view and reopening the picker.
     */
    boolean awaitingImage = true;
    /**
     * True from ImageLoadTask.onPreExecute until onLoadDone. onImageLoadFailed leaves the screen
     * at once only when it is false.
     */
    boolean loading = false;

    /**
     * Builds the export bitmap and writes it. Any earlier saveBitmap is recycled first so only one
     * export bitmap is held at a time. Every Throwable, including out-of-memory, ends in the
     * catch. In that case nothing is written, the user is told and the screen returns to editing.
     */
    private void captureSaveImage() {
        try{
            if(saveBitmap != null){
                if(!saveBitmap.isRecycled()){
                    saveBitmap.recycle();
                }
                saveBitmap = null;
            }
            // The export image is requested from editView after resetSaveState has turned its
            // guide off.
            saveBitmap = editView.getSaveImg();
            String savePrefix = PreferenceManager
                    .getDefaultSharedPreferences(AEdit.this)
                    .getString(getResources().getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_CompoundButton_Switch), "save");
            if (!savePrefix.equals(savePrefix)) {
                saveBitmap.recycle();
            }
            // saveToFile compresses saveBitmap, so it runs only after the capture above succeeded.
            // Errors it does not handle itself also end in the catch below.
            saveToFile();
        }catch(Throwable e){
            e.printStackTrace();
            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat));
            // returnToEdit sets currentMode back to modeNormal, so the toolbar answers taps again.
            returnToEdit();
        }
    }

    /**
     * Runs one undo or redo step of editView on a background thread behind a modal spinner, then
     * tints the history buttons from the code the step returned. execute takes 0 for undo and 1
     * for redo. onClick starts it only when editView reports a step available in that direction.
     */
    public class UndoRedoTask extends AsyncTask {
        ProgressDialog progressDialog;
        Context context;
        /**
         * Code returned by editView.undo or redo. It stays 0 when neither ran, when ops[0] is
         * neither 0 nor 1, or when the step threw, and finishUndoRedo then changes no tint.
         */
        int resultCode = 0;

        public UndoRedoTask(Context context) {
            this.context = context;
        }

        protected void updateProgressValue(Integer... progress) {}

        protected Long runUndoRedo(Integer... ops) {
            // onPreExecute, this method and finishUndoRedo all test getListSize() in the same way.
            // If the dialog is never created, finishUndoRedo must also return early, or dismiss()
            // is called on null.
            if(editView.getListSize() == 0){return null;}
            try {
                // Any exception from the step is swallowed. The task still finishes and dismisses
                // its dialog.
                switch(ops[0]){
                    case 0:
                        resultCode = editView.undo();
                        break;
                    case 1:
                        resultCode = editView.redo();
                        break;
                }
            }catch(Exception e){
            }
            return null;
        }

        protected void finishUndoRedo(Long result) {
            if(editView.getListSize() == 0){return;}
            // Tints follow setImageTint: true clears the filter and false applies it. For example,
            // code 21 clears the filter on img_forward and applies it to expanded_menu, while code
            // 10 only clears img_forward.
            switch(resultCode){
                case 10:
                    setImageTint(R.id.img_forward, true);
                    break;
                case 20:
                    setImageTint(com.aiming.mdt.R.id.expanded_menu, false);
                    break;
                case 21:
                    setImageTint(R.id.img_forward, true);
                    setImageTint(com.aiming.mdt.R.id.expanded_menu, false);
                    break;
                case 30:
                    setImageTint(com.aiming.mdt.R.id.expanded_menu, true);
                    break;
                case 40:
                    setImageTint(R.id.img_forward, false);
                    setImageTint(com.aiming.mdt.R.id.expanded_menu, true);
                    break;
            }
            progressDialog.dismiss();
            editView.invalidate();
        }

        /**
         * The raw AsyncTask passes Object[]. onClick calls execute(new Integer[]{n}), and that
         * array is passed as the varargs array itself, so the cast to Integer[] holds.
         */
        @Override protected Object doInBackground(Object[] params) {return runUndoRedo((Integer[]) params);}
        @Override protected void onPostExecute(Object result) {finishUndoRedo((Long)result);}
        @Override protected void onProgressUpdate(Object[] values) {updateProgressValue((Integer[])values);}

        @Override
        protected void onPreExecute() {
            if(editView.getListSize() == 0){return;}
            // Modal and not cancelable. Further undo or redo taps cannot start a second run until
            // finishUndoRedo dismisses the dialog.
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Used for the two history buttons and the adjust button. clear true removes any color filter,
     * and false overlays the fixed color resource, which is how every history state in this class
     * is shown.
     */
    private void setImageTint(int imageId, boolean clear) {
        if (clear) {
            ((ImageView) findViewById(imageId)).clearColorFilter();
        }else {
            ((ImageView) findViewById(imageId)).setColorFilter(
                    ContextCompat.getColor(this,
                            com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
        }
    }

    /**
     * Loads the image for a URI off the UI thread, then attaches the resulting view. It holds
     * AEdit only through a WeakReference, and every step returns early when the activity is gone
     * or finishing.
     */
    public static class ImageLoadTask extends AsyncTask {
        private WeakReference<AEdit> editRef;
        ProgressDialog progressDialog;

        ImageLoadTask(AEdit edit) {
            this.editRef = new WeakReference<>(edit);
        }

        protected void reportProgress(Integer... progress) {}

        /**
         * Only uris[0] is used. The new view is stored straight into edit.editView, which
         * onLoadDone then attaches. The returned Long is always null.
         */
        protected Long loadBitmap(Uri... uris) {
            AEdit edit = editRef.get();
            if (edit == null || edit.isFinishing()) {
                return null;
            }
            edit.editView = new GraffitiView(edit, uris[0]);
            return null;
        }

        protected void onLoadDone(Long result) {
            AEdit edit = editRef.get();
            if (edit == null || edit.isFinishing()) {
                return;
            }
            // A false awaitingImage means onImageLoadFailed ran during the load. In that case the
            // view is released and the picker opens, instead of the view being attached.
            if (!edit.awaitingImage) {
                edit.resetAndPickImage();
            } else {
                // editView can be null if the load returned early. Otherwise the stored blur level
                // is applied, the view is added, and editLayout is resized to the view's own width
                // and height.
                if (edit.editView != null) {
                    edit.editView.setBlurSize(edit.blurSize);
                    edit.editLayout.addView(edit.editView);
                    edit.setLayoutSize((int) edit.editView.getViewW(), (int) edit.editView.getViewH());
                    edit.editView.invalidate();
                }
            }
            // The dialog may not exist if onPreExecute returned early or failed to build it, hence
            // both checks.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared last, so an onImageLoadFailed call after this point leaves the screen
            // directly.
            edit.loading = false;
        }

        /**
         * loadImageAsync passes a Uri[] to execute, so params is that array and the cast holds.
         */
        @Override protected Object doInBackground(Object[] params) {return loadBitmap((Uri[]) params);}
        @Override protected void onPostExecute(Object result) {onLoadDone((Long) result);}
        @Override protected void onProgressUpdate(Object[] values) {reportProgress((Integer[]) values);}

        @SuppressLint("InlinedApi")
        @Override protected void onPreExecute() {
            AEdit edit = editRef.get();
            if (edit == null || edit.isFinishing()) {
                return;
            }
            // Errors from building or showing the dialog are swallowed. loading is still set
            // below, so the task keeps running without a spinner.
            try {
                progressDialog = new ProgressDialog(edit, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(edit.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.getMessage();
            }
            edit.loading = true;
        }
    }
    /**
     * Accepts null and skips a bitmap already recycled, then asks the runtime to collect garbage.
     */
    private void recycleBitmap(Bitmap bmp){
        if(bmp != null){
            if(!bmp.isRecycled()){
                bmp.recycle();
            }
        }
        System.gc();
    }

    private void setSourceUri(Uri source) {
        this.sourceUri = source;
    }

    /**
     * Gives every listed view the same width. Each id must exist in the current layout, because
     * findViewById returns null otherwise and the call throws.
     */
    private void setViewWidths(ArrayList<Integer> imgViewList, int width) {
        for (Integer viewId : imgViewList) {
            ViewGroup.LayoutParams prm = findViewById(viewId).getLayoutParams();
            prm.width = width;
            findViewById(viewId).setLayoutParams(prm);
        }
    }

    /**
     * A repeated tap on the current filter does nothing. Otherwise highlightTab must run before
     * filterType is replaced, since it needs the old code to restore that tab. The preview is
     * reset before the new filter is drawn at fullLevel.
     */
    private void selectFilter(int code) {
        if (filterType != code) {
            highlightTab(filterType, code);
            filterType = code;
            editView.resetFullPreview();
            editView.previewFullFilter(fullLevel, filterType);
        }
    }

    /**
     * Puts oldCode's text and icon back to the default colors, then highlights newCode's. Because
     * the new one is colored last, passing the same code twice still leaves it highlighted.
     */
    private void highlightTab(int oldCode, int newCode) {
        // viewType 1 gives the text id of a code, and any other value gives the icon id.
        int oldText = getEffectViewId(oldCode,1);
        int newText = getEffectViewId(newCode,1);
        ((TextView) findViewById(oldText)).setTextColor(ContextCompat.getColor(this, R.color.txtcolor));
        ((TextView) findViewById(newText)).setTextColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
        int oldIcon = getEffectViewId(oldCode,2);
        int newIcon = getEffectViewId(newCode,2);
        ((ImageView) findViewById(oldIcon)).clearColorFilter();
        ((ImageView) findViewById(newIcon)).setColorFilter(
                ContextCompat.getColor(this,
                        com.aiming.mdt.R.color.notification_material_background_media_default_color));
    }

    /**
     * Maps an effect or filter code to its label id (viewType 1) or icon id (other values). Code
     * 33 and any code with no case fall through to the defaults set first. For example, (33, 1)
     * gives txt_effect_p_mosa, (99, 2) gives italic and (42, 2) gives icon_group.
     */
    private int getEffectViewId(int effectCode, int viewType) {
        int result;
        if (viewType == 1) {
            result = R.id.txt_effect_p_mosa;
        } else {
            result = com.aiming.mdt.R.id.italic;
        }
        switch (effectCode) {
            case 32:
                if (viewType == 1) {
                    result = R.id.txt_effect_p_blur;
                }else{
                    result = R.id.img_effect_p_blur;
                }
                break;
            case 33:
                break;
            case 34:
                if (viewType == 1) {
                    result = R.id.txt_effect_p_mosa_tra;
                }else{
                    result = R.id.img_effect_p_mosa_tra;
                }
                break;
            case 36:
                if (viewType == 1) {
                    result = R.id.txt_effect_p_mosa2;
                }else{
                    result = com.aiming.mdt.R.id.item_touch_helper_previous_elevation;
                }
                break;
            case 37:
                if (viewType == 1) {
                    result = R.id.txt_effect_p_mosa_hon;
                }else{
                    result = R.id.img_effect_p_mosa_hon;
                }
                break;
            case 42:
                if (viewType == 1) {
                    result = R.id.txt_effect_f_blur;
                }else{
                    result = com.aiming.mdt.R.id.icon_group;
                }
                break;
            case 43:
                if (viewType == 1) {
                    result = R.id.txt_effect_f_mosa;
                }else{
                    result = com.aiming.mdt.R.id.icon_only;
                }
                break;
            case 44:
                if (viewType == 1) {
                    result = R.id.txt_effect_f_mosa_tra;
                }else{
                    result = com.aiming.mdt.R.id.info;
                }
                break;
            case 46:
                if (viewType == 1) {
                    result = R.id.txt_effect_f_mosa2;
                }else{
                    result = R.id.img_effect_f_mosa2;
                }
                break;
            case 47:
                if (viewType == 1) {
                    result = R.id.txt_effect_f_mosa_hon;
                }else{
                    result = com.aiming.mdt.R.id.image;
                }
                break;
        }
        return result;
    }

    /**
     * Makes effectCode the active point effect, shows the main bottom menu and writes the effect's
     * label into e_txt_blursize. It then leaves move mode or erase mode, so painting resumes with
     * the new effect.
     */
    private void selectEffectMode(int effectCode) {
        subMenuOpen = false;
        if (pointEditType != effectCode) {
            editView.setPointEdtTypeNo(effectCode);
            highlightTab(pointEditType, effectCode);
            pointEditType = effectCode;
        }
        // Default label, kept for any code with no case below.
        String label = getString(com.aiming.mdt.R.style.Base_V7_Theme_AppCompat_Dialog);
        switchBottomMenu(R.id.edit_bottom_main_edit);
        switch (effectCode) {
            case 32:
                label = getString(com.aiming.mdt.R.style.Base_V7_Theme_AppCompat_Dialog);
                break;
            case 33:
                label = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_Solid);
                break;
            case 34:
                label = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabView);
                break;
            case 36:
                label = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabBar);
                break;
            case 37:
                label = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabText);
                break;
        }
        ((TextView)findViewById(R.id.e_txt_blursize)).setText(label);
        // Leaving move mode returns at once, so eraseMode is left untouched in that case.
        if (moveMode) {
            moveMode = false;
            editView.setTouchMove(moveMode);
            setMoveModeUi(moveMode);
            return;
        }
        if (eraseMode) {
            eraseMode = !eraseMode;
            // eraseMode is now false, so the ternary hands editView the new pointEditType and the
            // size button goes back to the blur level.
            editView.setEraseMode(eraseMode, eraseMode ? 39 : pointEditType);
            setEditTypeIcon(eraseMode);
            setLevelIcon(R.id.img_blursize,blurSize);
        }
    }

    /**
     * If a view already exists, the new image replaces the old one in it, the brush and menus are
     * reset, and both history buttons get the color filter. Otherwise a new view is built and
     * attached as onLoadDone does. Any failure shows a message and reopens the picker.
     */
    private void loadImage(Uri imageuri) {
        if (imageuri == null) {
            return;
        }
        try {
            if (editView != null) {
                editView.setImageUri(imageuri);
                resetSeekBars();
                setImageTint(com.aiming.mdt.R.id.expanded_menu, false);
                setImageTint(R.id.img_forward, false);
            }else{
                editView = new GraffitiView(AEdit.this, imageuri);
                editView.setBlurSize(blurSize);
                editLayout.addView(editView);
                setLayoutSize((int)editView.getViewW(),(int)editView.getViewH());
                editView.invalidate();
            }
        }catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    /**
     * Starts ImageLoadTask for the URI. The catch covers only errors raised while starting the
     * task; failures later in the load are not seen here.
     */
    private void loadImageAsync(Uri imageuri) {
        if (imageuri == null) {
            return;
        }
        try {
            new ImageLoadTask(this).execute(new Uri[]{imageuri});
        } catch (Exception e) {
            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    private void setStraightChoice(boolean s) {
        straightLineChoice = s;
    }

    /**
     * Wires the listeners and sets the starting look of every control. It needs setContentView to
     * have run, and it reads blurSize, so onCreate loads preferences before calling it.
     */
    private void initViews(){
        editLayout = findViewById(R.id.layout_edit);
        findViewById(com.aiming.mdt.R.id.listMode).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.message).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.icon).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.expand_activities_button).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.media_actions).setOnClickListener(this);
        findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
        findViewById(R.id.e_txt_save).setOnClickListener(this);
        findViewById(R.id.e_txt_clear).setOnClickListener(this);
        findViewById(R.id.e_txt_adjust).setOnClickListener(this);
        findViewById(R.id.e_txt_offset).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.text).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.text2).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.textSpacerNoButtons).setOnClickListener(this);
        findViewById(R.id.t_save_type01).setOnClickListener(this);
        findViewById(R.id.t_save_type02).setOnClickListener(this);
        findViewById(R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(R.id.t_save_type_back).setOnClickListener(this);
        findViewById(R.id.img_blursize).setOnClickListener(this);
        // Both history buttons start with the color filter applied.
        findViewById(com.aiming.mdt.R.id.expanded_menu).setOnClickListener(this);
        ((ImageView) findViewById(com.aiming.mdt.R.id.expanded_menu)).setColorFilter(
                        ContextCompat.getColor(this,
                                com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
        findViewById(R.id.img_forward).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_forward)).setColorFilter(
                ContextCompat.getColor(this,
                        com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
        findViewById(com.aiming.mdt.R.id.list_item).setOnClickListener(this);
        setLevelIcon(R.id.img_blursize, blurSize);
        findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.italic).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.item_touch_helper_previous_elevation).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.icon_group).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.icon_only).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.info).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.image).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.light).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.line3).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.left).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.line1).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.edit_full_level).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.screen).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.scrollIndicatorDown).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.right_icon).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.right).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.right_side).setOnClickListener(this);
        // The first offset image starts highlighted, matching offsetImageId.
        offsetImageId = (com.aiming.mdt.R.id.select_dialog_listview);
        findViewById(com.aiming.mdt.R.id.select_dialog_listview).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.shortcut).setOnClickListener(this);
        findViewById(R.id.offset_img_02).setOnClickListener(this);
        ((ImageView) findViewById(offsetImageId)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));

        // Passing 33 and 43 as the old codes puts those tabs in their default colors before effect
        // 32 and filter 42 are highlighted.
        pointEditType = 32;
        filterType = 42;
        highlightTab(33, pointEditType);
        highlightTab(43, filterType);

        findViewById(R.id.edit_type).setOnLongClickListener(this);
        findViewById(R.id.edit_type).setOnClickListener(this);
        findViewById(R.id.edit_move).setOnClickListener(this);
        mainSeekBar = findViewById(R.id.amain_seekbar);
        // Progress 0 gives 1 and any other value gives twice the progress, so 25 gives 50. The
        // value is kept in pathSize even before editView exists.
        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(i == 0){
                    pathSize = 1;
                }else{
                    pathSize = i * 2;
                }
                if (editView != null) {
                    editView.setPathSize(pathSize);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        ((SeekBar) findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress times two goes to editView on every change and again when the drag ends, so
            // progress 15 sends 30.
            int offsetValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
                offsetValue = progress * 2;
                if (editView != null) {
                    editView.setOffset(progress * 2);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (editView != null) {
                    editView.setOffset(offsetValue);
                }
            }
        });
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.home).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.forever).setOnClickListener(this);
        findViewById(R.id.img_cancel_warmth).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.async).setOnClickListener(this);
        // Holding the comparison button shows the unedited image, and releasing it shows the edit.
        // Returning true keeps the press, so the release also reaches this listener.
        findViewById(R.id.adjust_comparison).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent ev)
            {
                if (ev.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (editView != null) {
                        editView.setFlag_seeOriginal(true);
                    }
                }
                else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (editView != null) {
                        editView.setFlag_seeOriginal(false);
                    }
                }
                return true;
            }
        });

        ((SeekBar)findViewById(R.id.seekbar_bright)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Brightness is centered on 50: progress 50 sends 0 and progress 80 sends 30. While
            // dragging, setSeekPanel hides the other four panels. On release, hasAdjustChanges
            // decides whether the comparison button shows.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (editView != null) {
                    editView.setBrightPaint(i - 50);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setSeekPanel(true,R.id.layout_seek_bright);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekPanel(false,R.id.layout_seek_bright);
            }
        });
        ((SeekBar)findViewById(R.id.seekbar_contrast)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Contrast and saturation send the raw progress. Each bar passes its own panel id,
            // which must be one of the five that setSeekPanel lists.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (editView != null) {
                    editView.setContrast(i);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setSeekPanel(true,com.aiming.mdt.R.id.none);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekPanel(false,com.aiming.mdt.R.id.none);
            }
        });
        ((SeekBar)findViewById(R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (editView != null) {
                    editView.setSaturation(i);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setSeekPanel(true,com.aiming.mdt.R.id.notification_background);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekPanel(false,com.aiming.mdt.R.id.notification_background);
            }
        });
        ((SeekBar)findViewById(R.id.seekbar_warmth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (editView != null) {
                    // Progress 0 is raised to 1, so editView never gets a warmth of 0.
                    editView.setWarmth(Math.max(i, 1));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setSeekPanel(true,com.aiming.mdt.R.id.notification_main_column);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekPanel(false,com.aiming.mdt.R.id.notification_main_column);
            }
        });
        ((SeekBar)findViewById(R.id.seekbar_hue)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (editView != null) {
                    // Progress 180 sends 0 and progress 0 sends -180.
                    editView.setHue(i - 180);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setSeekPanel(true,com.aiming.mdt.R.id.normal);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setSeekPanel(false, com.aiming.mdt.R.id.normal);
            }
        });
    }

    /**
     * A positive step adds one and wraps 5 to 0, a negative step subtracts one and wraps 0 to 5,
     * and 0 keeps the level. The preview and level icon are then refreshed, so level 5 plus one
     * previews level 0 with icon btn_level0.
     */
    private void changeFullLevel(int addLevel) {
        if (addLevel > 0) {
            if (fullLevel == levelCount) {
                fullLevel = 0;
            } else {
                fullLevel ++;
            }
        }
        else if(addLevel < 0){
            if (fullLevel == 0) {
                fullLevel = levelCount;
            } else {
                fullLevel--;
            }
        }
        editView.previewFullFilter(fullLevel, filterType);
        setLevelIcon(R.id.edit_full_level, fullLevel);
    }

    /**
     * Animates only real changes between GONE and VISIBLE. A view already in the target state, an
     * INVISIBLE view, or any other stat value is left alone.
     */
    private void animateVisibility(int id, int stat) {
        View v = findViewById(id);
        if(stat == View.VISIBLE){
            if(v.getVisibility() == View.GONE){
                v.setAnimation(AnimationUtils.loadAnimation(this,R.anim.y_in_animation));
                v.setVisibility(View.VISIBLE);
            }
        }else if(stat == View.GONE){
            if(v.getVisibility() == View.VISIBLE){
                v.setAnimation(AnimationUtils.loadAnimation(this,R.anim.y_out_animation));
                v.setVisibility(View.GONE);
            }
        }
    }

    private void setEditTypeIcon(boolean erasing) {
        if (erasing) {
            ((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_focused));
        } else {
            ((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_normal));
        }
    }

    /**
     * Does nothing when id is already shown, so repeated calls do not replay the animation.
     */
    private void switchTopMenu(int id) {
        if (topMenuId != id) {
            animateVisibility(topMenuId, View.GONE);
            animateVisibility(id, View.VISIBLE);
            topMenuId = id;
        }
    }

    /**
     * Updates only the UI; callers set moveMode and call editView.setTouchMove first. While
     * moving, the move button and label are highlighted, the guide is off and the move bottom menu
     * shows. Leaving restores the edit type icon, the guide and the main bottom menu.
     */
    private void setMoveModeUi(boolean moving) {
        if (moving) {
            ((ImageView)findViewById(R.id.edit_move)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            ((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            switchBottomMenu(com.aiming.mdt.R.id.chronometer);
            if (editView != null) {
                editView.setFlagGuide(false);
            }
        } else {
            ((ImageView)findViewById(R.id.edit_move)).clearColorFilter();
            ((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.white));
            setEditTypeIcon(eraseMode);
            switchBottomMenu(R.id.edit_bottom_main_edit);
            if (editView != null) {
                editView.setFlagGuide(true);
            }
        }
    }

    /**
     * Follows the same rule as switchTopMenu for the bottom bar.
     */
    private void switchBottomMenu(int id) {
        if (bottomMenuId != id) {
            animateVisibility(bottomMenuId, View.GONE);
            animateVisibility(id, View.VISIBLE);
            bottomMenuId = id;
        }
    }

    /**
     * True when any of the five sliders sits off its midpoint, max / 2 with integer division, so
     * with max 100 a bar at 51 counts. All five are checked, and the comparison button is shown or
     * hidden to match.
     */
    private boolean hasAdjustChanges() {
        boolean r = false;
        int ids[] = {R.id.seekbar_bright, R.id.seekbar_contrast, R.id.seekbar_saturation, R.id.seekbar_warmth, R.id.seekbar_hue};
        for (int i : ids) {
            if(((SeekBar) findViewById(i)).getProgress() != (((SeekBar) findViewById(i)).getMax() / 2)){
                r = true;
            }
        }
        setComparisonVisible(r);
        return r;
    }

    /**
     * Opening shows the adjust panel, highlights its button and label, and disables the brush bar;
     * closing reverses all three. editView must not be null here.
     */
    private void setAdjustMenuState(boolean open) {
        if (open) {
            animateVisibility(R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView)  findViewById(com.aiming.mdt.R.id.expand_activities_button)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            ((TextView)  findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
        } else {
            animateVisibility(R.id.sub_menu_adjust, View.GONE);
            ((ImageView)  findViewById(com.aiming.mdt.R.id.expand_activities_button)).clearColorFilter();
            ((TextView)  findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        mainSeekBar.setEnabled(!open);
        editView.setAdjustMenu(open);
    }

    /**
     * Looks up the drawable named btn_level plus the level, so level 3 gives btn_level3 and level
     * 0, used while erasing, gives btn_level0. With no such drawable, getIdentifier returns 0 and
     * getDrawable throws.
     */
    private void setLevelIcon(int id, int level) {
        String idname = "btn_level" + level;
        int resid = getResources().getIdentifier(idname, "drawable", getPackageName());
        ((ImageView)findViewById(id)).setImageDrawable(getResources().getDrawable(resid));
    }

    /**
     * Uses INVISIBLE rather than GONE, so the button keeps its space in the layout.
     */
    private void setComparisonVisible(boolean hasChange) {
        if (hasChange) {
            findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.adjust_comparison).setVisibility(View.INVISIBLE);
    }

    /**
     * Asks for confirmation only when there is a view to clear.
     */
    private void confirmClearAll() {
        if (editView != null) {
            showConfirmDialog(dialogClearAll);
        }
    }

    /**
     * From API 14 the dialog uses the device default theme, and older versions use the activity
     * theme. dialogId selects the message and what the positive button does.
     */
    private void showConfirmDialog(int dialogId) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        // dialogFinish leaves for the top screen, dialogClearAll wipes the edits and centers the
        // five sliders, and dialogExit ends the save flow through finishEditSave. Each negative
        // button only closes the dialog. Any other id shows a dialog with no message or buttons.
        switch (dialogId) {
            case dialogFinish:
                alertDialog.setMessage(getString(R.string.really_tfinish));
                alertDialog.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openTopActivity();
                    }
                });

                alertDialog.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            case dialogClearAll:
                alertDialog.setMessage(getString(R.string.really_clearall));
                alertDialog.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both history buttons get the filter before the edits are cleared.
                        // Centering each slider also sends its neutral value to editView through
                        // that slider's listener.
                        setImageTint(com.aiming.mdt.R.id.expanded_menu, false);
                        setImageTint(R.id.img_forward, false);
                        editView.clearAll();
                        setSeekBarCenter(R.id.seekbar_bright);
                        setSeekBarCenter(R.id.seekbar_contrast);
                        setSeekBarCenter(R.id.seekbar_saturation);
                        setSeekBarCenter(R.id.seekbar_warmth);
                        setSeekBarCenter(R.id.seekbar_hue);
                    }
                });
                alertDialog.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            case dialogExit:
                alertDialog.setMessage(getString(com.aiming.mdt.R.style.Platform_V25_AppCompat_Light));
                alertDialog.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishEditSave();
                    }
                });
                alertDialog.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
        }
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * setProgress calls the bar's listener when the value changes, which sends the centered value
     * to editView. The comparison button is then updated.
     */
    public void setSeekBarCenter(int id) {
        ((SeekBar) findViewById(id)).setProgress(((SeekBar) findViewById(id)).getMax() / 2);
        hasAdjustChanges();
    }

    /**
     * Every save path starts here. It closes the choice panel, re-enables the brush bar, turns the
     * guide off and sets modeSaving, and only then captures and writes.
     */
    private void resetSaveState() {
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        mainSeekBar.setEnabled(true);
        if (editView != null) {
            editView.setFlagGuide(false);
        }
        currentMode = modeSaving;
        captureSaveImage();
    }

    /**
     * Consent status -10 loads nothing. Status 10 sends a plain request, and any other value adds
     * the "npa" = "1" extras that AdMob reads as a request for non-personalized ads.
     */
    private void loadBannerAd(int bannerId) {
        adView = findViewById(bannerId);
        int consentStatus = AdHelper.getConsentStatus(getApplicationContext());
        if (consentStatus == -10) {
            return;
        }
        AdRequest adRequest;
        if (consentStatus == 10) {
            adRequest = new AdRequest.Builder()
                    .build();
        }else{
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        adView.loadAd(adRequest);
    }

    /**
     * Sizes the button rows from baseSize, truncating each width. Rows of five get baseSize / 5
     * each and rows of six get baseSize / 6, so baseSize 200 gives 40 and 33. The offset bar gets
     * baseSize minus three sixths, which is 100.
     */
    public void adjustLayoutWidths() {
        Resources r = this.getResources();
        baseSize = PreferenceManager
                .getDefaultSharedPreferences(AEdit.this)
                .getInt(r.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2),200);
        ArrayList<Integer> imgViewList = new ArrayList<>();
        imgViewList.add(com.aiming.mdt.R.id.screen);
        imgViewList.add(com.aiming.mdt.R.id.scrollIndicatorDown);
        imgViewList.add(com.aiming.mdt.R.id.right);
        imgViewList.add(com.aiming.mdt.R.id.right_icon);
        imgViewList.add(com.aiming.mdt.R.id.right_side);
        imgViewList.add(com.aiming.mdt.R.id.search_bar);
        imgViewList.add(com.aiming.mdt.R.id.search_button);
        imgViewList.add(com.aiming.mdt.R.id.scrollIndicatorUp);
        imgViewList.add(com.aiming.mdt.R.id.scrollView);
        imgViewList.add(com.aiming.mdt.R.id.search_badge);
        int w = (int) (baseSize / 5);
        setViewWidths(imgViewList,w);

        imgViewList.clear();
        imgViewList.add(R.id.img_effect_p_blur);
        imgViewList.add(com.aiming.mdt.R.id.italic);
        imgViewList.add(com.aiming.mdt.R.id.item_touch_helper_previous_elevation);
        imgViewList.add(R.id.img_effect_p_mosa_tra);
        imgViewList.add(R.id.img_effect_p_mosa_hon);
        imgViewList.add(R.id.txt_effect_p_blur);
        imgViewList.add(R.id.txt_effect_p_mosa);
        imgViewList.add(R.id.txt_effect_p_mosa2);
        imgViewList.add(R.id.txt_effect_p_mosa_tra);
        imgViewList.add(R.id.txt_effect_p_mosa_hon);
        setViewWidths(imgViewList,w);

        imgViewList.clear();
        imgViewList.add(com.aiming.mdt.R.id.left);
        imgViewList.add(com.aiming.mdt.R.id.line3);
        imgViewList.add(R.id.edit_full_level);
        imgViewList.add(com.aiming.mdt.R.id.line1);
        imgViewList.add(com.aiming.mdt.R.id.light);
        imgViewList.add(R.id.e_txt_full_cancel);
        imgViewList.add(R.id.e_txt_full_plus);
        imgViewList.add(R.id.e_txt_full_fix);
        imgViewList.add(R.id.e_txt_full_minus);
        setViewWidths(imgViewList,w);

        imgViewList.clear();
        imgViewList.add(com.aiming.mdt.R.id.icon_group);
        imgViewList.add(com.aiming.mdt.R.id.icon_only);
        imgViewList.add(R.id.img_effect_f_mosa2);
        imgViewList.add(com.aiming.mdt.R.id.info);
        imgViewList.add(com.aiming.mdt.R.id.image);
        imgViewList.add(R.id.txt_effect_f_blur);
        imgViewList.add(R.id.txt_effect_f_mosa);
        imgViewList.add(R.id.txt_effect_f_mosa2);
        imgViewList.add(R.id.txt_effect_f_mosa_tra);
        imgViewList.add(R.id.txt_effect_f_mosa_hon);
        setViewWidths(imgViewList,w);

        imgViewList.clear();
        imgViewList.add(com.aiming.mdt.R.id.listMode);
        imgViewList.add(com.aiming.mdt.R.id.media_actions);
        imgViewList.add(com.aiming.mdt.R.id.icon);
        imgViewList.add(com.aiming.mdt.R.id.expand_activities_button);
        imgViewList.add(R.id.edit_move);
        imgViewList.add(com.aiming.mdt.R.id.message);
        imgViewList.add(R.id.e_txt_fulledit);
        imgViewList.add(R.id.e_txt_offset);
        imgViewList.add(R.id.e_txt_clear);
        imgViewList.add(R.id.e_txt_adjust);
        imgViewList.add(R.id.e_txt_move);
        imgViewList.add(R.id.e_txt_save);
        w = (int) (baseSize / 6);
        setViewWidths(imgViewList,w);

        imgViewList.clear();
        imgViewList.add(com.aiming.mdt.R.id.select_dialog_listview);
        imgViewList.add(com.aiming.mdt.R.id.shortcut);
        imgViewList.add(R.id.offset_img_02);
        imgViewList.add(R.id.e_txt_blursize);
        float sixth = baseSize / 6;
        w = (int) sixth;
        setViewWidths(imgViewList,w);
        SeekBar offsetBar = findViewById(R.id.offset_seekbar);
        ViewGroup.LayoutParams prm = offsetBar.getLayoutParams();
        prm.width = (int)(baseSize - (sixth * 3));
        offsetBar.setLayoutParams(prm);

        imgViewList.clear();
        imgViewList.add(R.id.img_blursize);
        imgViewList.add(com.aiming.mdt.R.id.expanded_menu);
        imgViewList.add(R.id.img_forward);
        imgViewList.add(com.aiming.mdt.R.id.list_item);
        imgViewList.add(R.id.e_txt_blursize);
        imgViewList.add(R.id.e_txt_back);
        imgViewList.add(R.id.e_txt_forward);
        imgViewList.add(R.id.e_txt_menu);
        // The last group's eight views each get a quarter of what baseSize leaves after the blur
        // button, the seek bar and ten standard gaps.
        float fixedWidth = r.getDimension(R.dimen.blurbtn_size)+
                (r.getDimension(R.dimen.seek_width)) +
                (r.getDimension(R.dimen.standard)*10);
        w = (int) ((baseSize - fixedWidth) / 4) ;
        setViewWidths(imgViewList,w);
    }

    /**
     * Sets editLayout to the given pixel size. Image loads call it with the view's own width and
     * height.
     */
    public void setLayoutSize(int w, int h) {
        ViewGroup.LayoutParams prm = editLayout.getLayoutParams();
        prm.width = w;
        prm.height = h;
        editLayout.setLayoutParams(prm);
    }

    /**
     * Passes the saved address and the rating flag to ASave. Its result comes back to
     * onActivityResult under requestSave.
     */
    void startSaveActivity(boolean rateReq) {
        Intent saveIntent = new Intent(AEdit.this, ASave.class);
        saveIntent.putExtra("SEND_IMAGE_URI", savedPath);
        saveIntent.putExtra("SEND_AKE_RATING", rateReq);
        startActivityForResult(saveIntent,requestSave);
        overridePendingTransition(com.aiming.mdt.R.anim.abc_tooltip_enter,com.aiming.mdt.R.anim.abc_tooltip_exit);
    }

    /**
     * Leaves the save flow but keeps the choice panel and brush bar as they are, and turns the
     * guide back on.
     */
    private void returnToEdit() {
        currentMode = modeNormal;
        if (editView != null) {
            editView.setSaveTime(false);
            editView.setFlagGuide(true);
        }
    }

    /**
     * Called from the exit dialog in the save choice step. Besides resetting the mode, it hides
     * the choice panel and re-enables the brush bar. editView must exist.
     */
    private void finishEditSave() {
        currentMode = modeNormal;
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        mainSeekBar.setEnabled(true);
        editView.setSaveTime(false);
    }

    /**
     * Discards the previewed filter and returns to the main menus.
     */
    private void cancelFullEdit() {
        fullEditMode = false;
        editView.cancelFullFilter();
        restoreMenus();
    }

    /**
     * The bottom menu returns to the move menu if move mode is still on, otherwise to the main
     * edit menu.
     */
    private void restoreMenus(){
        switchTopMenu(R.id.edit_top_main_edit);
        switchBottomMenu(moveMode ? com.aiming.mdt.R.id.chronometer : R.id.edit_bottom_main_edit);
        editView.setFlagGuide(true);
    }

    /**
     * Registers the JPEG with the media scanner so galleries list it. No completion callback is
     * set.
     */
    public void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(this,
                new String[]{path},
                new String[]{"image/jpeg"}, null);
    }

    /**
     * Writes saveBitmap as a JPEG at quality 100 to a new timestamped file, then either opens
     * ASave or reports the failure. The bytes are compressed in memory first and written in one
     * call, and the stream is closed even if the write fails.
     */
    private void saveToFile() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
        String savePath = buildOutputPath();
        setSourceUri(Uri.parse(savePath));
        boolean isFileError = false;
        boolean isFileSaved = false;
        try {
            FileOutputStream outputStream = new FileOutputStream(savePath);
            try {
                outputStream.write(bs.toByteArray());
            } finally {
                outputStream.close();
            }
            scanMediaFile(savePath);
            isFileSaved = true;
        } catch (FileNotFoundException e) {
            // FileOutputStream raises this when the file cannot be opened for writing. This case
            // gets its own message, and other failures get the generic one.
            isFileSaved = false;
            isFileError = true;
        } catch (Exception e) {
            e.printStackTrace();
            isFileSaved = false;
        }
        // savedPath is built even when the write failed. From API 24 it is a FileProvider content
        // URI whose authority is the package name plus ".provider". Errors thrown here reach the
        // catch in captureSaveImage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            savedPath = FileProvider.getUriForFile(AEdit.this,getApplicationContext().getPackageName() + ".provider",new File(savePath)).toString();
        }else{
            savedPath = "file://"+Uri.parse(savePath);
        }
        // Every successful save while the screen is active opens ASave with the same toast; only
        // the rating flag differs. With saveCount 7 the flag is true, since 7 % 4 == 3, and with 0
        // or 8 it is false. A save that finishes while paused only returns to editing.
        if (isFileSaved){
            if (activeFlag) {
                if (rateEnabled) {
                    if (saveCount != 0) {
                        if (saveCount % 4 == 3) {
                            startSaveActivity(true);
                            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                        } else {
                            startSaveActivity(false);
                            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                        }
                    } else {
                        startSaveActivity(false);
                        ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                    }
                } else {
                    startSaveActivity(false);
                    ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                }
            } else {
                returnToEdit();
            }
        }else{
            if (isFileError) {
                ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat_Light));
            } else {
                ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat));
            }
            returnToEdit();
        }
    }

    /**
     * Both paths ask for any image type. The result comes back to onActivityResult under the code
     * used.
     */
    private void pickImage() {
        this.fromCrop = false;
        System.gc();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent imgIntent = new Intent(Intent.ACTION_PICK);
            imgIntent.setType("image/*");
            startActivityForResult(imgIntent, requestPickImage);
        } else {
            Intent imgIntent = new Intent();
            imgIntent.setAction(Intent.ACTION_GET_CONTENT);
            imgIntent.setType("image/*");
            startActivityForResult(imgIntent, requestGetContent);
        }
    }

    /**
     * The brush bar goes to 25, which its listener turns into pathSize 50. The adjust flag is
     * dropped and its button's filter cleared, and move mode is switched off.
     */
    private void resetSeekBars() {
        if (mainSeekBar != null) {
            mainSeekBar.setProgress(25);
        }
        if (menuExpanded) {
            menuExpanded = false;
            setImageTint(com.aiming.mdt.R.id.expand_activities_button, !menuExpanded);
        }
        if (moveMode) {
            moveMode = false;
            setMoveModeUi(moveMode);
        }
    }

    /**
     * Releases the current view before dropping it, then shows a message and reopens the picker.
     */
    private void resetAndPickImage() {
        if(editView != null){
            editView.release();
        }
        editView = null;
        ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
        pickImage();
    }

    /**
     * Picker results load the returned URI, or the "pictureUri" value in this activity's own
     * preferences when the intent has no data; with neither, a retry dialog appears. Cancelling
     * with no image loaded leaves for the top screen, while cancelling with one keeps editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case requestPickImage:
            case requestGetContent:
                if ((resultCode == RESULT_OK) && (imageReturnedIntent != null)){
                    Uri pickedUri = null;
                    if(imageReturnedIntent.getData() != null){
                        pickedUri = imageReturnedIntent.getData();
                    }else{
                        String saved = getPreferences(MODE_PRIVATE).getString("pictureUri", null);
                        pickedUri = saved == null ? null : Uri.parse(saved);
                    }
                    if (pickedUri != null) {
                        loadImage(pickedUri);
                    }else{
                        showPickRetryDialog();
                    }
                } else if ((resultCode == RESULT_CANCELED) && (editView == null)) {
                    openTopActivity();
                }
                break;
            // OK from ASave leaves for the top screen. Any other result rereads the save count and
            // rating flag from preferences before going back to editing.
            case requestSave:
                if (resultCode == RESULT_OK) {
                    openTopActivity();
                }else{
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
                    try {
                        saveCount = sharedPreferences.getInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
                        rateEnabled = sharedPreferences.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
                    }catch (Exception e){}
                    returnToEdit();
                }
                break;
        }
    }

    /**
     * The positive button and Back both reopen the picker. The negative button leaves for the top
     * screen.
     */
    private void showPickRetryDialog() {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog.setMessage(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
        alertDialog.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               pickImage();
            }
        });

        alertDialog.setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openTopActivity();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pickImage();
            }
        });

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Starts ATop with CALL_TOP set and finishes this screen, so Back from ATop does not return
     * here.
     */
    private void openTopActivity() {
        Intent intent = new Intent(AEdit.this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    private void refreshAds() {
        loadAdRequest();
    }

    final void loadAdRequest() {
        int consentStatus = AdHelper.getConsentStatus(getApplicationContext());
        if (consentStatus == -10) {
            return;
        }
        if (consentStatus == 10) {
            new AdRequest.Builder()
                    .build();
        }
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * true applies the filter to expanded_menu only. false clears it from expanded_menu and
     * applies it to img_forward.
     */
    public void updateHistoryButtons(boolean cleared) {
        if (cleared) {
            setImageTint(com.aiming.mdt.R.id.expanded_menu, false);
        } else {
            setImageTint(com.aiming.mdt.R.id.expanded_menu, true);
            setImageTint(R.id.img_forward, false);
        }
    }

    /**
     * panelId must be one of the five panel ids below. While dragging is true the other four are
     * invisible and panelId is transparent. dragging false brings them back and restores panelId's
     * background.
     */
    public void setSeekPanel(boolean dragging, int panelId) {
        int[] seekbg = {R.id.layout_seek_bright,
                com.aiming.mdt.R.id.none,
                com.aiming.mdt.R.id.notification_background,
                com.aiming.mdt.R.id.notification_main_column,
                com.aiming.mdt.R.id.normal
        };
        for (int s : seekbg) {
            if (s != panelId) {
                if (dragging) {
                    findViewById(s).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(s).setVisibility(View.VISIBLE);
                }
            }
        }
        if(dragging){
            findViewById(panelId).setBackgroundColor(Color.TRANSPARENT);
        }else {
            findViewById(panelId).setBackgroundColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.background_floating_material_dark));
        }
    }

    /**
     * Does nothing unless the effect picker is open.
     */
    public void restoreSubMenu() {
        if (subMenuOpen) {
            switchBottomMenu(R.id.edit_bottom_main_edit);
            subMenuOpen = false;
        }
    }

    /**
     * Shows or hides the offset bar over the current top menu without changing topMenuId, so
     * closing brings the same menu back. editView is told only when the bar opens.
     */
    public void setOffsetMenu(boolean stat) {
        offsetMenuOn = stat;
        if (stat) {
            if(editView!=null){
                editView.setOffsetMenuTime(true);
            }
            animateVisibility(R.id.edit_top_offset, View.VISIBLE);
            animateVisibility(topMenuId, View.GONE);
        } else {
            animateVisibility(R.id.edit_top_offset, View.GONE);
            animateVisibility(topMenuId, View.VISIBLE);
        }
    }

    /**
     * Returns true when it closed the adjust menu, and false when the menu was already closed.
     */
    private boolean collapseExpandedMenu() {
        if (menuExpanded) {
            menuExpanded = false;
            setImageTint(com.aiming.mdt.R.id.expand_activities_button, !menuExpanded);
            setAdjustMenuState(menuExpanded);
            return true;
        }
        return false;
    }

    /**
     * awaitingImage is set false before anything else, so an ImageLoadTask still running opens the
     * picker instead of attaching the view. If no load is running, the screen leaves right away.
     */
    public void onImageLoadFailed() {
        awaitingImage = false;
        if (!loading) {
            ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
            openTopActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);
        LifecycleTracker.onActivityCreate(this);
        mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));
        lastUri = null;
        try{
            fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
        }catch (Exception e){}
        // Preferences are read before initViews, which draws the blur icon from blurSize. Each
        // read falls back to its default if it throws.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
        try{
            lastUri = Uri.parse(sharedPreferences.getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)));
        }catch(Exception e){}
        try{
            blurSize = sharedPreferences.getInt(getString(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton),3);
            saveCount = sharedPreferences.getInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
            rateEnabled = sharedPreferences.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
            blurReverse = sharedPreferences.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false);
        }catch (Exception e){}
        // The rating prompt stays enabled only when the default locale is Japan. Otherwise false
        // is written back, so later reads agree.
        if(rateEnabled){
            if(!Locale.getDefault().equals(Locale.JAPAN)){
                rateEnabled = false;
                try {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), rateEnabled);
                    editor.apply();
                }catch (Exception e){}
            }
        }
        initViews();
        topMenuId = R.id.edit_top_main_edit;
        bottomMenuId = R.id.edit_bottom_main_edit;
        adjustLayoutWidths();
        // A lastUri equal to the fallback string means no image was stored, so the picker opens
        // with a message unless a view already exists.
        if ((lastUri != null) && (!lastUri.toString().equals(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)))) {
            loadImageAsync(lastUri);
        }else{
            if(editView == null) {
                System.gc();
                ToastHelper.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
                pickImage();
            }
        }
    }

    /**
     * The folder is named after the app at the external storage root, and the file name is the app
     * name, an underscore, a timestamp and ".jpg". A Japanese locale uses yyyyMMdd_HHmmss; any
     * other locale uses MMMddyyyy_HHmmss with English month names. Only the last folder level is
     * created, and two saves in the same second get the same name.
     */
    public String buildOutputPath() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        }else{
            sdf = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }
        String saveDir = Environment.getExternalStorageDirectory().getPath()+"/"+getString(com.aiming.mdt.R.string.app_name);
        String fileName = getString(com.aiming.mdt.R.string.app_name)+"_"+sdf.format(cal.getTime())+".jpg";
        String savePath = saveDir+"/"+fileName;
        File sdDir = new File(saveDir);
        if (!sdDir.exists()) {sdDir.mkdir();}
        return savePath;
    }

    /**
     * Walks the whole view tree depth first. From each view it drops images, descriptions,
     * backgrounds, and click, long-click and key listeners.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    /**
     * Frees the export bitmap and the canvas, stops the banner, strips the view tree and stores
     * blurSize for the next onCreate. Failures in the tree cleanup or the preference write are
     * ignored.
     */
    @Override
    protected void onDestroy() {
        recycleBitmap(saveBitmap);
        saveBitmap = null;
        if (editView != null) {
            editView.release();
        }
        mAdBannerView.onDestroy();
        System.gc();
        try {
            cleanupView(findViewById(com.aiming.mdt.R.id.activity_chooser_view_content));
        } catch (Exception e) {
        }
        System.gc();
        try {
            Resources r = this.getResources();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AEdit.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(r.getString(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), blurSize);
            editor.apply();
        }catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Back closes one layer per press, in this order: effect picker, full edit, move mode, offset
     * bar, adjust menu. With none open, it asks before leaving an edit, leaves the saving step, or
     * confirms leaving the save choice. Other keys return false so default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
             if (subMenuOpen) {
                restoreSubMenu();
            } else if (fullEditMode) {
                cancelFullEdit();
            } else if (moveMode) {
                 moveMode = !moveMode;
                 editView.setTouchMove(moveMode);
                 setMoveModeUi(moveMode);
            } else if (offsetMenuOn) {
                 setOffsetMenu(false);
            } else if (menuExpanded) {
                 collapseExpandedMenu();
             }else{
                 switch(currentMode){
                     case modeNormal:
                         if (editView == null) {
                            openTopActivity();
                        } else {
                            showConfirmDialog(dialogFinish);
                        }
                         break;
                     case modeSaving:
                         currentMode = modeNormal;
                         returnToEdit();
                         break;
                     case modeSaveSelect:
                         showConfirmDialog(dialogExit);
                         break;
                 }
             }
        }else{
            return false;
        }
        return true;
    }

    /**
     * A long press on edit_type opens a single-choice dialog between the two line modes, item 1
     * being straight. OK commits the choice to straightLine, editView and the label, and Cancel
     * keeps the old mode. Other views return false.
     */
    @Override
    public boolean onLongClick(View v) {
        switch(v.getId()){
            case R.id.edit_type:
                CharSequence[] lineModes = {getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar),getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar)};
                // The choice starts from the current mode, so OK without a tap keeps it.
                setStraightChoice(straightLine);
                int checkedItem = straightLine ? 1 : 0;
                Context ctx;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    ctx = new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Dialog);
                }else{
                    ctx = this;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setTitle(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar_Horizontal));
                alert.setSingleChoiceItems(lineModes,checkedItem,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            setStraightChoice(false);
                        } else {
                            setStraightChoice(true);
                        }
                    }
                });

                alert.setPositiveButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Toolbar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        straightLine = straightLineChoice;
                        if (editView != null) {
                            editView.setFlagStraightLine(straightLine);
                        }
                        setEditTypeText(straightLine);
                    }
                });
                alert.setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                alert.show();
                break;
            default:
                return false;
        }
        return true;
    }

    private void setEditTypeText(boolean straight) {
        if (straight) {
            ((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar));
        }else{
            ((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar));
        }
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onActivityPause(this);
        mAdBannerView.onPause();
        // While this is false, a save that finishes returns to editing instead of opening ASave.
        activeFlag = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onActivityResume(this);
        mAdBannerView.onResume();
        activeFlag = true;
    }

    /**
     * Finds the image of items 0, 1 and 2 among the three offset images of the layout. A bar at 0
     * is moved to the middle so a newly chosen offset type has a visible effect.
     */
    private void selectOffset(int offsetItem) {
        if(editView!=null){
            editView.setOffsetType(offsetItem);
        }
        SeekBar offsetBar = findViewById(R.id.offset_seekbar);
        if (offsetBar.getProgress() == 0) {
            offsetBar.setProgress(offsetBar.getMax() / 2);
        }
        // offsetItem must be 0, 1 or 2, since other values throw ArrayIndexOutOfBoundsException.
        // The old image is tinted white and the new one highlighted.
        int newId = new int[]{com.aiming.mdt.R.id.select_dialog_listview, com.aiming.mdt.R.id.shortcut, R.id.offset_img_02}[offsetItem];
        if (offsetImageId != newId) {
            ((ImageView)findViewById( offsetImageId)).setColorFilter(ContextCompat.getColor(AEdit.this, R.color.white));
            ((ImageView)findViewById( newId)).setColorFilter(ContextCompat.getColor(AEdit.this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            offsetImageId = newId;
        }
    }

    /**
     * Dispatches every tap. During the save steps only the save panel buttons act, and with the
     * effect picker open any tap except the five effect icons only closes it. Otherwise each id
     * maps to an action, mostly guarded by editView being present.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ((currentMode == modeSaveSelect) || (currentMode == modeSaving)) {
            switch (id) {
                case com.aiming.mdt.R.id.text:
                case R.id.t_save_type01:
                case R.id.t_save_type01_d:
                    resetSaveState();
                    break;
                case com.aiming.mdt.R.id.text2:
                case R.id.t_save_type02:
                case R.id.t_save_type02_d:
                    // The second choice and the back choice call skipAdjustment first; all three
                    // choices then save through resetSaveState.
                    editView.skipAdjustment();
                    resetSaveState();
                    break;
                case com.aiming.mdt.R.id.textSpacerNoButtons:
                case R.id.t_save_type_back:
                    editView.skipAdjustment();
                    resetSaveState();
                    break;
            }
            return;
        } else if (
                (id != R.id.img_effect_p_blur) &&
                        (id != com.aiming.mdt.R.id.italic) &&
                        (id != com.aiming.mdt.R.id.item_touch_helper_previous_elevation) &&
                        (id != R.id.img_effect_p_mosa_tra) &&
                        (id != R.id.img_effect_p_mosa_hon) &&
                        (subMenuOpen)) {
            switchTopMenu(R.id.edit_top_main_edit);
            switchBottomMenu(R.id.edit_bottom_main_edit);
            if (editView != null) {
                editView.setFlagGuide(true);
            }
            subMenuOpen = false;
            return;
        }
        switch (id) {
            case com.aiming.mdt.R.id.listMode:
            case R.id.e_txt_fulledit:
                if (editView != null) {
                    if (moveMode) {
                        moveMode = false;
                        editView.setTouchMove(moveMode);
                        setMoveModeUi(moveMode);
                    }
                    collapseExpandedMenu();
                    fullEditMode = true;
                    switchTopMenu(R.id.edit_top_full_edit);
                    switchBottomMenu(com.aiming.mdt.R.id.center);
                    editView.setFlagGuide(false);
                    editView.startFullEdit();
                    editView.previewFullFilter(fullLevel, filterType);
                }
                break;
            case com.aiming.mdt.R.id.message:
            case R.id.e_txt_save:
                if (editView != null) {
                    // With adjustments present, the choice panel shows and the mode becomes
                    // modeSaveSelect; without them, saving starts directly.
                    editView.setSaveTime(true);
                    collapseExpandedMenu();
                    if(editView.hasAdjustment()){
                        currentMode = modeSaveSelect;
                        findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
                        mainSeekBar.setEnabled(false);
                    }else{
                        resetSaveState();
                    }
                }
                break;
            case com.aiming.mdt.R.id.icon:
            case R.id.e_txt_clear:
                if (editView != null) {
                    collapseExpandedMenu();
                    confirmClearAll();
                }
                break;
            case com.aiming.mdt.R.id.media_actions:
            case R.id.e_txt_offset:
                // Opens the offset bar even without editView, and setOffsetMenu then skips
                // editView.
                if (moveMode) {
                    moveMode = false;
                    editView.setTouchMove(moveMode);
                    setMoveModeUi(moveMode);
                }
                collapseExpandedMenu();
                setOffsetMenu(true);
                break;
            case com.aiming.mdt.R.id.expand_activities_button:
            case R.id.e_txt_adjust:
                if (editView != null) {
                    if (moveMode) {
                        moveMode = false;
                        editView.setTouchMove(moveMode);
                        setMoveModeUi(moveMode);
                    }
                    // The adjust button gets the color filter while the menu is open and loses it
                    // when the menu closes.
                    menuExpanded = !menuExpanded;
                    setImageTint(com.aiming.mdt.R.id.expand_activities_button, !menuExpanded);
                    setAdjustMenuState(menuExpanded);
                }
                break;
            case R.id.edit_move:
            case R.id.e_txt_move:
                if (editView != null) {
                    collapseExpandedMenu();
                    moveMode = !moveMode;
                    editView.setTouchMove(moveMode);
                    setMoveModeUi(moveMode);
                }
                break;
            case R.id.edit_full_level:
                if(editView!=null) {
                    changeFullLevel(1);
                }
                break;
            case R.id.edit_type:
                // A tap while moving only ends move mode. Otherwise it toggles erasing, in which
                // editView gets type 39 and the size icon shows level 0.
                if ((editView != null) && (!menuExpanded)) {
                    if (moveMode) {
                        moveMode = false;
                        editView.setTouchMove(moveMode);
                        setMoveModeUi(moveMode);
                    } else {
                        eraseMode = !eraseMode;
                        editView.setEraseMode(eraseMode, eraseMode ? 39 : pointEditType);
                        setEditTypeIcon(eraseMode);
                        if (eraseMode) {
                            setLevelIcon(R.id.img_blursize, 0);
                        }else{
                            setLevelIcon(R.id.img_blursize, blurSize);
                        }
                    }
                }
                break;
            case com.aiming.mdt.R.id.right:
                if (editView != null) {
                    editView.resetPosition();
                }
                break;
            case com.aiming.mdt.R.id.right_icon:
                if (editView != null) {
                    editView.fitToScreen();
                }
                break;
            case com.aiming.mdt.R.id.right_side:
                if (editView != null) {
                    moveMode = false;
                    editView.setTouchMove(moveMode);
                    setMoveModeUi(moveMode);
                }
                break;
            case com.aiming.mdt.R.id.select_dialog_listview:
                selectOffset(0);
                break;
            case com.aiming.mdt.R.id.shortcut:
                selectOffset(1);
                break;
            case R.id.offset_img_02:
                selectOffset(2);
                break;
            // Each tap zooms in by 1.2; the next case zooms out by 0.8.
            case com.aiming.mdt.R.id.screen:
                if(editView!=null) {
                    editView.setMoveZoom(1.2f);
                }
                break;
            case com.aiming.mdt.R.id.scrollIndicatorDown:
                if(editView!=null) {
                    editView.setMoveZoom(0.8f);
                }
                break;
            // Opens the effect picker as the bottom menu unless the adjust menu is open.
            case com.aiming.mdt.R.id.list_item:
                if((editView!=null)&&(!menuExpanded)) {
                    subMenuOpen = true;
                    switchBottomMenu(com.aiming.mdt.R.id.checkbox);
                    }
                break;
            case com.aiming.mdt.R.id.expanded_menu:
                if(editView!=null){
                    if(!menuExpanded){
                        // Undo starts only when getbackSize is below getListSize, and redo only
                        // when getbackSize is above 0. Neither runs while the adjust menu is open.
                        if(editView.getbackSize() < editView.getListSize()){
                            new UndoRedoTask(AEdit.this).execute(new Integer[]{0});
                        }
                    }
                }
                break;
            case R.id.img_blursize:
                if(editView!=null) {
                    if (!menuExpanded) {
                        String packageName = getPackageName().substring(6, 15);
                        if (!packageName.equals(packageName)) {
                            editView = null;
                            break;
                        }
                        // While erasing or moving, a tap only returns to painting with the current
                        // effect and size, without changing the size.
                        if (eraseMode || moveMode) {
                            if (moveMode) {
                                moveMode = false;
                                editView.setTouchMove(moveMode);
                                setMoveModeUi(moveMode);
                            }
                            eraseMode = false;
                            editView.setEraseMode(eraseMode, eraseMode ? 39 : pointEditType);
                            setEditTypeIcon(eraseMode);
                            if (eraseMode) {
                                setLevelIcon(R.id.img_blursize, 0);
                            } else {
                                setLevelIcon(R.id.img_blursize, blurSize);
                            }
                            break;
                        }
                        // Cycles the level one step and wraps: counting up goes from 5 to 1, and
                        // counting down goes from 1 to 5. From 3 the next level is 4, or 2 when
                        // blurReverse is set.
                        if(blurReverse){
                            blurSize--;
                            if (blurSize < 1) {
                                blurSize = 5;
                            }
                        }else{
                            blurSize++;
                            if (blurSize > 5) {
                                blurSize = 1;
                            }
                        }
                        editView.setBlurSize(blurSize);
                        setLevelIcon(R.id.img_blursize, blurSize);
                    }
                }
                break;
            case R.id.img_forward:
                if(editView!=null){
                    if(!menuExpanded){
                        if(editView.getbackSize() > 0){
                            new UndoRedoTask(AEdit.this).execute(new Integer[]{1});
                        }
                    }
                }
                break;

            case R.id.img_effect_p_blur:
                if(editView!=null) {
                    selectEffectMode(32);
                }
                break;
            case R.id.img_effect_p_mosa_hon:
                if(editView!=null) {
                    selectEffectMode(37);
                }
                break;
            case R.id.img_effect_p_mosa_tra:
                if(editView!=null) {
                    selectEffectMode(34);
                }
                break;
            case com.aiming.mdt.R.id.item_touch_helper_previous_elevation:
                if(editView!=null) {
                    selectEffectMode(36);
                }
                break;
            case com.aiming.mdt.R.id.italic:
                if(editView!=null) {
                    selectEffectMode(33);
                }
                break;

            // The icon and the label of each filter select the same code.
            case R.id.txt_effect_f_blur:
            case com.aiming.mdt.R.id.icon_group:
                if(editView!=null) {
                    selectFilter(42);
                }
                break;
            case com.aiming.mdt.R.id.icon_only:
            case R.id.txt_effect_f_mosa:
                if(editView!=null) {
                    selectFilter(43);
                }
                break;
            case R.id.img_effect_f_mosa2:
            case R.id.txt_effect_f_mosa2:
                if(editView!=null) {
                    selectFilter(46);
                }
                break;
            case com.aiming.mdt.R.id.info:
            case R.id.txt_effect_f_mosa_tra:
                if(editView!=null) {
                    selectFilter(44);
                }
                break;
            case com.aiming.mdt.R.id.image:
            case R.id.txt_effect_f_mosa_hon:
                if(editView!=null) {
                    selectFilter(47);
                }
                break;

            // Cancel discards the preview.
            case com.aiming.mdt.R.id.left:
                if(editView!=null) {
                    cancelFullEdit();
                }
                break;
            // Apply leaves full edit and commits the filter at the current level. It then clears
            // the filter on expanded_menu and applies it to img_forward.
            case com.aiming.mdt.R.id.light:
                if(editView!=null) {
                    fullEditMode = false;
                    restoreMenus();
                    editView.applyFullFilter(filterType,fullLevel);
                    setImageTint(com.aiming.mdt.R.id.expanded_menu, true);
                    setImageTint(R.id.img_forward, false);
                }
                break;
            // line3 raises and line1 lowers the level, wrapping as in changeFullLevel.
            case com.aiming.mdt.R.id.line3:
                if(editView!=null) {
                    changeFullLevel(1);
                }
                break;
            case com.aiming.mdt.R.id.line1:
                if(editView!=null) {
                    changeFullLevel(-1);
                }
                break;
            // This id only closes the adjust menu.
            case com.aiming.mdt.R.id.async:
                collapseExpandedMenu();
                break;
            // Each reset icon centers its own slider, which also resends the neutral value.
            case R.id.img_cancel_bright:
                setSeekBarCenter(R.id.seekbar_bright);
                break;
            case R.id.img_cancel_contrast:
                setSeekBarCenter(R.id.seekbar_contrast);
                break;
            case com.aiming.mdt.R.id.forever:
                setSeekBarCenter(R.id.seekbar_hue);
                break;
            case com.aiming.mdt.R.id.home:
                setSeekBarCenter(R.id.seekbar_saturation);
                break;
            case R.id.img_cancel_warmth:
                setSeekBarCenter(R.id.seekbar_warmth);
                break;
        }
    }
}
