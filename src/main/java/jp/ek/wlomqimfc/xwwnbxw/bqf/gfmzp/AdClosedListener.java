/*
 * On ad close, calls AEdit.loadAdRequest, then opens the save screen with the rating flag false.
 */
package jp.ek.wlomqimfc.xwwnbxw.bqf.gfmzp;

import com.google.android.gms.ads.AdListener;

class AdClosedListener extends AdListener {
    final AEdit edit;
    AdClosedListener(AEdit edit) { this.edit = edit; }
    @Override public void onAdClosed() {
        edit.loadAdRequest();
        edit.startSaveActivity(false);
    }
}
