package app.games.service;

import app.gamesapi.GamesApi;
import mojo.GameActivity;

/**
 * Adds nothing to GamesBaseCall; constructing it sets up the Games connection.
 */
public final class LoadGamesCall extends GamesBaseCall
{
    public LoadGamesCall(GameActivity activity, GamesApi.Options options)
    {
        super(activity, options);
    }
}
