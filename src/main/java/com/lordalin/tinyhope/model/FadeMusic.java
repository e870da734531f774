/*
 * Wraps a `Music` and records the last volume set, so fades can read it back.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.audio.Music;

public class FadeMusic
{
	private Music mMusic;
	private float mVolume = 1;
	
	public FadeMusic(Music pMusic)
	{
		mMusic = pMusic;
	}
	
	public void setVolume(float pVolume)
	{
		mVolume = pVolume;
		mMusic.setVolume(pVolume);
	}
	
	public float getVolume()
	{
		return mVolume;
	}
	
	public void play()
	{
		mMusic.play();
	}
	
	public void pause()
	{
		mMusic.pause();
	}
}
