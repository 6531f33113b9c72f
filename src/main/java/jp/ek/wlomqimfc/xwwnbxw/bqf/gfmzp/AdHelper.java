/*
 * Reads the saved ad consent value from the default preferences.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import android.content.Context;
import android.preference.PreferenceManager;

class AdHelper {
    /**
     * The ad consent status saved in the default preferences: -10 no ads, 10 personalised, any
     * other value non-personalised. 0 when none is saved.
     */
    static int getConsentStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("consentStatus", 0);
    }
}
