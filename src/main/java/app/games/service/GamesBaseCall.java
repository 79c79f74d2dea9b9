package app.games.service;

import app.api.ApiConnection;
import app.common.ClientConfig;
import app.gamesapi.GamesApi;
import mojo.GameActivity;

/**
 * Base for the Load*Call classes. It connects to the Games API with the default setup.
 */
public class GamesBaseCall extends ApiConnection
{
    public GamesBaseCall(GameActivity activity, GamesApi.Options credential)
    {
        super(activity, GamesApi.API, credential, ApiConnection.Setup.DEFAULT);
    }

    @Override
    public final ClientConfig.Builder createClientSettings()
    {
        // The superclass settings are returned unchanged, and options never alter them.
        ClientConfig.Builder doGoogleSignIn = super.createClientSettings();

        if(options != null)
        {
            ((GamesApi.Options)options).getClass();
        }

        return doGoogleSignIn;
    }
}
