/*
 * Drives the AEdit activity under Robolectric through each editing job on one known image:
 * loading, painting, erasing, straight lines, offsets, undo and redo, whole-image effects, colour
 * adjustment, moving and zooming, saving and leaving. Every test first calls open() or edit(),
 * which store the image uri in default shared preferences before the activity is built. AsyncTask
 * work waits on a paused executor, so each step that may start a task is followed by run().
 * Results are checked pixel by pixel against orig, using either the view's saved image or what the
 * view draws.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blurry.photoart.cdstudio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The editor's jobs through AEdit, on a 200x120 image that the screen shows at its own size. */
@RunWith(RobolectricTestRunner.class)
public class AEditTest {
    /**
     * Holds p.png and the other files the tests make; each test gets a fresh folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Tasks wait here until runAll(), so a test can look at the activity while loading is still
     * pending.
     */
    private final PausedExecutorService bg = new PausedExecutorService();
    /**
     * Whole-image bounds: paintedOnly compares the changes counted here with those inside its
     * rectangle.
     */
    private final Rect all = new Rect(0, 0, 200, 120);
    private ActivityController<AEdit> ctl;
    private AEdit a;
    private GraffitiView v;
    /**
     * The bitmap written to p.png, and the reference for "unchanged" in every pixel check.
     */
    private Bitmap orig;
    private String uri;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on bg's thread when run() says so.
        ShadowPausedAsyncTask.overrideExecutor(bg);
        // FileProvider caches its roots statically, and they may name an earlier test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // setAccessible lets reflection read the static field whatever its access modifier.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // left smooth waves of colour, right a flat colour
        orig = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 120; y++) {
                // Columns below 150 vary, so blurs change them and effectsDifferAndGrowWithLevel
                // sums only there. Columns from 150 hold (60, 120, 180), the known value that
                // colourAdjustmentIsSavedAndCompared reads at (170, 60).
                orig.setPixel(x, y, x < 150 ? Color.rgb(wave(x), wave(y), wave(x + y)) : Color.rgb(60, 120, 180));
            }
        }
        File f = tmp.newFile("p.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            // PNG is lossless, so the decoded file matches orig exactly, which the sameAs(orig)
            // checks need.
            orig.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        uri = Uri.fromFile(f).toString();
    }

    private static int wave(int t) {
        // Ranges from 1 to 255, for example wave(0) = 128. A period is about 75 px, so the 150 px
        // block holds two waves.
        return (int) (128 + 127 * Math.sin(t / 12.0));
    }

    /**
     * A null u removes the key so the activity finds no stored image, which is how the picker path
     * is reached. setup() takes the activity through create, start, resume and visible, leaving
     * the load queued on bg.
     */
    private void open(String u) {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        String key = c.getString(R.style.TextAppearance_AppCompat_Inverse);
        (u == null ? e.remove(key) : e.putString(key, u)).commit();
        // A fresh controller each call, so a test may reopen after destroying the previous one.
        ctl = Robolectric.buildActivity(AEdit.class).setup();
        a = ctl.get();
    }

    /** Opens the test image, loaded, with a 10 px brush. */
    private void edit() {
        // Callers' rectangles allow about 6 px around the stroke points: a stroke from x 20 to 100
        // at y 40 is checked against Rect(14, 34, 107, 47).
        open(uri);
        run();
        // The GraffitiView is added only after the load finishes, so this must follow run().
        v = (GraffitiView) ((ViewGroup) a.findViewById(R.id.layout_edit)).getChildAt(0);
        ((SeekBar) a.findViewById(R.id.amain_seekbar)).setProgress(5);
    }

    private void run() {
        // The task's finishing step is posted to the main looper, so the executor must drain
        // before idle(); the other order would leave the result pending.
        bg.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        run();
    }

    private void back() {
        // Calls onKeyDown directly, so the activity's own back handling runs without key dispatch.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run();
    }

    /** action 0 down, 1 up, 2 move. */
    private void press(View view, int action, float x, float y) {
        // Down and event times are both zero; the events are not recycled.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Down at the first point, moves through the middle ones, up at the last. */
    private void touch(float... p) {
        for (int i = 0; i < p.length; i += 2) {
            // Four values give down then up; six give down, move, up. Two values give only a down,
            // which is why a single tap is written touch(70, 44, 70, 44).
            press(v, i == 0 ? 0 : i == p.length - 2 ? 1 : 2, p[i], p[i + 1]);
        }
        run();
    }

    private int vis(int id) {
        return a.findViewById(id).getVisibility();
    }

    private Object tint(int id) {
        // A null colour filter means the button is untinted; the tests read tinted as "not
        // available".
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view as it is drawn on the screen. */
    private Bitmap shown() {
        // Draws what the screen shows, which differs from getSaveImg() during previews, the offset
        // guide and comparison.
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Pixels in r that differ from the original. */
    private int diff(Bitmap b, Rect r) {
        int n = 0;
        for (int x = r.left; x < r.right; x++) {
            for (int y = r.top; y < r.bottom; y++) {
                // Exact ARGB comparison, so any change counts.
                n += b.getPixel(x, y) == orig.getPixel(x, y) ? 0 : 1;
            }
        }
        return n;
    }

    /** Asserts that pixels changed in r and nowhere else. */
    private void paintedOnly(Rect r) {
        Bitmap b = v.getSaveImg();
        // More than 20 changed pixels means something was painted in r; equal counts mean nothing
        // changed outside r.
        assertTrue(diff(b, r) > 20);
        assertEquals(diff(b, all), diff(b, r));
    }

    private Bitmap decode(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private Intent nextSave() {
        // AEdit must start ASave with request code 222; the returned intent is what receiveResult
        // hands back.
        ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ASave.class.getName(), i.intent.getComponent().getClassName());
        assertEquals(222, i.requestCode);
        return i.intent;
    }

    private File saved() {
        File[] fs = new File(Environment.getExternalStorageDirectory(), "BlurEditor").listFiles();
        // Exactly one file is expected, so saveWithAdjustmentsOffersTheChoice deletes each one
        // before the next save.
        assertEquals(1, fs.length);
        return fs[0];
    }

    @Test
    public void opensStoredImageInBackgroundElsePicker() throws Exception {
        open(uri);
        // Right after setup the load task is still queued, so there is no view yet and the loading
        // dialog shows.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.layout_edit)).getChildCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        run();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        v = (GraffitiView) ((ViewGroup) a.findViewById(R.id.layout_edit)).getChildAt(0);
        assertEquals(200, a.findViewById(R.id.layout_edit).getLayoutParams().width);
        assertEquals(120, a.findViewById(R.id.layout_edit).getLayoutParams().height);
        assertTrue(v.getSaveImg().sameAs(orig));
        assertTrue(shown().sameAs(orig));

        Intent pick = null;
        // null removes the stored uri, and no.png is an empty file that cannot be decoded; both
        // must end in the picker with the toast.
        for (String u : new String[]{null, Uri.fromFile(tmp.newFile("no.png")).toString()}) {
            open(u);
            run();
            assertEquals(0, ((ViewGroup) a.findViewById(R.id.layout_edit)).getChildCount());
            pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("Please choose an image.", ShadowToast.getTextOfLatestToast());
        }
        // the picked image loads on the UI thread, scaled down to the 320 px width
        File big = tmp.newFile("big.png");
        try (FileOutputStream o = new FileOutputStream(big)) {
            Bitmap.createBitmap(640, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // No run() here, because the picked image loads on the UI thread. Worked: 640x300 scaled
        // to width 320 gives height 300 * 320 / 640 = 150.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals(320, a.findViewById(R.id.layout_edit).getLayoutParams().width);
        assertEquals(150, a.findViewById(R.id.layout_edit).getLayoutParams().height);
    }

    @Test
    public void paintsEffectUnderStrokeAndSwitchesEffect() {
        edit();
        // expanded_menu acts as undo (see undoAndRedoWithTheirTints); it is tinted while there is
        // nothing to undo.
        assertNotNull(tint(R.id.expanded_menu));
        touch(20, 40, 60, 40, 100, 40);
        paintedOnly(new Rect(14, 34, 107, 47));
        assertNull(tint(R.id.expanded_menu));
        assertEquals(1, v.getListSize());

        // list_item opens the effect panel shown by checkbox; choosing italic sets the effect to
        // Mosaic and closes the panel.
        click(R.id.list_item);
        assertEquals(View.VISIBLE, vis(R.id.checkbox));
        click(R.id.italic);
        assertEquals("Mosaic", text(R.id.e_txt_blursize));
        assertEquals(View.GONE, vis(R.id.checkbox));
        touch(20, 80, 100, 80);
        assertEquals(2, v.getListSize());
        // The second stroke at y 80 is checked against 74 to 87, using the same 6 px margin.
        assertTrue(diff(v.getSaveImg(), new Rect(14, 74, 107, 87)) > 20);
    }

    @Test
    public void eraseBringsBackTheOriginal() {
        edit();
        touch(20, 40, 100, 40);
        // edit_type toggles erase; at the larger size, erasing from 20 to 60 clears the first
        // stroke's full height there, leaving changes only from 60.
        click(R.id.edit_type);
        ((SeekBar) a.findViewById(R.id.amain_seekbar)).setProgress(10);
        touch(20, 40, 60, 40);
        paintedOnly(new Rect(60, 34, 107, 47));
        // The second toggle returns to painting, so the stroke from 20 to 60 changes pixels again.
        click(R.id.edit_type);
        touch(20, 40, 60, 40);
        assertTrue(diff(v.getSaveImg(), new Rect(14, 34, 60, 47)) > 20);
    }

    @Test
    public void straightLineGoesFromDownToUp() {
        edit();
        a.findViewById(R.id.edit_type).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the long-click dialog takes effect only when the positive button is pressed.
        shadowOf(d).clickOnItem(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals("Straight line", text(R.id.e_txt_edittype));
        // The middle point (60, 100) leaves no mark: only the segment from the down point to the
        // up point is painted.
        touch(20, 30, 60, 100, 100, 30);
        paintedOnly(new Rect(14, 24, 107, 37));
    }

    @Test
    public void offsetMovesTheStrokeAndGuideShowsIt() {
        edit();
        click(R.id.media_actions);
        assertEquals(View.VISIBLE, vis(R.id.edit_top_offset));
        click(R.id.shortcut);
        // the bar goes to 50, an offset of 100 px above-left: 70.7 px each way
        press(v, 0, 150, 110);
        run();
        assertEquals(View.GONE, vis(R.id.edit_top_offset));
        assertEquals(View.VISIBLE, vis(R.id.edit_top_main_edit));
        // OR-ing with 0x3f in each channel leaves white only when every channel is 192 or more.
        // The guide is therefore near white at (79, 34), 5 px above the offset point (150 - 70.7,
        // 110 - 70.7) = (79.3, 39.3).
        assertEquals(Color.WHITE, shown().getPixel(79, 34) | 0xff3f3f3f);
        press(v, 1, 150, 110);
        run();
        // The paint lands around (79, 39), not at the touch point (150, 110).
        paintedOnly(new Rect(72, 32, 87, 47));

        click(R.id.media_actions);
        // This offset puts the paint 100 px straight up: a tap at (40, 110) paints around (40,
        // 10), and rows 90 to 119 stay untouched.
        click(R.id.select_dialog_listview);
        touch(40, 110, 40, 110);
        assertTrue(diff(v.getSaveImg(), new Rect(34, 4, 47, 17)) > 20);
        assertEquals(0, diff(v.getSaveImg(), new Rect(0, 90, 200, 120)));
    }

    @Test
    public void undoAndRedoWithTheirTints() {
        edit();
        touch(20, 40, 100, 40);
        Bitmap one = v.getSaveImg();
        touch(20, 80, 100, 80);
        Bitmap two = v.getSaveImg();
        // Undo and redo tints swap: after the first undo both buttons are usable, so both are
        // untinted.
        click(R.id.expanded_menu);
        assertTrue(v.getSaveImg().sameAs(one));
        assertNull(tint(R.id.img_forward));
        assertNull(tint(R.id.expanded_menu));
        click(R.id.expanded_menu);
        assertTrue(v.getSaveImg().sameAs(orig));
        assertNotNull(tint(R.id.expanded_menu));
        click(R.id.img_forward);
        assertTrue(v.getSaveImg().sameAs(one));
        assertNull(tint(R.id.expanded_menu));
        assertNull(tint(R.id.img_forward));
        click(R.id.img_forward);
        assertTrue(v.getSaveImg().sameAs(two));
        assertNotNull(tint(R.id.img_forward));
        // The latest dialog is the loading one from edit(); no further dialog may be left showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void wholeImageEffectCancelledAndApplied() {
        edit();
        click(R.id.listMode);
        assertEquals(View.VISIBLE, vis(R.id.center));
        // While the preview is up, over 10000 of the 18000 varied pixels differ on screen.
        assertTrue(diff(shown(), new Rect(0, 0, 150, 120)) > 10000);
        // Cancelling restores the screen and adds no history entry.
        click(R.id.left);
        assertEquals(View.VISIBLE, vis(R.id.edit_bottom_main_edit));
        assertTrue(shown().sameAs(orig));
        assertEquals(0, v.getListSize());

        click(R.id.listMode);
        click(R.id.icon_only);
        Bitmap preview = shown();
        click(R.id.light);
        assertEquals(1, v.getListSize());
        // Applying keeps exactly the previewed image as one history step.
        assertTrue(v.getSaveImg().sameAs(preview));
        assertFalse(preview.sameAs(orig));
        assertNull(tint(R.id.expanded_menu));
    }

    @Test
    public void colourAdjustmentIsSavedAndCompared() {
        edit();
        click(R.id.expand_activities_button);
        SeekBar bar = a.findViewById(R.id.seekbar_bright);
        bar.setProgress(80);
        // The listener's stop callback is called directly so the adjustment is committed.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(View.VISIBLE, vis(R.id.adjust_comparison));
        // brightness +30 lifts each channel by 60
        assertEquals(Color.rgb(120, 180, 240), v.getSaveImg().getPixel(170, 60));
        assertEquals(Color.rgb(120, 180, 240), shown().getPixel(170, 60));
        // Holding adjust_comparison shows the original; releasing shows the adjusted image again.
        press(a.findViewById(R.id.adjust_comparison), 0, 5, 5);
        assertTrue(shown().sameAs(orig));
        press(a.findViewById(R.id.adjust_comparison), 1, 5, 5);
        assertFalse(shown().sameAs(orig));
        click(R.id.img_cancel_bright);
        assertEquals(View.INVISIBLE, vis(R.id.adjust_comparison));
        assertTrue(v.getSaveImg().sameAs(orig));
    }

    @Test
    public void moveAndZoomKeepStrokesOnTheImage() {
        edit();
        click(R.id.edit_move);
        assertEquals(View.VISIBLE, vis(R.id.chronometer));
        touch(100, 60, 115, 70, 130, 80);
        // The drag moved the image by (30, 20), so image pixel (100, 60) is drawn at (130, 80).
        assertEquals(orig.getPixel(100, 60), shown().getPixel(130, 80));
        click(R.id.screen);
        click(R.id.right_side);
        assertEquals(View.GONE, vis(R.id.chronometer));
        // zoom 1.2 about the view's centre, then the pan: image (50, 30) is at (70, 44)
        touch(70, 44, 70, 44);
        // A tap at screen point (70, 44) must paint around image point (50, 30), and add one
        // history entry.
        paintedOnly(new Rect(44, 24, 57, 37));
        assertEquals(1, v.getListSize());

        click(R.id.edit_move);
        click(R.id.scrollIndicatorDown);
        click(R.id.right);
        // These clicks reset the view, so image and screen coordinates coincide again.
        assertEquals(orig.getPixel(100, 60), shown().getPixel(100, 60));
        click(R.id.right_icon);
        assertTrue(shown().sameAs(v.getSaveImg()));
    }

    @Test
    public void clearAllAfterItsDialog() {
        edit();
        touch(20, 40, 100, 40);
        click(R.id.icon);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.really_clearall), shadowOf(d).getMessage());
        // Clearing happens only on the positive button; afterwards history is empty and undo is
        // tinted.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertTrue(v.getSaveImg().sameAs(orig));
        assertEquals(0, v.getListSize());
        assertNotNull(tint(R.id.expanded_menu));
    }

    @Test
    public void saveWithoutAdjustmentsWritesJpegAndOpensASave() throws Exception {
        edit();
        touch(20, 40, 100, 40);
        click(R.id.message);
        File f = saved();
        // The file is named BlurEditor_ something .jpg and keeps the image's 200x120 size.
        assertTrue(f.getName().matches("BlurEditor_.*\\.jpg"));
        Bitmap b = decode(f);
        assertEquals(200, b.getWidth());
        assertEquals(120, b.getHeight());
        assertTrue(nextSave().getStringExtra("SEND_IMAGE_URI").endsWith(f.getName()));
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithAdjustmentsOffersTheChoice() throws Exception {
        edit();
        ((SeekBar) a.findViewById(R.id.seekbar_bright)).setProgress(80);
        int[][] choices = {{R.id.t_save_type01, 120}, {R.id.t_save_type02, 60}, {R.id.t_save_type_back, 60}};
        for (int[] c : choices) {
            click(R.id.message);
            assertEquals(View.VISIBLE, vis(R.id.edit_select_save));
            // While the choice panel shows, touches paint nothing.
            touch(20, 40, 100, 40);
            assertEquals(0, v.getListSize());
            click(c[0]);
            assertEquals(View.GONE, vis(R.id.edit_select_save));
            File f = saved();
            // Red 60 becomes 120 when the adjustment is kept; the other two choices save it
            // unadjusted. The delta of 4 allows for JPEG loss.
            assertEquals(c[1], Color.red(decode(f).getPixel(170, 60)), 4);
            f.delete();
            // A cancelled ASave returns to editing, ready for the next save round.
            shadowOf(a).receiveResult(nextSave(), Activity.RESULT_CANCELED, null);
            run();
        }
    }

    @Test
    public void failedWriteToastsAndReturnsToEditing() throws Exception {
        edit();
        // A plain file where the BlurEditor folder must go makes the write fail.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BlurEditor").createNewFile());
        click(R.id.message);
        assertEquals("The file could not be written.", ShadowToast.getTextOfLatestToast());
        // After the failure no screen is started, and painting still records history.
        assertNull(shadowOf(a).getNextStartedActivity());
        touch(20, 40, 100, 40);
        assertEquals(1, v.getListSize());
    }

    @Test
    public void backClosesInnermostFirstThenAsksToLeave() {
        edit();
        int[][] opened = {{R.id.list_item, R.id.checkbox}, {R.id.listMode, R.id.center},
                {R.id.edit_move, R.id.chronometer}, {R.id.media_actions, R.id.edit_top_offset},
                {R.id.expand_activities_button, R.id.sub_menu_adjust}};
        // Each pair is a panel opener and the view it shows; one back hides that view and brings
        // back both main bars.
        for (int[] o : opened) {
            click(o[0]);
            assertEquals(View.VISIBLE, vis(o[1]));
            back();
            assertEquals(View.GONE, vis(o[1]));
            assertEquals(View.VISIBLE, vis(R.id.edit_top_main_edit));
            assertEquals(View.VISIBLE, vis(R.id.edit_bottom_main_edit));
        }
        // With nothing left open, back asks the really_tfinish question instead of leaving.
        back();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.really_tfinish), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ATop.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("CALL_TOP", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void resultFromASave() {
        edit();
        click(R.id.message);
        shadowOf(a).receiveResult(nextSave(), Activity.RESULT_CANCELED, null);
        run();
        touch(20, 40, 100, 40);
        assertEquals(1, v.getListSize());
        assertFalse(a.isFinishing());
        click(R.id.message);
        // RESULT_OK starts ATop and finishes at once, with no run() needed.
        shadowOf(a).receiveResult(nextSave(), Activity.RESULT_OK, null);
        assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void blurSizeKeptAcrossDestroyAndCreate() {
        edit();
        click(R.id.img_blursize);
        touch(20, 40, 100, 40);
        Bitmap four = v.getSaveImg();
        // Destroying and reopening must keep the blur-size setting chosen by the click, so the
        // same stroke gives the same pixels.
        ctl.pause().stop().destroy();
        edit();
        touch(20, 40, 100, 40);
        assertTrue(v.getSaveImg().sameAs(four));
        click(R.id.expanded_menu);
        // After undoing, a further click changes the size, so the same stroke no longer matches.
        click(R.id.img_blursize);
        touch(20, 40, 100, 40);
        assertFalse(v.getSaveImg().sameAs(four));
    }

    // the rules the jobs rest on

    @Test
    public void touchesThatDoNotPaint() {
        edit();
        // Each row pairs a mode opener with its closing click, where 0 means none. list_item's
        // panel is never closed by its own click, yet checkbox ends GONE.
        int[][] modes = {{R.id.list_item, 0}, {R.id.expand_activities_button, R.id.async},
                {R.id.listMode, R.id.left}, {R.id.edit_move, R.id.right_side}};
        for (int[] m : modes) {
            click(m[0]);
            touch(20, 40, 100, 40);
            if (m[1] != 0) {
                click(m[1]);
            }
        }
        assertEquals(View.GONE, vis(R.id.checkbox));
        assertEquals(0, v.getListSize());
        assertTrue(v.getSaveImg().sameAs(orig));
    }

    @Test
    public void historyCodesAtBothEnds() {
        edit();
        touch(20, 40, 100, 40);
        touch(20, 80, 100, 80);
        // undo returns 10 while steps remain and 21 on reaching or standing at the start. redo
        // returns 30 while more remain and 40 on reaching or standing at the end.
        assertEquals(10, v.undo());
        assertEquals(21, v.undo());
        assertEquals(21, v.undo());
        assertEquals(30, v.redo());
        touch(20, 60, 100, 60);
        // A new stroke clears the redo stack: 2 entries, 0 to redo.
        assertEquals(2, v.getListSize());
        assertEquals(0, v.getbackSize());
        assertEquals(40, v.redo());
        assertEquals(10, v.undo());
        assertEquals(40, v.redo());
    }

    @Test
    public void effectsDifferAndGrowWithLevel() {
        edit();
        Bitmap[] level3 = new Bitmap[5];
        int[] types = {42, 43, 44, 46, 47};
        for (int t = 0; t < 5; t++) {
            long last = -1;
            for (int level = 0; level <= 5; level++) {
                // Each level is applied to the original, because of the undo() after it, so the
                // sum grows with the level alone.
                v.applyFullFilter(types[t], level);
                Bitmap b = v.getSaveImg();
                long d = 0;
                for (int x = 0; x < 150; x++) {
                    for (int y = 0; y < 120; y++) {
                        int p = b.getPixel(x, y), q = orig.getPixel(x, y);
                        d += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                                + Math.abs(Color.blue(p) - Color.blue(q));
                    }
                }
                // last starts at -1, so a level-0 sum of 0 still passes; each further level must
                // add strictly more difference.
                assertTrue(d > last);
                last = d;
                if (level == 3) {
                    level3[t] = b;
                }
                v.undo();
            }
            for (int u = 0; u < t; u++) {
                // At level 3 every effect type must give an image unlike every earlier type.
                assertFalse(level3[t].sameAs(level3[u]));
            }
        }
    }
}
