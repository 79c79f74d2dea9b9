/*
 * Only passes the activity and options up to GamesClientBase; it holds no state and adds no
 * methods.
 */
package app.games.service;

import com.google.android.gms.games.Games;
import mojo.GameActivity;

/**
 * Adds nothing to GamesClientBase; constructing it sets up the Games connection.
 */
public final class GamesClient extends GamesClientBase
{
    public GamesClient(GameActivity activity, Games.GamesOptions options)
    {
        super(activity, options);
    }
}
