package app.games.service;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.ClientSettings;
import app.gamesapi.GamesApi;
import mojo.GameActivity;

/**
 * Base for the Load*Call classes. It connects to the Games API with the default setup.
 */
public class GamesBaseCall extends GoogleApi
{
    public GamesBaseCall(GameActivity activity, GamesApi.Options credential)
    {
        super(activity, GamesApi.API, credential, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final ClientSettings.Builder createClientSettingsBuilder()
    {
        // The superclass settings are returned unchanged, and options never alter them.
        ClientSettings.Builder builder = super.createClientSettingsBuilder();

        if(getApiOptions() != null)
        {
            ((GamesApi.Options)getApiOptions()).getClass();
        }

        return builder;
    }
}
