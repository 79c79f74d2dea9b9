// Stand-in for Play Games' AchievementBuffer (the loaded achievements) and the stand-in service's
// record of them. Achievements exist only as a test defines them (defineAchievement).
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class AchievementBuffer {
    private static final LinkedHashMap<String, Achievement> defined = new LinkedHashMap<>();
    private final ArrayList<Achievement> items = new ArrayList<>();

    private AchievementBuffer() {
    }

    /** Test hook: an achievement of the game as the games console would define it. */
    public static synchronized void defineAchievement(String achievementId, int type, int totalSteps) {
        defined.put(achievementId, new Achievement(achievementId, type, totalSteps));
    }

    /** A copy of the recorded state of every defined achievement. */
    public static synchronized AchievementBuffer load() {
        AchievementBuffer buffer = new AchievementBuffer();
        for (Achievement achievement : defined.values()) {
            buffer.items.add(new Achievement(achievement));
        }
        return buffer;
    }

    /** Records steps of an incremental achievement (never lowered); reaching the total unlocks it. */
    public static synchronized void setSteps(String achievementId, int steps) {
        Achievement achievement = defined.get(achievementId);
        // An undefined id, or an achievement not of type 1, is silently ignored here, where Play
        // Games answers with an unknown or not-incremental error status.
        if (achievement != null && achievement.getType() == 1) {
            achievement.currentSteps = Math.max(achievement.currentSteps, Math.min(steps, achievement.getTotalSteps()));
            if (achievement.currentSteps == achievement.getTotalSteps()) {
                achievement.state = 0;
            }
        }
    }

    public static synchronized void unlock(String achievementId) {
        Achievement achievement = defined.get(achievementId);
        if (achievement != null) {
            achievement.state = 0;
        }
    }

    public int getCount() {
        return items.size();
    }

    public Achievement get(int index) {
        return items.get(index);
    }
}
