/*
 * Plays one raw audio resource through a MediaPlayer that is prepared asynchronously on
 * construction. play and pause do nothing until onPrepared sets the ready flag. After release the
 * player is null, so every later call is ignored.
 */
package com.talsanex.unified.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class CarmaMediaPlayer implements MediaPlayer.OnPreparedListener {
	private MediaPlayer mediaPlayer;
	private boolean mediaPlayerReady = false;

	public CarmaMediaPlayer(Context context, int resId) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		try {
			mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" +resId));
			mediaPlayer.prepareAsync();
		} catch (Exception e) { }
	}

	public void play() {
		if(!isMediaPlayerReady()) {
			return;
		}
		if(mediaPlayer.isPlaying()) {
			// Rewinding a clip that is already playing makes play start it again from the
			// beginning.
			pause(true);
		}
		mediaPlayer.start();
	}

	public void pause(boolean resetPosition) {
		if(!isMediaPlayerReady()) {
			return;
		}
		if(resetPosition) {
			mediaPlayer.seekTo(0);
		}
		mediaPlayer.pause();
	}

	public void release() {
		if(mediaPlayer != null) {
			// stop is called only on a prepared player that is playing. release runs in every
			// case.
			if(isMediaPlayerReady() && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private boolean isMediaPlayerReady() {
		return mediaPlayer != null && mediaPlayerReady;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayerReady = true;
	}
}
