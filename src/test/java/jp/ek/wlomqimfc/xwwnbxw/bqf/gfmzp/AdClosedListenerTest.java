/*
 * Robolectric test that an AdClosedListener built around an AEdit makes that editor start ASave
 * for a result when the ad is closed.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdClosedListenerTest {
    @Test
    public void adClosedOpensSaveScreen() {
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        new AdClosedListener(edit).onAdClosed();
        // If nothing was started for a result, this line fails with a NullPointerException rather
        // than an assertion message.
        Intent save = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ASave.class.getName(), save.getComponent().getClassName());
    }
}
