// Stand-in for the Play Games library's own remote calls that the game builds but the tree does
// not hold: set the popup view, load achievements, all-leaderboards intent, unlock an achievement.
package com.google.android.gms.games.internal;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.achievement.AchievementBuffer;

public final class GamesCalls {
    public static final RemoteCall LOAD_ACHIEVEMENTS = new RemoteCall() {
        public void accept(Api.Client client, TaskCompletionSource callback) {
            // Ignores the client and answers at once from AchievementBuffer's in-process record,
            // where Play Games asks its games service for the data.
            callback.setResult(new AnnotatedData(AchievementBuffer.load()));
        }
    };

    public static final RemoteCall ALL_LEADERBOARDS_INTENT = new RemoteCall() {
        public void accept(Api.Client client, TaskCompletionSource callback) {
            callback.setResult(((GamesClientImpl) client).getService().allLeaderboardsIntent());
        }
    };

    public static RemoteCall setPopupView(final View view) {
        return new RemoteCall() {
            public void accept(Api.Client client, TaskCompletionSource callback) {
                ((GamesClientImpl) client).popupManager.view = view;
                callback.setResult(null);
            }
        };
    }

    public static RemoteCall unlock(final String achievementId) {
        return new RemoteCall() {
            public void accept(Api.Client client, TaskCompletionSource callback) {
                AchievementBuffer.unlock(achievementId);
                callback.setResult(null);
            }
        };
    }
}
