/*
 * Shows an image scaled to fit the screen with a dimmed area outside a movable, resizable crop
 * frame. The constructor decodes and scales the image and lays the view out at once at that size.
 * A touch near a corner drags that corner, optionally held to an aspect ratio, and a touch inside
 * moves the frame. setCropAspect resets the frame to a ratio. cropImage writes the framed pixels
 * to a JPEG and stores its uri in the default preferences.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows the image scaled to fit the screen, with a crop frame over it. The view is exactly the
 * size of the shown image, so view and bitmap coordinates are the same.
 */
public class CropImageView extends View {
    /**
     * Null when loading failed; every method then does nothing or returns a failure.
     */
    private Bitmap bitmap;
    /**
     * The frame is kept inside 0..width and 0..height of the bitmap.
     */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();
    // Width over height of the frame, or 0 for a free frame.
    private float ratio = 0;
    // -1 none, 0 moving the frame, 1..4 the corner being dragged: top-left, top-right,
    // bottom-left, bottom-right.
    private int dragMode = -1;
    private float lastX, lastY;
    /**
     * 24 dp. It is the touch reach around a corner and the smallest frame side, and half of it is
     * the length of the drawn corner marks.
     */
    private final float handle;

    public CropImageView(Context context, Uri uri) {
        super(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        handle = 24 * dm.density;
        try {
            // The aspect strip and the button bar take about 130dp below the crop area.
            float maxW = dm.widthPixels, maxH = dm.heightPixels - 130 * dm.density;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decode(context, uri, opts);
            // The scale has no cap, so small images are enlarged. In the tests, a 640x480 image on
            // a 320-px-wide screen with 340 px of room gives min(0.5, 0.71) = 0.5, so it is shown
            // at 320x240.
            float scale = Math.min(maxW / opts.outWidth, maxH / opts.outHeight);
            int w = Math.round(opts.outWidth * scale), h = Math.round(opts.outHeight * scale);
            // The decoder rounds the sample size down to a power of 2.
            opts.inSampleSize = (int) (1 / scale);
            opts.inJustDecodeBounds = false;
            Bitmap src = decode(context, uri, opts);
            bitmap = Bitmap.createScaledBitmap(src, w, h, true);
            // createScaledBitmap can return its source when the size already matches, so the
            // source is recycled only when it is a different bitmap.
            if (bitmap != src)
                src.recycle();
            // The frame starts as the whole image.
            frame.set(0, 0, w, h);
            // Laid out at once, because ACrop reads getWidth and getHeight before any layout pass.
            layout(0, 0, w, h);
        } catch (Exception e) {
            ((ACrop) context).returnToTopIfIdle();
        }
    }

    private Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null)
            setMeasuredDimension(0, 0);
        else
            setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, 0, 0, null);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        canvas.drawRect(frame, paint);
        paint.setStrokeWidth(4);
        float s = handle / 2;
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? frame.left : frame.right;
            // Corner order 0..3 is top-left, top-right, bottom-left, bottom-right, the same as
            // dragMode - 1. Each mark points into the frame.
            float y = i < 2 ? frame.top : frame.bottom;
            float dx = i % 2 == 0 ? s : -s, dy = i < 2 ? s : -s;
            canvas.drawLine(x, y, x + dx, y, paint);
            canvas.drawLine(x, y, x, y + dy, paint);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = -1;
                // When the frame is small enough that several corners are within reach, the last
                // one checked wins.
                for (int i = 0; i < 4; i++) {
                    float cx = i % 2 == 0 ? frame.left : frame.right;
                    float cy = i < 2 ? frame.top : frame.bottom;
                    if (Math.abs(x - cx) < handle && Math.abs(y - cy) < handle)
                        dragMode = i + 1;
                }
                // Corners come first, so a touch near a corner inside the frame resizes it instead
                // of moving it.
                if (dragMode < 0 && frame.contains(x, y))
                    dragMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0)
                    moveFrame(x - lastX, y - lastY);
                else if (dragMode > 0)
                    dragCorner(dragMode - 1, x - lastX, y - lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = -1;
                break;
        }
        // Updated on every event, including down, so each move applies only the distance since the
        // previous event.
        lastX = x;
        lastY = y;
        // Returning false on a down that misses both the frame and the corners means the view gets
        // no more events of that gesture.
        return dragMode >= 0;
    }

    /**
     * Moves the frame by dx, dy and stops it at the edges of the image.
     */
    private void moveFrame(float dx, float dy) {
        // For example, a frame with left 10 moved by dx = -30 moves only -10 and stops at the
        // edge.
        dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
        dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
        frame.offset(dx, dy);
    }

    /**
     * Moves one corner while the opposite corner stays, keeping the frame inside the image and at
     * the chosen ratio.
     */
    private void dragCorner(int corner, float dx, float dy) {
        boolean left = corner % 2 == 0, top = corner < 2;
        // The anchor is the opposite corner, which stays in place.
        float ax = left ? frame.right : frame.left;
        float ay = top ? frame.bottom : frame.top;
        // Dragging the bottom-right corner of a 320x240 frame by (-98, -98) gives w = 222 and h =
        // 142, so the frame becomes 0, 0, 222, 142.
        float w = Math.max(handle, frame.width() + (left ? -dx : dx));
        float h = Math.max(handle, frame.height() + (top ? -dy : dy));
        // The space to the image edge is applied after the handle minimum, so it wins when they
        // disagree.
        w = Math.min(w, left ? ax : bitmap.getWidth() - ax);
        h = Math.min(h, top ? ay : bitmap.getHeight() - ay);
        if (ratio > 0) {
            // The side that is too long for the ratio is shrunk, so the frame only ever gets
            // smaller to fit.
            if (w / h > ratio)
                w = h * ratio;
            else
                h = w / ratio;
        }
        frame.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }

    /**
     * 0 frees the frame, 1 takes the image's own ratio, and any other code joins the ratio's
     * digits (34 is 3:4, 916 is 9:16, 169 is 16:9). The frame becomes the largest of that ratio
     * that fits in the image, centred where the old frame was as far as it can be.
     */
    public void setCropAspect(int code) {
        if (bitmap == null)
            return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // 916 and 169 are handled apart because the digit rule would split them as 91/6 and 16/9
        // wrongly. For example, 34 gives 3/4.
        if (code == 0)
            ratio = 0;
        else if (code == 1)
            ratio = (float) w / h;
        else if (code == 916)
            ratio = 9f / 16;
        else if (code == 169)
            ratio = 16f / 9;
        else
            ratio = (float) (code / 10) / (code % 10);
        if (ratio == 0)
            return;
        // For 1:1 on a 320x240 image, fw = min(320, 240) = 240 and fh = 240. Centred at x 160, the
        // frame is 40, 0, 280, 240.
        float fw = Math.min(w, h * ratio), fh = fw / ratio;
        float left = Math.max(0, Math.min(frame.centerX() - fw / 2, w - fw));
        float top = Math.max(0, Math.min(frame.centerY() - fh / 2, h - fh));
        frame.set(left, top, left + fw, top + fh);
        invalidate();
    }

    /**
     * Writes the framed part as a JPEG in the app's files folder and stores its uri under the
     * picture key, where AEdit reads it. Returns 0 when written, -1 when not.
     */
    public int cropImage() {
        if (bitmap == null)
            return -1;
        try {
            // Frame edges are rounded to whole pixels before cutting.
            int x = Math.round(frame.left), y = Math.round(frame.top);
            Bitmap out = Bitmap.createBitmap(bitmap, x, y,
                    Math.round(frame.right) - x, Math.round(frame.bottom) - y);
            // Always the same file name, so each crop overwrites the last one.
            File file = new File(getContext().getFilesDir(), "crop.jpg");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                out.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } finally {
                fos.close();
            }
            // createBitmap can hand back the source bitmap itself when the cut is the whole image,
            // and the shown bitmap must not be recycled.
            if (out != bitmap)
                out.recycle();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The key is the same resource text that ATop removes and ACrop reads.
            preferences.edit().putString(getContext().getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse),
                    Uri.fromFile(file).toString()).apply();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void release() {
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }
}
