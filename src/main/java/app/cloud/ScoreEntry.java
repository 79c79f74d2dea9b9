/*
 * One leaderboard row: name, zero-based rank, score, and whether it is the player.
 */
package app.cloud;

public final class ScoreEntry {
    public String name;
    public int rank;
    public int score;
    public boolean isPlayer;
}
