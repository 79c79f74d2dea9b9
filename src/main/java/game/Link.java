/*
 * Holds previous and next HashNode references plus an integer level.
 */
package game;

public final class Link {

	public HashNode prev;

	public HashNode next;

	public int level;

	public Link() {
	}
}
