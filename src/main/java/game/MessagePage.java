/*
 * One step of a Message: a BorderStyle with the colours, fonts and margins for the step's text,
 * plus the ordered entries that MessagePopup turns into widgets.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;
import widgets.Container;

public final class MessagePage extends PooledObject
{
	public BorderStyle header;
	public TextEntry[] elements;
	public Container cachedView;

	/**
	 * Reads the header, then a count, then exactly that many entries. cachedView is not read here;
	 * MessagePopup builds it on first display.
	 */
	@Override
	public final void render(DataReader dis)
	{
		// These casts throw ClassCastException if the stream holds another entry type at that
		// place.
		this.header = (BorderStyle) dis.readEntryDirect();
		int count = dis.readIndex();
		this.elements = new TextEntry[count];

		for (int i = 0; i < count; ++i)
			this.elements[i] = (TextEntry) dis.readEntryDirect();

	}
}
