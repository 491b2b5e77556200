/*
 * Tracks whether the app holds audio focus for music and tells native code to suspend or resume
 * playback as focus changes. The activity calls onResume and onPause, which request and give up
 * focus, and the system calls onAudioFocusChange with this object as the listener. The result is
 * kept in a static flag that other code reads through canWePlayMusic.
 */
package com.evrevel.igljava;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

public class iglAudioHelper extends Service implements AudioManager.OnAudioFocusChangeListener
{
	// =================================================================================
	// Constructor
	// =================================================================================

	public iglAudioHelper ( Context pContext )
	{
		m_AudioManager    = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
		s_AppHasAudioFocus  = false;
	}

	// =================================================================================
	// Service and OnAudioFocusChangeListener methods
	// =================================================================================

	@Override
	public IBinder onBind(Intent pIntent)
	{
		return null;
	}

	@Override
	public void onAudioFocusChange(int FocusChange)
	{
		switch(FocusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
			{
				s_AppHasAudioFocus = true;
				resumeMusicPlayback();
				break;
			}
			// Every kind of loss, including transient and duckable ones, is handled the same way:
			// the flag is cleared and music is suspended.
			case AudioManager.AUDIOFOCUS_LOSS:
				s_AppHasAudioFocus = false;
				suspendMusicPlayback();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				s_AppHasAudioFocus = false;
				suspendMusicPlayback();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				s_AppHasAudioFocus = false;
				suspendMusicPlayback();
				break;
		}
	}
	
	public static boolean canWePlayMusic()
	{
		return s_AppHasAudioFocus;
	}

	public void onResume()
	{
		// If music is already playing on the device, no request is made and the flag keeps its
		// value, which is false after onPause.
		if ( m_AudioManager.isMusicActive() == false )
		{
			// Asks for lasting focus on STREAM_MUSIC; the flag is true only if the request is
			// granted immediately.
			s_AppHasAudioFocus = (m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
	}
	
	public void onPause()
	{
		// Focus is released only while held, so a second pause makes no further call.
		if ( s_AppHasAudioFocus == true )
		{
			m_AudioManager.abandonAudioFocus(this);
			s_AppHasAudioFocus = false;
		}
	}

	// =================================================================================
	// native methods
	// =================================================================================

	static native void suspendMusicPlayback();
	static native void resumeMusicPlayback();

	// =================================================================================
	// Members
	// =================================================================================

	private AudioManager m_AudioManager;
	/**
	 * Static so canWePlayMusic can read it without an instance; the constructor resets it to
	 * false.
	 */
	static     boolean   s_AppHasAudioFocus;
}
