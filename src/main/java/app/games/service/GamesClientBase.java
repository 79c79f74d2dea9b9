/*
 * Subclasses only choose a type; all of them connect through this one constructor with Games.API
 * and the default settings.
 */
package app.games.service;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.games.Games;
import mojo.GameActivity;

/**
 * Base for the games clients. It connects to the Games API with the default setup.
 */
public class GamesClientBase extends GoogleApi
{
    public GamesClientBase(GameActivity activity, Games.GamesOptions credential)
    {
        super(activity, Games.API, credential, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final ClientSettings.Builder createClientSettingsBuilder()
    {
        // The superclass settings are returned unchanged, and options never alter them.
        ClientSettings.Builder builder = super.createClientSettingsBuilder();

        // When options are set, the cast throws ClassCastException if they are not
        // Games.GamesOptions; with no options the check is skipped.
        if(getApiOptions() != null)
        {
            ((Games.GamesOptions)getApiOptions()).getClass();
        }

        return builder;
    }
}
