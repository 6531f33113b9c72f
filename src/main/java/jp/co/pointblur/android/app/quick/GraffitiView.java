/*
 * Loads an image scaled to the screen, shows it zoomed and panned, and lets the finger paint an
 * effect onto it. A finger-down makes a mutable copy of the current image and a brush whose shader
 * samples either an effect of that image or the original. Each move draws a segment onto the copy,
 * and lifting the finger pushes the copy into the history list. Undo and redo only move the back
 * count and point image at the matching step. The colour adjustments are a colour matrix on
 * adjustPaint, used both on screen and in getSaveImg. AEdit is told of load failures, menu closing
 * and history changes.
 */
package jp.co.pointblur.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp.AEdit;

/**
 * Shows the image in AEdit and edits its pixels. A stroke paints, through a shader, the chosen
 * effect of the image (or the original, when erasing); the whole image can take an effect too.
 * Each finished stroke or applied effect is kept as one bitmap in the history. The colour
 * adjustments live on the paint the image is drawn and saved with.
 */
public class GraffitiView extends View {
    /** Height kept free for the top and bottom menus and the banner, in dp. */
    private static final int MENU_MARGIN = 160;

    /**
     * The host activity, cast from the constructor's context, so building this view with any other
     * context throws ClassCastException.
     */
    private final AEdit edit;
    /**
     * The scaled image as loaded. It is the erase source, the base that current() falls back to,
     * and what seeOriginal shows; null when loading failed.
     */
    private Bitmap original;
    /**
     * The bitmap drawn and saved. It is original, a history step, or, while a finger is down, the
     * stroke's own copy.
     */
    private Bitmap image;
    /**
     * A full-image effect drawn in place of image until it is applied or cancelled; it never
     * enters the history.
     */
    private Bitmap preview;
    /**
     * History in order, newest last. The list owns its bitmaps and recycles them when they are
     * dropped by push.
     */
    private final ArrayList<Bitmap> steps = new ArrayList<>();
    /**
     * How many of the newest steps are undone, from 0 to steps.size(); the first steps.size() -
     * back steps are in force.
     */
    private int back;

    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint adjustPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Draws on the stroke's own copy of the image while a finger is down. */
    private Canvas strokeCanvas;
    /**
     * Both points are in image pixels. from is where the next segment starts and at is the latest
     * finger point.
     */
    private float[] from;
    private float[] at;
    private float lastX, lastY;

    /**
     * Brush width in screen pixels; startStroke divides it by zoom.
     */
    private int pathSize = 50;
    private int pointType = 32;
    private int blurSize = 3;
    private boolean erase, straightLine, guide = true, offsetMenuTime;
    private int offsetType, offset;
    private boolean fullEdit, adjustMenu, saveTime, touchMove, seeOriginal, skipAdjust;
    private float zoom = 1, panX, panY;
    /**
     * 0 and 50 are the neutral values that updateAdjust and hasAdjustment expect.
     */
    private int bright, contrast = 50, saturation = 50, warmth = 50, hue;

