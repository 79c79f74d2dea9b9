// Stand-in for Play Games' PopupManager: the view achievement popups show over, and its popup
// location info (gravity and window token of the popup view).
package com.google.android.gms.games.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

public final class PopupManager {
    public final PopupLocationInfo locationInfo = new PopupLocationInfo();
    public View view;

    public static final class PopupLocationInfo {
        public int gravity;
        public IBinder binder;

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            // Only gravity goes in here; Play Games also sends display id and bounds.
            bundle.putInt("popupLocationInfo.gravity", gravity);
            return bundle;
        }
    }
}
