/*
 * Builds click listeners for the sounds toggle button. Each click advances the SoundsPlayer state
 * and repaints the button with images for the new state. When music is given, the listener also
 * plays or pauses it to match.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class ListenersUtil {

	public static ClickListener getSoundsListener(final String pBtnPrefix){
		return getSoundsListener(pBtnPrefix, null);
	}
	
	public static ClickListener getSoundsListener(final String pBtnPrefix, final Music pMusic){
		return new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				
				SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().saveNextState();
				
				// Region names join the prefix with the lower-cased state name. For example,
				// prefix "btn_" and state ON give "btn_on", plus "btn_on_over" for the pressed
				// image.
				String soundsStateRegion = pBtnPrefix + soundsState.toString().toLowerCase();
				
				Drawable drawUp = new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion));
				Drawable drawDown = new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion + "_over"));

				// The listener must be attached to an ImageButton, or the cast throws. Only the
				// image drawables are set; the button backgrounds are left null.
				ImageButton imgButton = (ImageButton)event.getListenerActor();
				imgButton.setStyle(new ImageButton.ImageButtonStyle(null,
						 null,
						 null,
						 drawUp,
						 drawDown,
						 null	));
				// ON plays the music, while FX and OFF both pause it.
				if(pMusic != null){
					if(SoundsPlayer.SoundsState.ON == soundsState){
						SoundsPlayer.getInstance().playMusic(pMusic, soundsState);
					} else if(SoundsPlayer.SoundsState.FX == soundsState || SoundsPlayer.SoundsState.OFF == soundsState){
						SoundsPlayer.getInstance().pauseMusic(pMusic);
					}
				}
			}
		};
	}
}
