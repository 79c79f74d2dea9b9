package app.games.service;

import app.gamesapi.GamesApi;
import mojo.GameActivity;

/**
 * Adds nothing to GamesBaseCall; constructing it sets up the Games connection.
 */
public final class LoadPlayersCall extends GamesBaseCall
{
    public LoadPlayersCall(GameActivity activity, GamesApi.Options options)
    {
        super(activity, options);
    }
}
