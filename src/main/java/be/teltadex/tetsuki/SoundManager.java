/*
 * Plays app sounds through static state set up by initSounds, which must run before any other
 * call. When the media player path is not forced, a SoundPool with its resource-to-sound map is
 * used. Otherwise mSoundPoolMap stays null and every sound gets its own MediaPlayer. Each play
 * method checks that map to choose its path. At most one looped sound plays at a time, and it is
 * tracked by loopingStreamID or loopingMediaPlayer so stopLoopedSound can end it.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class SoundManager 
{
	/**
	 * When true, no sound is loaded or played.
	 */
	final static boolean stub = false;

	private static SoundPool mSoundPool;
	private static HashMap<Integer, Integer> mSoundPoolMap;
	private static AudioManager  mAudioManager;
	private static Context mContext;
	static MediaPlayer loopingMediaPlayer;
	static Vector<MediaPlayer> mediaPlayers;
	static int loopingStreamID;
	static long previousTime;

	public static void initSounds(Context context, boolean forceMediaPlayer) { 
		mContext = context;
		// The player list is created before the early return because the MediaPlayer path needs
		// it.
		mediaPlayers = new Vector<MediaPlayer>();
		if (forceMediaPlayer)
			return;
		// The pool plays at most 4 streams at once.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void addSound(int index) 
	{
		if (mSoundPool == null || stub)
			return;

		// Sounds are keyed by resource ID, and the map holds the pool's sound ID for each
		// resource.
		mSoundPoolMap.put(index, mSoundPool.load(mContext, index, 1));
	}

	public static void playSound(int index, boolean throttle) 
	{
		if (stub)
			return;
		// Throttled calls less than 300 ms apart are dropped, and each throttled call resets the
		// timer even when it is dropped. Example: calls at 0, 200 and 400 ms play only the first.
		if (throttle)
		{
			long time = new Date().getTime();
			long delta = time - previousTime;
			previousTime = time;
			if (Math.abs(delta) < 300)
				return;
		}
		
		float volume = Preferences.getSoundVolume();
		if (volume == 0)
			return;
		//Dampen the gong sound
		if (index == R.raw.gong)
			volume *= 0.3f;
		// With no pool, a new MediaPlayer is created each time. It is held in mediaPlayers while
		// it plays, and released and removed from the list when it completes.
		if (mSoundPoolMap == null)
		{
			final MediaPlayer mediaPlayer = MediaPlayer.create(mContext, index);
			if (mediaPlayer == null)
				return;
			mediaPlayer.setVolume(volume, volume);
			mediaPlayers.add(mediaPlayer);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp) 
				{
					mp.release();
					for (int n = 0;n < mediaPlayers.size(); n++)
						if (mediaPlayers.elementAt(n) == mp)
						{
							mediaPlayers.removeElementAt(n);
							break;
						}
				}
			});
			return;
		}
		// A sound not loaded yet is loaded on first use.
		if(!mSoundPoolMap.containsKey(index))
			addSound(index);

		// The preference volume is scaled by the current music stream volume.
		float streamVolume = volume * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mSoundPoolMap.get(index).intValue(), streamVolume, streamVolume, 1, 0, 1f);
	}

	public static void stopLoopedSound()
	{
		if (mSoundPoolMap == null)
		{
			if (loopingMediaPlayer != null)
			{
				// stop can throw IllegalStateException in some player states; it is ignored so the
				// reference is still cleared.
				try
				{
					loopingMediaPlayer.stop();
				} catch (IllegalStateException e)
				{
					//ignore
				} finally
				{
				}
			}
			loopingMediaPlayer = null;
			return;
		}
		// A stream ID of 0 means no loop is playing; resetting it lets the next playLoopedSound
		// start again.
		if (loopingStreamID != 0)
			mSoundPool.stop(loopingStreamID);
		loopingStreamID = 0;	
	}

	public static void playLoopedSound(int index) 
	{
		if (stub)
			return;
		final float volume = Preferences.getSoundVolume();
		if (volume == 0)
			return;
		
		// Looped sounds play at half the preference volume.
		float baseVolume = (float) (volume * 0.5);
		if (mSoundPoolMap == null)
		{
			// Already playing?
			if (loopingMediaPlayer != null)
				return;

			loopingMediaPlayer = MediaPlayer.create(mContext, index);
			if (loopingMediaPlayer == null)
				return;
			loopingMediaPlayer.setLooping(true);
			loopingMediaPlayer.setVolume(baseVolume, baseVolume);

			loopingMediaPlayer.start();
			loopingMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp) 
				{
					mp.release();
				}
			});
			return;
		}

		// Already playing?
		if (loopingStreamID != 0)
			return;

		if(!mSoundPoolMap.containsKey(index))
			addSound(index);

		// The volume is rounded to an int. Example: base 0.4 with stream volume 7 gives 2.8 + 0.5,
		// which truncates to 3. A loop count of -1 makes the pool repeat the sound until it is
		// stopped.
		int streamVolume = (int) (baseVolume * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 0.5);
		loopingStreamID = mSoundPool.play(mSoundPoolMap.get(index).intValue(), streamVolume, streamVolume, 1, -1, 1f);
	}	
}
