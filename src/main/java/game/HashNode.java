/*
 * Chain node for SpriteIndex buckets, holding three int keys, one unit and the next node.
 */
package game;

public final class HashNode
{
	public HashNode next;
	public int keyA;
	public int keyB;
	public int keyC;
	public UnitBase value;
}
