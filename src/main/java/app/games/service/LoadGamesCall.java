package app.games.service;

import com.google.android.gms.games.Games;
import mojo.GameActivity;

/**
 * Adds nothing to GamesBaseCall; constructing it sets up the Games connection.
 */
public final class LoadGamesCall extends GamesBaseCall
{
    public LoadGamesCall(GameActivity activity, Games.GamesOptions options)
    {
        super(activity, options);
    }
}
