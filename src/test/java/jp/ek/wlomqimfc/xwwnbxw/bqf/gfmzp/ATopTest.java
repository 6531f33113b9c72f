/*
 * Robolectric test of the start flow: ATop's start button must lead to an ACrop that asks for new
 * content with ACTION_GET_CONTENT, after which 320 must be stored under a second preference key.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blurry.photoart.cdstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {
    @Test
    public void startOpensCropThatAsksForNewImage() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(top);
        // An earlier image URI is saved first, so the picker request has to happen even though one
        // is already stored.
        prefs.edit().putString(top.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), "file:///old.jpg").apply();
        top.findViewById(R.id.top_start).performClick();
        ACrop crop = Robolectric.buildActivity(ACrop.class, shadowOf(top).getNextStartedActivity()).setup().get();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(crop).getNextStartedActivity().getAction());
        assertEquals(320, prefs.getInt(top.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2), 0));
    }
}
