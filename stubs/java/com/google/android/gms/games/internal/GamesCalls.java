// Stand-in for the Play Games library's own remote calls that the game builds but the tree does
// not hold: set the popup view, load achievements, all-leaderboards intent, unlock an achievement.
package com.google.android.gms.games.internal;

import android.view.View;

import com.google.android.gms.common.api.Api;
import app.calls.ClientCall;
import app.gamesclient.PlayGamesConnection;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.achievement.AchievementBuffer;

public final class GamesCalls {
    public static final ClientCall LOAD_ACHIEVEMENTS = new ClientCall() {
        public void execute(Api.Client client, TaskCompletionSource callback) {
            callback.setResult(new AnnotatedData(AchievementBuffer.load()));
        }
    };

    public static final ClientCall ALL_LEADERBOARDS_INTENT = new ClientCall() {
        public void execute(Api.Client client, TaskCompletionSource callback) {
            callback.setResult(((PlayGamesConnection) client).v().allLeaderboardsIntent());
        }
    };

    public static ClientCall setPopupView(final View view) {
        return new ClientCall() {
            public void execute(Api.Client client, TaskCompletionSource callback) {
                ((PlayGamesConnection) client).popupManager.view = view;
                callback.setResult(null);
            }
        };
    }

    public static ClientCall unlock(final String achievementId) {
        return new ClientCall() {
            public void execute(Api.Client client, TaskCompletionSource callback) {
                AchievementBuffer.unlock(achievementId);
                callback.setResult(null);
            }
        };
    }
}
