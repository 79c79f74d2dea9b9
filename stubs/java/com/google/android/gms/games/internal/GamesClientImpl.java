// Stand-in for Play Games' service connection (GamesClientImpl): getService() is the games
// service, and the popup manager holds where achievement popups go.
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.Api;

public final class GamesClientImpl implements Api.Client {
    public final PopupManager popupManager = new PopupManager();

    public zzas getService() {
        // A shared in-process object, not a bound remote service.
        return zzas.SERVICE;
    }
}