    public GraffitiView(Context context, Uri uri) {
        super(context);
        edit = (AEdit) context;
        brush.setStyle(Paint.Style.STROKE);
        // Round caps and joins make the short segments of a stroke meet without gaps or corners.
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.WHITE);
        guidePaint.setStrokeWidth(2);
        load(uri);
    }

    /**
     * Reads the image scaled down to fit the screen's width and its height less the menus, with an
     * empty history. A uri that cannot be opened or decoded leaves the view empty and tells AEdit.
     */
    private void load(Uri uri) {
        // A new image starts with an empty history and no preview.
        steps.clear();
        back = 0;
        preview = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the size into o.outWidth and o.outHeight, so the scale can
            // be worked out before any pixels are decoded.
            o.inJustDecodeBounds = true;
            decode(uri, o);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The scale is capped at 1, so small images are never enlarged. For example, 4000x3000
            // on a 1080x2340 screen at density 3 leaves 2340 - 480 = 1860 px of height; min(0.27,
            // 0.62) gives 0.27 and a 1080x810 image.
            float scale = Math.min(1, Math.min((float) dm.widthPixels / o.outWidth,
                    (dm.heightPixels - MENU_MARGIN * dm.density) / o.outHeight));
            int w = Math.round(o.outWidth * scale), h = Math.round(o.outHeight * scale);
            o.inJustDecodeBounds = false;
            // With scale 0.27 this asks for a sample size of 3, which the decoder rounds down to
            // 2. That makes the decoded bitmap larger than needed, and createScaledBitmap then
            // brings it to exactly w x h.
            o.inSampleSize = (int) (1 / scale);
            // Something that is no image has no size, and the scaling below fails on it.
            original = Bitmap.createScaledBitmap(decode(uri, o), w, h, true);
        } catch (Exception e) {
            // The view is left empty; onDraw draws nothing and the size getters return 0.
            original = null;
            edit.onImageLoadFailed();
        }
        // Also runs after a failure, so image is null whenever original is.
        image = original;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options o) throws IOException {
        // The stream is closed in finally even when decoding throws. It is opened once per pass
        // because a decoded stream cannot be rewound.
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }

    /**
     * Reloads from scratch and drops the whole history.
     */
    public void setImageUri(Uri uri) {
        load(uri);
        invalidate();
    }

    /**
     * Size of the loaded image in pixels, not of the view; 0 when nothing loaded.
     */
    public float getViewW() {
        return original == null ? 0 : original.getWidth();
    }

    public float getViewH() {
        return original == null ? 0 : original.getHeight();
    }

    /** Image to view: centred, zoomed about the view's centre, then panned. */
    private Matrix matrix() {
        Matrix m = new Matrix();
        // The order is centre, then zoom about the view centre, then pan. For a 1080x810 image in
        // a 1080x1600 view at zoom 2, the image's top-left goes from (0, 395) to (-540, -10),
        // before any pan.
        m.setTranslate((getWidth() - image.getWidth()) / 2f, (getHeight() - image.getHeight()) / 2f);
        m.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        m.postTranslate(panX, panY);
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        // From here on everything is drawn in image pixels, so the stroke width and the guide
        // circle scale with zoom like the image.
        canvas.concat(matrix());
        if (seeOriginal) {
            canvas.drawBitmap(original, 0, 0, null);
        } else {
            // The stroke copy is drawn here as it grows, because image points to it during a
            // stroke.
            canvas.drawBitmap(preview != null ? preview : image, 0, 0, adjustPaint);
        }
        // strokeCanvas is set only while a finger that started a stroke is down.
        if (strokeCanvas != null) {
            if (straightLine) {
                // The straight line is only previewed on screen here; it reaches the bitmap in
                // onTouchEvent when the finger lifts.
                canvas.drawLine(from[0], from[1], at[0], at[1], brush);
            }
            if (guide) {
                // The ring's diameter is the brush width, so it shows what the next segment will
                // cover.
                canvas.drawCircle(at[0], at[1], brush.getStrokeWidth() / 2, guidePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch on the image with a sub-menu open only closes the sub-menu. Later events of
            // that gesture do nothing, because no stroke was started.
            if (edit.subMenuOpen) {
                edit.restoreSubMenu();
                return true;
            }
            if (offsetMenuTime) {
                offsetMenuTime = false;
                edit.setOffsetMenu(false);
            }
            // Recorded for every down, so a pan that follows starts from this point.
            lastX = e.getX();
            lastY = e.getY();
            // No stroke starts while panning, in full-image edit, with the adjust menu open, while
            // saving, or with no image.
            if (!touchMove && !fullEdit && !adjustMenu && !saveTime && image != null) {
                startStroke(land(e));
            }
        } else if (touchMove) {
            // Panning is in screen pixels and is not divided by zoom, because pan is applied after
            // the zoom in matrix().
            panX += e.getX() - lastX;
            panY += e.getY() - lastY;
            lastX = e.getX();
            lastY = e.getY();
        } else if (strokeCanvas != null) {
            at = land(e);
            boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            // A straight line is drawn only when the finger leaves, from where it came down.
            if (!straightLine || up) {
                // Each segment starts at the end of the last, so a freehand stroke is a chain of
                // short lines.
                strokeCanvas.drawLine(from[0], from[1], at[0], at[1], brush);
                from = at;
            }
            if (up) {
                // Cleared before pushing so onDraw stops drawing the line and the ring, and so
                // later events of this gesture are ignored.
                strokeCanvas = null;
                push(image);
                edit.updateHistoryButtons(false);
            }
        }
        invalidate();
        return true;
    }

    /** Where a touch paints, in image pixels: offset from the finger on the screen, then mapped back. */
    private float[] land(MotionEvent e) {
        // 0.7071 is 1/√2, so a diagonal offset keeps the same distance. With offset 100 and type
        // 1, the point moves 70.7 left and 70.7 up, 100 px from the finger.
        float d = offsetType == 0 ? offset : offset * 0.7071f;
        float[] p = {e.getX() + (offsetType == 1 ? -d : offsetType == 2 ? d : 0), e.getY() - d};
        Matrix inverse = new Matrix();
        // The inverse of the drawing matrix maps the screen point back into image pixels, whatever
        // the zoom and pan.
        matrix().invert(inverse);
        inverse.mapPoints(p);
        return p;
    }

    /** The brush paints the effect of the image as it is now, or the original when erasing. */
    private void startStroke(float[] p) {
        // The effect is worked out once per stroke over the whole image. Every segment then shows
        // that effect where it lies, and erasing brings back the original's pixels.
        Bitmap source = erase ? original : effect(image, pointType, blurSize);
        // The shader is in image pixels, the same space as strokeCanvas, so every spot takes the
        // pixel from the same place in the source. CLAMP only matters outside the bitmap.
        brush.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Dividing by zoom keeps the stroke pathSize wide on screen; for example, 50 at zoom 2
        // gives 25 image pixels.
        brush.setStrokeWidth(pathSize / zoom);
        // The stroke draws on a copy, so the step it starts from stays unchanged in the history
        // for undo.
        image = image.copy(Bitmap.Config.ARGB_8888, true);
        strokeCanvas = new Canvas(image);
        // from and at share one array until the first move; land returns a new array each time, so
        // the shared array is never written over.
        from = at = p;
    }

    /** Drops the undone steps and makes bmp the newest step and the image shown. */
    private void push(Bitmap bmp) {
        // A new step drops the redo tail. With 5 steps and back 2, the last two are recycled and
        // removed, and the new bitmap becomes step 4 with back 0.
        while (back > 0) {
            steps.remove(steps.size() - 1).recycle();
            back--;
        }
        steps.add(bmp);
        image = bmp;
    }

    private Bitmap current() {
        // With 4 steps and back 1 this returns steps.get(2); when everything is undone it returns
        // original.
        int n = steps.size() - back;
        return n == 0 ? original : steps.get(n - 1);
    }

    /**
     * Returns src with an effect over all of it: type 32 or 42 blur, 33/43 square mosaic, 34/44
     * triangles, 36/46 stripes, 37/47 honeycomb. The blur and the cells grow with level. A
     * mosaic cell takes the colour of the pixel at its centre.
     */
    private static Bitmap effect(Bitmap src, int type, int level) {
        // The cell size s grows 4 px per level: level 3 gives 16 px cells. Any type whose last
        // digit is not 2, 4, 6 or 7 gets the square mosaic.
        int w = src.getWidth(), h = src.getHeight(), s = 4 + 4 * level;
        if (type % 10 == 2) {
            // halving averages 2x2 pixels each time; the last step reaches 1/s of the size
            Bitmap small = src;
            // For a 1080x810 image with s = 16, the target width is 67, so the halving goes 1080,
            // 540, 270, 135 and stops. The next line shrinks to 67x50, and the last scales back up
            // to 1080x810, which spreads the averaged colours into a blur.
            while (small.getWidth() / 2 > w / s) {
                small = Bitmap.createScaledBitmap(small, small.getWidth() / 2, Math.max(1, small.getHeight() / 2), true);
            }
            small = Bitmap.createScaledBitmap(small, Math.max(1, w / s), Math.max(1, h / s), true);
            return Bitmap.createScaledBitmap(small, w, h, true);
        }
        int[] in = new int[w * h], out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // i and j are the top-left corner of the square cell holding (x, y), and sx and sy
                // are its centre, which the plain mosaic samples.
                int i = x / s * s, j = y / s * s, sx = i + s / 2, sy = j + s / 2;
                if (type % 10 == 4) {
                    // each square is cut along its diagonal into two triangles
                    boolean upper = x - i > y - j;
                    sx = i + (upper ? 2 : 1) * s / 3;
                    sy = j + (upper ? 1 : 2) * s / 3;
                } else if (type % 10 == 6) {
                    // thin upright cells, half a cell wide and two high
                    sx = x / (s / 2) * (s / 2) + s / 4;
                    // With s = 16, the cells are 8 px wide and 32 high, sampled at x offset 4 and
                    // y offset 16 within the cell.
                    sy = y / (2 * s) * (2 * s) + s;
                } else if (type % 10 == 7) {
                    // the nearer centre of two offset grids gives hexagons
                    float hh = s * 1.732f, ax = Math.round((float) x / s) * s, ay = Math.round(y / hh) * hh;
                    float bx = x / s * s + s / 2f, by = (float) Math.floor(y / hh) * hh + hh / 2;
                    boolean a = (x - ax) * (x - ax) + (y - ay) * (y - ay) < (x - bx) * (x - bx) + (y - by) * (y - by);
                    sx = (int) (a ? ax : bx);
                    sy = (int) (a ? ay : by);
                }
                // Cells cut off at the right or bottom edge can have their sample point past the
                // image, so the indices are clamped to the last column and row.
                out[y * w + x] = in[Math.min(sy, h - 1) * w + Math.min(sx, w - 1)];
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    public void setPathSize(int size) {
        pathSize = size;
    }

    /**
     * The effect type passed to effect() at the next stroke start.
     */
    public void setPointEdtTypeNo(int type) {
        pointType = type;
    }

    public void setBlurSize(int size) {
        blurSize = size;
    }

    /** type is 39 while erasing, and the effect to go back to otherwise. */
    public void setEraseMode(boolean erase, int type) {
        this.erase = erase;
        if (!erase) {
            pointType = type;
        }
    }

    public void setFlagStraightLine(boolean straight) {
        straightLine = straight;
    }

    /** 0 above the finger, 1 above-left, 2 above-right. */
    public void setOffsetType(int type) {
        offsetType = type;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFlagGuide(boolean guide) {
        this.guide = guide;
    }

    /** The next touch closes the offset bar first. */
    public void setOffsetMenuTime(boolean open) {
        offsetMenuTime = open;
    }

    public int getListSize() {
        return steps.size();
    }

    public int getbackSize() {
        return back;
    }

    /** Runs on a worker thread, so it touches no view. 21 when nothing is left to undo, else 10. */
    public int undo() {
        back = Math.min(back + 1, steps.size());
        image = current();
        return back == steps.size() ? 21 : 10;
    }

    /** Runs on a worker thread, so it touches no view. 40 when nothing is left to redo, else 30. */
    public int redo() {
        back = Math.max(back - 1, 0);
        image = current();
        return back == 0 ? 40 : 30;
    }

    public void clearAll() {
        // The history is emptied but the colour adjustments are kept.
        steps.clear();
        back = 0;
        image = original;
        invalidate();
    }

    public void startFullEdit() {
        fullEdit = true;
    }

    /**
     * The argument order is (level, type), the reverse of applyFullFilter. The preview is made
     * from the image as it is now.
     */
    public void previewFullFilter(int level, int type) {
        preview = effect(image, type, level);
        invalidate();
    }

    /**
     * Does not redraw; the caller must invalidate.
     */
    public void resetFullPreview() {
        preview = null;
    }

    public void cancelFullFilter() {
        fullEdit = false;
        preview = null;
        invalidate();
    }

    public void applyFullFilter(int type, int level) {
        fullEdit = false;
        preview = null;
        // The effect becomes a history step like a stroke, so it can be undone and it drops any
        // redo steps.
        push(effect(image, type, level));
        invalidate();
    }

    public void setBrightPaint(int v) {
        bright = v;
        updateAdjust();
    }

    public void setContrast(int v) {
        contrast = v;
        updateAdjust();
    }

    public void setSaturation(int v) {
        saturation = v;
        updateAdjust();
    }

    public void setWarmth(int v) {
        warmth = v;
        updateAdjust();
    }

    public void setHue(int v) {
        hue = v;
        updateAdjust();
    }

    /**
     * Contrast scales about mid grey and brightness shifts, then saturation, warmth (more red and
     * less blue) and hue (a turn about the grey axis) follow. All neutral gives the identity.
     */
    private void updateAdjust() {
        // Contrast 50 gives c = 1, and the offset is then just twice bright. Contrast 100 gives c
        // = 1.5 and an offset of 128 × (1 - 1.5) = -64 plus 2 × bright, which keeps mid grey fixed
        // while spreading the rest.
        float c = (contrast + 50) / 100f, t = 128 * (1 - c) + bright * 2;
        ColorMatrix cm = new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
        ColorMatrix m = new ColorMatrix();
        // Saturation 50 gives a factor of 1 (unchanged), 0 gives grey and 100 doubles it.
        m.setSaturation(saturation / 50f);
        cm.postConcat(m);
        // Warmth 100 gives k = 0.25: red × 1.25 and blue × 0.75. Warmth 50 leaves both as they
        // are.
        float k = (warmth - 50) / 200f;
        m.setScale(1 + k, 1, 1 - k, 1);
        cm.postConcat(m);
        double r = Math.toRadians(hue);
        // At hue 0, cos is 1 and p and q are 0, so the matrix below is the identity.
        float cos = (float) Math.cos(r), p = (1 - cos) / 3, q = (float) (Math.sin(r) / Math.sqrt(3));
        m.set(new float[]{cos + p, p - q, p + q, 0, 0, p + q, cos + p, p - q, 0, 0,
                p - q, p + q, cos + p, 0, 0, 0, 0, 0, 1, 0});
        // postConcat applies each matrix after the ones before it, so the order is contrast and
        // brightness, then saturation, warmth and hue.
        cm.postConcat(m);
        adjustPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        invalidate();
    }

    public boolean hasAdjustment() {
        // The neutral values here must match the defaults and the identity case in updateAdjust.
        return bright != 0 || contrast != 50 || saturation != 50 || warmth != 50 || hue != 0;
    }

    public void setFlag_seeOriginal(boolean see) {
        seeOriginal = see;
        invalidate();
    }

    public void setAdjustMenu(boolean open) {
        adjustMenu = open;
    }

    public void setTouchMove(boolean move) {
        touchMove = move;
    }

    public void setMoveZoom(float f) {
        // Zoom multiplies: two calls with 2 give 4. The pan is not scaled with it.
        zoom *= f;
        invalidate();
    }

    public void resetPosition() {
        panX = 0;
        panY = 0;
        invalidate();
    }

    public void fitToScreen() {
        zoom = 1;
        resetPosition();
    }

    public void setSaveTime(boolean saving) {
        saveTime = saving;
    }

    /** A new bitmap of the edited image, with the colour adjustments unless skipAdjustment came first. */
    public Bitmap getSaveImg() {
        if (image == null) {
            return null;
        }
        // The new bitmap gets neither the preview nor the seeOriginal view, only image through the
        // adjust paint.
        Bitmap b = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(b).drawBitmap(image, 0, 0, skipAdjust ? null : adjustPaint);
        // The skip lasts for a single save.
        skipAdjust = false;
        return b;
    }

    /** Leaves the colour adjustments out of the next getSaveImg. */
    public void skipAdjustment() {
        skipAdjust = true;
    }

    public void release() {
        for (Bitmap b : steps) {
            b.recycle();
        }
        if (original != null) {
            original.recycle();
        }
        steps.clear();
        // Once released, the view draws nothing and getSaveImg returns null.
        original = image = preview = null;
    }
}
