package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The single music player. Tracks are MIDI resources played through MMAPI; every playback error
 * is swallowed, so a handset without sound plays silently and the game goes on.
 */
public final class Audio {

	private static Audio instance;

	/**
	 * The name of the track last started, or null after stop(). It is kept while paused and
	 * also when the track could not be played.
	 */
	public String currentName;

	private Player player;

	/**
	 * Level 0 to 100, applied to the current player and to every later one.
	 */
	private int volume = 100;

	private Audio() {
	}

	public static synchronized Audio getInstance() {
		if (instance == null) {
			instance = new Audio();
		}
		return instance;
	}

	/**
	 * Replaces the current track. loops is the play count, -1 for endless; 0 and other values
	 * below 1 also loop endlessly, since MMAPI rejects a count of 0. A null name does nothing.
	 *
	 * @param name the resource name, such as "0.mid".
	 * @param loops the play count.
	 */
	public final synchronized void play(String name, int loops) {
		if (name == null) {
			return;
		}
		// The old player is released before anything else, so even a failed start leaves no old
		// track playing.
		close();
		currentName = name;
		try {
			InputStream in = getClass().getResourceAsStream("/" + name);
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			// Without a volume control a muted track is simply not started.
			if (!applyVolume() && volume == 0) {
				return;
			}
			// Example: loops 3 plays three times; loops 0 or -5 loops endlessly.
			player.setLoopCount(loops > 0 ? loops : -1);
			player.start();
		} catch (Throwable e) {
			// Errors, too: a missing MIDI synthesizer must not end the game loop.
			close();
		}
	}

	/**
	 * Stops the track and forgets its name.
	 */
	public final synchronized void stop() {
		close();
		currentName = null;
	}

	/**
	 * Halts the track where it is; nothing resumes it, the next play starts over.
	 */
	public final synchronized void pause() {
		if (player != null) {
			try {
				// The player is kept, so setVolume still reaches it while paused.
				player.stop();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * @param level 0 (silent) to 100, clamped; kept for players created later.
	 */
	public final synchronized void setVolume(int level) {
		volume = level < 0 ? 0 : level > 100 ? 100 : level;
		applyVolume();
	}

	/**
	 * @return false when there is no player or it has no volume control.
	 */
	private boolean applyVolume() {
		if (player == null) {
			return false;
		}
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	private void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			// Null tells applyVolume and pause that there is no player.
			player = null;
		}
	}
}
