// Stand-in for Play Games' Achievement: type 1 is incremental; state 0 is unlocked, 1 revealed.
package com.google.android.gms.games.achievement;

public final class Achievement {
    private final String achievementId;
    private final int type;
    private final int totalSteps;
    int state = 1;
    int currentSteps;

    Achievement(String achievementId, int type, int totalSteps) {
        this.achievementId = achievementId;
        this.type = type;
        this.totalSteps = totalSteps;
    }

    Achievement(Achievement source) {
        this(source.achievementId, source.type, source.totalSteps);
        this.state = source.state;
        this.currentSteps = source.currentSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    /**
     * Answers for any type; the library's step getters require an incremental achievement.
     */
    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
