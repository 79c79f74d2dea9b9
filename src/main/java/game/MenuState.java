/*
 * A pooled scene node whose pool is rooted at the static prototype. init copies the state of
 * another MenuState, and render reads the base node data plus one index that it does not keep.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class MenuState extends SceneNode
{
	public static MenuState prototype = new MenuState();
	
	@Override
	public final void init(PooledObject obj)
	{
		MenuState other = (MenuState)obj;
		this.copyFrom(other);
	}
	
	@Override
	public final PooledObject createNew()
	{
		return PooledObject.obtain(prototype, this);
	}
	
	@Override
	public final PooledObject allocate()
	{
		return new MenuState();
	}
	
	@Override
	public final void render(DataReader reader)
	{
		super.render(reader);
		reader.readIndex();
	}
	
	@Override
	public final void draw()
	{
		if(visible)
		{
			throw null;
		}
	}
}
