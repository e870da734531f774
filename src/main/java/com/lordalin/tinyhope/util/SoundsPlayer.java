/*
 * Sound settings are a three-way state stored in preferences and read on every call. Music needs
 * ON, or the state passed in, while effects play in both ON and FX. Fades are tweens on one
 * TweenManager, which only advance when updateTween is called each frame.
 */
package com.lordalin.tinyhope.util;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.lordalin.tinyhope.model.FadeMusic;

public class SoundsPlayer {
	
	public enum SoundsState {
		ON,
		FX,
		OFF
	};

	private static String PREF_SOUND_STATE = "sounds_state";
	
	private static SoundsPlayer instance=null;
	private TweenManager mTweenManager= new TweenManager();
	
	private SoundsPlayer(){}
	
	public static SoundsPlayer getInstance(){
		if(instance==null){
			instance= new SoundsPlayer();
		}

		return instance;
	}
	
	public SoundsState getState(){
		Preferences prefs=Gdx.app.getPreferences(Constants.PREFS_NAME);
		String strState=prefs.getString(PREF_SOUND_STATE, SoundsState.ON.toString());
		
		// valueOf throws IllegalArgumentException if the stored text is not one of the three
		// names.
		return SoundsState.valueOf(strState);
	}
	
	public void saveState(SoundsState pSoundsState){
		Preferences prefs=Gdx.app.getPreferences(Constants.PREFS_NAME);
		prefs.putString(PREF_SOUND_STATE, pSoundsState.toString());
		prefs.flush();
	}

	public SoundsState saveNextState(){
		Preferences prefs=Gdx.app.getPreferences(Constants.PREFS_NAME);
		String strState=prefs.getString(PREF_SOUND_STATE, SoundsState.ON.toString());
		SoundsState soundsState=SoundsState.valueOf(strState);
		
		// Cycles ON to FX to OFF and back to ON.
		if(soundsState==SoundsState.ON) soundsState=SoundsState.FX;
		else if(soundsState==SoundsState.FX) soundsState=SoundsState.OFF;
		else if(soundsState==SoundsState.OFF) soundsState=SoundsState.ON;
		
		prefs.putString(PREF_SOUND_STATE, soundsState.toString());
		prefs.flush();
		
		return soundsState;
	}
	
	public void playMusic(Music pMusic) { 
		playMusic(pMusic, SoundsState.ON);
	}
	
	public void playMusic(Music pMusic, SoundsState pSoundsState){
		// Plays only when the current state equals pSoundsState exactly. For example, playMusic(m,
		// FX) plays only while the state is FX.
		if(pSoundsState==getState()
		&& pMusic!=null 
		&& !pMusic.isPlaying()){
			pMusic.setLooping(true);
			pMusic.play();
		}
	}

	public void pauseMusic(Music pMusic){
		if(pMusic!=null && pMusic.isPlaying()){
			pMusic.pause();
		}
	}

	public void stopMusic(Music pMusic){
		if(pMusic!=null && pMusic.isPlaying()){
			pMusic.stop();
		}
	}
	
	public void playFadeMusic(Music pMusic) {
		if(SoundsState.ON==getState()) {
			// The volume tweens from 0 to 1 over half a second through MusicTweenAccessor.VOLUME
			// on a fresh FadeMusic wrapper.
			FadeMusic musicWrapper = new FadeMusic(pMusic);
			pMusic.setLooping(true);
			musicWrapper.setVolume(0);
			musicWrapper.play();
			
			Tween.to( musicWrapper, MusicTweenAccessor.VOLUME, .5f )
			.target( 1 )
			.start(mTweenManager);
		}
	}
	
	public void pauseFadeMusic(Music pMusic) {
		// Fades out whatever the sound state is. The music is paused only when the tween's
		// COMPLETE event fires.
		final FadeMusic fadeMusic = new FadeMusic(pMusic);
		
		Tween.to( fadeMusic, MusicTweenAccessor.VOLUME, .5f )
		.target( 0 )
		.setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if ((type & TweenCallback.COMPLETE)!=0) {
					fadeMusic.pause();
				}
			}
		})
		.start(mTweenManager);
	}
	
	/**
	 * Must receive the frame delta; without these calls, fades never progress.
	 */
	public void updateTween(float pDelta){
		mTweenManager.update(pDelta);
	}
	
	public void playSound(Sound pSound) {
		if(SoundsState.OFF != getState()) {
			pSound.play();
		}
	}
}
