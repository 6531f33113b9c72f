/*
 * Drives the whole app under Robolectric as a manual run rather than a check, and asserts nothing.
 * It starts the launcher activity, taps start, and plays the picker's part by answering the crop
 * screen's request with the file named by the image property. It then taps the crop screen's enter
 * button and starts whatever that launches. Each screen is built by start from the intent the
 * previous screen recorded. shot runs after each step, so background work has settled before the
 * window is drawn.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.blurry.photoart.cdstudio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: mvn -q test -Dtest=RunApp -Dimage=photo.jpg. It runs the app on
 * Robolectric from the launcher to the editor and writes target/top.png, crop.png and edit.png.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The image property must be set: without it, System.getProperty returns null and new File
        // throws a NullPointerException.
        File image = new File(System.getProperty("image")).getAbsoluteFile();
        Activity top = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shot(top, "top");
        top.findViewById(R.id.top_start).performClick();
        Activity crop = start(shadowOf(top).getNextStartedActivity());
        // The host's picker answers ACrop's request with the image file.
        Intent pick = shadowOf(crop).getNextStartedActivity();
        System.out.println("picker asked: " + pick.getAction() + " " + pick.getType() + ", answered " + image);
        // The picker intent is passed back so Robolectric can match the request code ACrop used;
        // the result carries RESULT_OK and the file URI as data.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Calls the focus callback directly, so whatever ACrop does on gaining window focus has
        // run before its shot.
        crop.onWindowFocusChanged(true);
        shot(crop, "crop");
        crop.findViewById(R.id.crop_image_enter).performClick();
        Intent edit = shadowOf(crop).getNextStartedActivity();
        // When enter starts nothing, the run ends early with only the top and crop images written.
        if (edit == null) {
            System.out.println("the crop screen did not open the editor");
            return;
        }
        shot(start(edit), "edit");
    }

    private Activity start(Intent intent) throws Exception {
        // Resolves the screen from the intent's explicit component, so an intent without one fails
        // here with a NullPointerException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen's AsyncTasks, then draws its window into target/NAME.png. */
    private void shot(Activity activity, String name) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Loops because running the main looper can queue more AsyncTasks, and finished tasks post
        // back to it. The loop stops only when, after an idle pass, the pool has nothing running
        // or queued.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
        // A last idle runs the main-thread callbacks, such as onPostExecute, that the final tasks
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Written under target relative to the working directory, which must already exist;
        // FileOutputStream does not create folders.
        File png = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(activity.getClass().getSimpleName() + " -> " + png);
    }
}
