// Stand-in for the Play Games service (IGamesService proxy). It records what the game sends and
// shows it in later answers: 7002 submit score (best per leaderboard), 7003 achievement steps,
// 6001 visibility (ignored); R answers 18001 with a leaderboard intent (id and best score) and
// 9005 with the achievements intent (per id: state, current steps, total steps).
package com.google.android.gms.games.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.HashMap;
import java.util.Map;

public final class zzas {
    public static final zzas SERVICE = new zzas();
    private final HashMap<String, Long> scores = new HashMap<>();

    public Parcel R(Parcel request, int code) {
        request.setDataPosition(0);
        Intent intent;
        if (code == 18001) {
            intent = leaderboardIntent(request.readString());
        } else if (code == 9005) {
            intent = achievementsIntent();
        } else {
            throw new SecurityException("Unknown games call " + code);
        }
        Parcel reply = Parcel.obtain();
        reply.writeInt(1);
        intent.writeToParcel(reply, 0);
        reply.setDataPosition(0);
        return reply;
    }

    public void Z(Parcel request, int code) {
        request.setDataPosition(0);
        if (code == 7002) {
            request.readStrongBinder();
            String leaderboardId = request.readString();
            long score = request.readLong();
            synchronized (scores) {
                Long best = scores.get(leaderboardId);
                // Only the highest score per id is kept, with no time spans and no lower-is-better
                // order, both of which Play Games leaderboards have.
                if (best == null || score > best) {
                    scores.put(leaderboardId, score);
                }
            }
        } else if (code == 7003) {
            request.readStrongBinder();
            String achievementId = request.readString();
            AchievementBuffer.setSteps(achievementId, request.readInt());
        }
    }

    private Intent leaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("stubs.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        synchronized (scores) {
            Long best = scores.get(leaderboardId);
            if (best != null) {
                intent.putExtra("score", best.longValue());
            }
        }
        return intent;
    }

    public Intent allLeaderboardsIntent() {
        Intent intent = new Intent("stubs.games.SHOW_ALL_LEADERBOARDS");
        synchronized (scores) {
            for (Map.Entry<String, Long> entry : scores.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue().longValue());
            }
        }
        return intent;
    }

    private Intent achievementsIntent() {
        Intent intent = new Intent("stubs.games.SHOW_ACHIEVEMENTS");
        AchievementBuffer buffer = AchievementBuffer.load();
        for (int i = 0; i < buffer.getCount(); i++) {
            Achievement achievement = buffer.get(i);
            intent.putExtra(achievement.getAchievementId(), new int[] {achievement.getState(), achievement.getCurrentSteps(), achievement.getTotalSteps()});
        }
        return intent;
    }
}
