/*
 * Robolectric tests of the crop screen. They cover getting the picture from the picker or from
 * preferences, the failure paths back to ATop, rotation and destruction during a background load,
 * aspect buttons, dragging the frame, and handing the cropped file on to AEdit. Helpers write a
 * green PNG, step the main looper and drive the picker result. The frame is found by looking for
 * undimmed green pixels in the drawn view. The expected numbers follow from a 640x480 image shown
 * at 320x240.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blurry.photoart.cdstudio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ACropTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The same resource text is used as the stored picture key by ATop and CropImageView.
     */
    String key = RuntimeEnvironment.getApplication().getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse);

    // A 640x480 green image, shown at 320x240 on the 320x470 screen.
    Uri image() throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    void idle() {
        // Runs main-looper tasks due in the next 100 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void waitLoad(ACrop a) throws Exception {
        // Polls for up to about 5 seconds of real time, because the background load runs on a real
        // thread while the main looper must still be stepped.
        for (int i = 0; i < 500 && a.loading; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    ACrop picked(Intent start, Uri uri) {
        ACrop a = Robolectric.buildActivity(ACrop.class, start).setup().get();
        // With no stored picture, the screen is expected to open the system picker for a result
        // right away.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return a;
    }

    View shown(ACrop a) {
        ViewGroup layout = a.findViewById(R.id.crop_image_layout);
        // Exactly one CropImageView, at the scaled size, shows that the picked image loaded.
        assertTrue(layout.getChildAt(0) instanceof CropImageView);
        assertEquals(320, layout.getWidth());
        assertEquals(240, layout.getHeight());
        return layout.getChildAt(0);
    }

    // Bounds {left, top, right, bottom} of the undimmed image drawn by the view.
    int[] frame(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The bounds start inverted, so the first green pixel sets them all.
        int[] r = {v.getWidth(), v.getHeight(), 0, 0};
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == Color.GREEN) {
                    r[0] = Math.min(r[0], x);
                    r[1] = Math.min(r[1], y);
                    r[2] = Math.max(r[2], x + 1);
                    r[3] = Math.max(r[3], y + 1);
                }
        return r;
    }

    void assertFrame(int[] want, View v) {
        int[] got = frame(v);
        for (int i = 0; i < 4; i++)
            assertEquals(want[i], got[i], 3);
    }

    void drag(View v, float x, float y, float tx, float ty) {
        // A single move from the down point to the target gives the whole drag as one delta.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, tx, ty, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tx, ty, 0));
    }

    @Test
    public void noStoredPictureAsksPickerAndShowsPickedImage() throws Exception {
        Uri uri = image();
        ACrop a = picked(new Intent(), uri);
        shown(a);
        // The picked uri itself is stored as the picture, before any crop.
        assertEquals(uri.toString(), prefs.getString(key, null));
        // a second pick takes the place of the first
        uri = image();
        shadowOf(a).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        shown(a);
        // Still one child: a new pick replaces the shown view instead of adding another.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.crop_image_layout)).getChildCount());
        assertEquals(uri.toString(), prefs.getString(key, null));
    }

    @Test
    public void storedPictureLoadsInBackground() throws Exception {
        prefs.edit().putString(key, image().toString()).commit();
        ACrop a = Robolectric.buildActivity(ACrop.class).setup().get();
        // With a stored picture, no picker is started.
        assertNull(shadowOf(a).getNextStartedActivity());
        waitLoad(a);
        shown(a);
    }

    @Test
    public void cancelledPickerGoesToTop() {
        ACrop a = Robolectric.buildActivity(ACrop.class).setup().get();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Cancelling the picker must lead back to the start screen.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void unreadablePickedImageGoesToTop() {
        // A file uri to a file that does not exist.
        ACrop a = picked(new Intent(), Uri.fromFile(new File(tmp.getRoot(), "gone.jpg")));
        assertEquals("The image could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deletedStoredImageReopensPickerAndKeepsThePick() throws Exception {
        prefs.edit().putString(key, Uri.fromFile(new File(tmp.getRoot(), "gone.jpg")).toString()).commit();
        ActivityController<ACrop> c = Robolectric.buildActivity(ACrop.class).setup();
        ACrop a = c.get();
        waitLoad(a);
        assertEquals("Please choose an image.", ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The deleted image leaves the crop area empty while the picker is open.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.crop_image_layout)).getChildCount());
        // The picker's return restarts the screen before the result comes; later the user leaves
        // and comes back.
        c.pause().stop().restart();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image()));
        c.resume().pause().stop().restart().resume();
        idle();
        assertFalse(a.isFinishing());
        shown(a);
    }

    @Test
    public void destroyedWhileLoadingDropsTheLoad() throws Exception {
        // The paused executor holds the background load until after the activity is destroyed. The
        // test passes if running it then throws nothing.
        PausedExecutorService bg = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(bg);
        prefs.edit().putString(key, image().toString()).commit();
        // destroyed without finishing, as on a rotation
        Robolectric.buildActivity(ACrop.class).setup().pause().stop().destroy();
        bg.runAll();
        idle();
    }

    @Test
    public void aspectButtonSetsFrameRatioAndTintsIcon() throws Exception {
        ACrop a = picked(new Intent(), image());
        ImageView icon = a.findViewById(R.id.crop_aspect_1_1);
        icon.performClick();
        assertEquals(new PorterDuffColorFilter(a.getColor(R.color.crop_selected_color), PorterDuff.Mode.SRC_ATOP),
                icon.getColorFilter());
        assertNull(((ImageView) a.findViewById(R.id.crop_aspect_free)).getColorFilter());
        // 1:1 on 320x240 gives the 240-wide frame centred at x 160.
        assertFrame(new int[]{40, 0, 280, 240}, shown(a));
    }

    @Test
    public void dragResizesAndMovesFrameInsideImage() throws Exception {
        View v = shown(picked(new Intent(), image()));
        // (318, 238) is within reach of the bottom-right corner; moving it by -98 both ways gives
        // 222x142.
        drag(v, 318, 238, 220, 140);
        assertFrame(new int[]{0, 0, 222, 142}, v);
        // (100, 70) is inside the frame, so it moves. The move of (300, 330) is clamped to (98,
        // 98) by the right and bottom edges.
        drag(v, 100, 70, 400, 400);
        assertFrame(new int[]{98, 98, 320, 240}, v);
    }

    @Test
    public void enterWritesCropAndOpensEditorWithIt() throws Exception {
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).create().get();
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class).create().get();
        // With from_activity 1, the test expects the grid and detail screens to be finished along
        // with ACrop.
        ACrop a = picked(new Intent().putExtra("from_activity", 1), image());
        a.findViewById(R.id.crop_aspect_9_16_txt).performClick();
        // 9:16 gives a 135x240 frame from x 92.5, and this touches its top-left corner. Dragging
        // by (45, 80) leaves 90x160, which still has the ratio, so no shrinking is needed.
        drag(shown(a), 93, 0, 138, 80);
        a.findViewById(R.id.crop_image_enter).performClick();
        File crop = new File(Uri.parse(prefs.getString(key, null)).getPath());
        assertEquals(a.getFilesDir(), crop.getParentFile());
        Bitmap out = BitmapFactory.decodeStream(new FileInputStream(crop));
        assertEquals(90, out.getWidth(), 1);
        assertEquals(160, out.getHeight(), 1);
        assertTrue(a.isFinishing() && grid.isFinishing() && detail.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("From_ACropActivity_Cropped", false));
        AEdit e = Robolectric.buildActivity(AEdit.class, next).setup().get();
        ViewGroup edit = e.findViewById(R.id.layout_edit);
        // AEdit adds its GraffitiView later, so the test waits for the child.
        for (int i = 0; i < 500 && edit.getChildCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        GraffitiView g = (GraffitiView) edit.getChildAt(0);
        // The editor's image must keep the crop's 9:16 shape after its own scaling.
        assertEquals(90 / 160f, g.getViewW() / g.getViewH(), 0.03);
    }

    @Test
    public void cancelFinishes() {
        ACrop a = Robolectric.buildActivity(ACrop.class).setup().get();
        a.findViewById(R.id.crop_image_cancel).performClick();
        assertTrue(a.isFinishing());
    }
}
