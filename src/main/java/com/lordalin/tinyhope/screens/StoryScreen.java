/*
 * Plays the intro story as one Spine animation drawn from two atlases, with the theme music while
 * shown. Any tap, or the back or delete key, leaves the screen. Leaving pops back to the previous
 * screen, or, when a level was given, replaces this screen with GamePlayScreen for that level.
 * render draws the stage and watches the story actor, adding a check button once the animation has
 * played through.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tinyhope.GamePlayScreen;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.SoundsPlayer;
import com.lordalin.tinyhope.util.Tools;

public class StoryScreen extends ScreenAdapter {

	private Stage mStage;
	private boolean mHasEnded;
	/**
	 * Null means leaving the screen goes back through popScreen.
	 */
	private Level mNextLevel;
	private SpineActor mStoryActor;

	public StoryScreen() {
		this(null);
	}

	public StoryScreen(Level pNextLevel) {
		// Creating stage
		mStage = new Stage() {
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				// This is not gated on the story finishing: any release ends it, even
				// mid-animation.
				endStory();
				return super.touchUp(screenX, screenY, pointer, button);
			}

			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.DEL) {
					endStory();
				}
				return super.keyDown(keyCode);
			}
		};
		mStage.setViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, true);

		// Keeping level to raise after end
		mNextLevel = pNextLevel;
	}

	private void endStory() {
		if (mNextLevel == null) {
			ScreenManager.getInstance().popScreen();
		} else {
			ScreenManager.getInstance().changeScreen(new GamePlayScreen(mNextLevel));
		}
	}

	private void addCheckIcon() {
		ImageButton btnCheck = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("story_check")), new TextureRegionDrawable(AssetsHandler.findRegion("story_check_over")));
		btnCheck.setColor(new Color(1, 1, 1, 0));
		// Placed in the bottom-right corner, shifted one unit right and one down.
		btnCheck.setPosition(mStage.getWidth() - btnCheck.getWidth() + 1, -1);
		// The button starts at alpha 0 and fades in over half a second.
		btnCheck.addAction(Actions.fadeIn(0.5f));

		mStage.addActor(btnCheck);
	}

	@Override
	public void render(float delta) {
		// Draw the stage
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();

		// Monitoring the ending
		if (!mHasEnded && mStoryActor != null && mStoryActor.isComplete()) {
			mHasEnded = true;

			// Adding check icon
			addCheckIcon();
		}
	}

	@Override
	public void show() {
		TextureAtlas atlasOne = AssetsHandler.getAtlas("story_1.atlas");
		TextureAtlas atlasTwo = AssetsHandler.getAtlas("story_2.atlas");

		// Adding story tale
		mStoryActor = new SpineActor("spine/story.json", "2", Tools.dipToPixel(0.6633f), false, atlasOne, atlasTwo);
		// Centred vertically and 20 dip right of the horizontal centre.
		mStoryActor.setPosition(mStage.getWidth() / 2f + Tools.dipToPixel(20), mStage.getHeight() / 2f);
		mStage.addActor(mStoryActor);

		// Starting music
		SoundsPlayer.getInstance().playMusic(AssetsHandler.assetManager.get("mfx/story_end_theme.mp3", Music.class));

		// Catching input
		Gdx.input.setInputProcessor(mStage);
	}

	@Override
	public void hide() {
		// Stopping music
		SoundsPlayer.getInstance().stopMusic(AssetsHandler.assetManager.get("mfx/story_end_theme.mp3", Music.class));
	}
	
	@Override
	public void dispose() {
		mStage.dispose();
	}

}
