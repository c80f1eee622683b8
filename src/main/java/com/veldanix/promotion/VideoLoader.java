/*
 * Prepares a looping MediaPlayer for a video URL asynchronously and reports prepared, timed out or
 * error to one listener. start runs load, which starts a countdown of timeout milliseconds
 * alongside prepareAsync; onPrepared, onError and the timer's onFinish then coordinate through
 * videoState. The most recently constructed loader is kept in a static field, so another component
 * can take its prepared player through getCurrentInstance, and release clears that field.
 */
package com.veldanix.promotion;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class VideoLoader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	static final String TAG = VideoLoader.class.getSimpleName();

	private Listener listener;

	private MediaPlayer player;
	private CountDownTimer timer;

	private long timeStamp;
	private final long timeout;

	private String url;

	/**
	 * 0 loading, 1 prepared, 2 error, 3 timed out; a timeout is only reported while the state is
	 * still 0.
	 */
	private int videoState = 0;

	public interface Listener {
		void onVideoPrepared(VideoLoader videoLoader);
		void onVideoTimedOut(VideoLoader videoLoader);
		void onVideoError(VideoLoader videoLoader, int what);
	}

	public VideoLoader(long timeout, String url)
	{
		this.timeout = timeout;
		this.url = url;
		// Each construction replaces the static current instance, even before start is called.
		currentInstance = this;
	}

	private void load(String url)
	{
		videoState = 0;
		if (timer != null) {
			timer.cancel();
		}
		// Ticks every half timeout, but only onFinish acts: it fires timeout milliseconds after
		// load, for example 8000 ms for a timeout of 8000, and gives up only if neither onPrepared
		// nor onError has changed the state.
		timer = new CountDownTimer(timeout, timeout / 2) {
			@Override
			public void onTick(long timeLeft) { }

			@Override
			public void onFinish() {
				if (videoState == 0) {
					videoState = 3;
					Log.e(TAG, "Video prepare timed out");
					releaseMediaPlayer();
					if (listener!=null) {
						listener.onVideoTimedOut(VideoLoader.this);
					}
				}
			}
		};
		timer.start();

		if (player != null) {
			Log.e(TAG, "Simultaneous load is not supported, will release last MediaPlayer");
			releaseMediaPlayer();
		}
		try {
			player = new MediaPlayer();
			player.setLooping(true);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(url);
			player.prepareAsync();

			timeStamp = SystemClock.elapsedRealtime();
		} catch (IOException e) {
			e.printStackTrace();
			videoState = 2;
			if (listener != null) {
				listener.onVideoError(this, -1);
			}
		}
	}

	/**
	 * Detaching the listeners before release keeps late callbacks from reaching this loader.
	 */
	private void releaseMediaPlayer()
	{
		if (player != null)
		{
			player.setOnPreparedListener(null);
			player.setOnErrorListener(null);
			player.setOnBufferingUpdateListener(null);
			player.release();
			player = null;
		}
	}

	public Listener getListener()
	{
		return listener;
	}

	public MediaPlayer getMediaPlayer()
	{
		return player;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG, "MediaPlayer Error " + what + " " + extra);
		videoState = 2;
		if (timer != null) {
			timer.cancel();
		}
		if (listener != null) {
			listener.onVideoError(this, what);
		}
		releaseMediaPlayer();
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		videoState = 1;

		if (timer != null) {
			timer.cancel();
		}
		if (listener != null) {
			listener.onVideoPrepared(this);
		}

		player.setOnErrorListener(null);
		player.setOnPreparedListener(null);
	}

	/**
	 * Each step checks for null, so repeated calls do nothing further.
	 */
	public void release() {
		releaseMediaPlayer();

		if(timer != null){
			timer.cancel();
		}

		// Clearing the static instance, unless a newer loader holds it, lets getCurrentInstance
		// return null afterwards.
		if (currentInstance == this) {
			currentInstance = null;
		}
		listener = null;
	}

	private static VideoLoader currentInstance;

	public static VideoLoader getCurrentInstance(){
		return  currentInstance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start(){
		load(url);
	}
}
