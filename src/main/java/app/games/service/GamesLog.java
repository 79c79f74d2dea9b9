/*
 * Holds a shared logger tagged "Games" and wraps text as "PlayGamesServices[text]".
 */
package app.games.service;

import app.common.TagLogger;

public final class GamesLog
{
    public static final TagLogger logger = new TagLogger("Games", null);

    public static String formatMessage(String message)
    {
        return String.format("%s[%s]", "PlayGamesServices", message);
    }
}
