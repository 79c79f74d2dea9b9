// Stand-in for Play Games' service connection (GamesClientImpl): v() is the games service, and
// the popup manager holds where achievement popups go.
package app.gamesclient;

import android.view.View;

import app.api.ApiSpec;
import app.games.service.PopupLocationInfo;

import com.google.android.gms.games.internal.zzas;

public final class PlayGamesConnection implements ApiSpec.Client {
    public final PopupManager popupManager = new PopupManager();

    public zzas v() {
        return zzas.SERVICE;
    }

    public static final class PopupManager {
        public final PopupLocationInfo locationInfo = new PopupLocationInfo();
        public View view;
    }
}
