/*
 * Tests ASave, the screen opened after a save, through its intent extras. open() writes a 30x20
 * JPEG to external storage and passes its FileProvider uri, plus the rating flag, before building
 * the activity. The tests check that the image is shown, that a save counter in default
 * preferences goes up, the result codes from the button and from back, and what the rating
 * dialog's positive button does.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.blurry.photoart.cdstudio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ASaveTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences ASave reads and writes, as the counter and flag
     * checks show.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens ASave on a 30x20 JPEG, with the uri AEdit.saveToFile builds. */
    ASave open(boolean rate) throws Exception {
        // FileProvider keeps its roots for the whole sandbox, but each test has its own storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Each test has fresh external storage, so cached roots from an earlier test must be
        // cleared before getUriForFile.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File file = new File(Environment.getExternalStorageDirectory(), "s.jpg");
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));
        // getUriForFile needs an authority declared for a provider whose paths cover the file,
        // here package name plus ".provider".
        Intent intent = new Intent(app, ASave.class)
                .putExtra("SEND_IMAGE_URI", FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file).toString())
                .putExtra("SEND_AKE_RATING", rate);
        return Robolectric.buildActivity(ASave.class, intent).setup().get();
    }

    @Test
    public void showsImageCountsSaveAndButtonReturnsOk() throws Exception {
        String countKey = app.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle);
        // The counter starts at 2, so one opening must leave 3.
        prefs.edit().putInt(countKey, 2).apply();
        ASave save = open(false);
        // An intrinsic width of 30 shows the image was decoded at full size.
        assertEquals(30, ((ImageView) save.findViewById(R.id.save_image)).getDrawable().getIntrinsicWidth());
        assertEquals(3, prefs.getInt(countKey, 0));
        save.findViewById(R.id.save_back_top).performClick();
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
    }

    @Test
    public void backReturnsCanceled() throws Exception {
        ASave save = open(false);
        save.onBackPressed();
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
    }

    @Test
    public void yesOpensStorePageAndStopsAsking() throws Exception {
        ASave save = open(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click's work reaches the started-activity list only after the main looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.blurry.photoart.cdstudio", store.getDataString());
        // The flag is read with default true, so false proves ASave wrote it.
        assertFalse(prefs.getBoolean(app.getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true));
    }
}
