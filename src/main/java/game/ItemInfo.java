package game;

import mojo.Base;
import mojo.DataReader;
import mojo.PooledObject;

public final class ItemInfo extends PooledObject {

	/**
	 * Fifteen entries map indices 0..14 onto levels 0..3.
	 */
	public static final int[] levelForIndex = {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3};
	
	public static final int[] offsets = {1, 4, 7, 10};

	/**
	 * Item slot index.
	 */
	public int index;
	
	/**
	 * Item id.
	 */
	public int id;
	
	/**
	 * Item name.
	 */
	public String name;
	
	/**
	 * Item description.
	 */
	public String description;
	
	/**
	 * Item cost.
	 */
	public int cost;
	
	/**
	 * Item power.
	 */
	public int power;
	
	/**
	 * Item range.
	 */
	public int range;
	
	/**
	 * Item projectile speed.
	 */
	public int speed;
	
	/**
	 * Item damage.
	 */
	public int damage;
	
	/**
	 * Item defence.
	 */
	public int armor;

	/**
	 * Item salary.
	 */
	public int coins;

	/**
	 * Item bonus.
	 */
	public int bonus;

	/**
	 * Reads the item from the buffer; each value after the description is present only if its flag bit is set.
	 */
	@Override
	public final void render (DataReader buffer) {
		id = buffer.readByte();
		// The name and description pass through NLS.
		name = Base.NLS (buffer.readString());
		description = Base.NLS (buffer.readString());

		// Each flag bit is read just before its value, in this order. A field whose bit is clear
		// keeps its previous value.
		if (buffer.readBit()) {
			this.cost = buffer.readIndex();
		}
		if (buffer.readBit()) {
			// power is read as a byte; the other values are read as indices.
			this.power = buffer.readByte();
		}
		if (buffer.readBit()) {
			this.range = buffer.readIndex();
		}
		if (buffer.readBit()) {
			this.speed = buffer.readIndex();
		}
		if (buffer.readBit()) {
			this.damage = buffer.readIndex();
		}
		if (buffer.readBit()) {
			this.armor = buffer.readIndex();
		}
		if (buffer.readBit()) {
			this.coins = buffer.readIndex();
		}
		if (buffer.readBit()) {
			this.bonus = buffer.readIndex();
		}
	}

}
