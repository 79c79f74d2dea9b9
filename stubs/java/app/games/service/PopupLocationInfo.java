// Stand-in for Play Games' popup location info (gravity and window token of the popup view).
package app.games.service;

import android.os.Bundle;
import android.os.IBinder;

public final class PopupLocationInfo {
    public int gravity;
    public IBinder binder;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("popupLocationInfo.gravity", gravity);
        return bundle;
    }
}
