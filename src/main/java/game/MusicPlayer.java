package game;

import mojo.AudioResource;
import mojo.DataReader;
import mojo.Game;
import mojo.PooledObject;
import mojo.SoundEffect;

/**
 * Sound that is played again whenever {@code Game.frameCount} has moved by 4 or more since the last play.
 */
public final class MusicPlayer extends PooledObject {

	/**
	 * Music resource.
	 */
	public AudioResource music;
	
	/**
	 * {@code Game.frameCount} at the last play.
	 */
	public int lastPosition;

	
	/**
	 * Reads the resource name and creates the sound.
	 */
	@Override
	public final void render (DataReader buffer) {
		// The index selects the entry naming the sound resource.
		String musicPath = Game.getEntry(buffer.readIndex());
		music = new SoundEffect (musicPath);
	}


	/**
	 * Plays the sound if {@code Game.frameCount} moved by 4 or more.
	 */
	public final void updateMusic() {
		// Changes under 4 do not replay: from 10, 13 stays silent and 14 plays.
		if (Math.abs(Game.frameCount - lastPosition) < 4) {
			return;
		}
		// The position is stored before playing, so the next check measures from here.
		lastPosition = Game.frameCount;
		music.play ();
	}

}
