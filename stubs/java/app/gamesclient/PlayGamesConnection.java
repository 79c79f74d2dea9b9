// Stand-in for Play Games' service connection (GamesClientImpl): v() is the games service, and
// the popup manager holds where achievement popups go.
package app.gamesclient;

import android.view.View;

import com.google.android.gms.common.api.Api;
import app.games.service.PopupLocationInfo;

import com.google.android.gms.games.internal.zzas;

public final class PlayGamesConnection implements Api.Client {
    public final PopupManager popupManager = new PopupManager();

    public zzas v() {
        return zzas.SERVICE;
    }

    public static final class PopupManager {
        public final PopupLocationInfo locationInfo = new PopupLocationInfo();
        public View view;
    }
}
