/*
 * Plays the closing story as a timed series of scene2d actions on one stage, with its theme music
 * while shown. Part one shows a jumping Spine animation and floods the screen with water after 5
 * seconds; 9 seconds later it calls part two. Part two fades to white, swaps in a background, a
 * second animation and a flying butterfly, then fades back. The butterfly's action sequence
 * triggers the end part, which dims the screen, fades in a label and sets mIsEnded. Only after
 * that do taps or the back and delete keys pop this screen.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.SoundsPlayer;
import com.lordalin.tinyhope.util.Tools;

public class StoryEndScreen extends ScreenAdapter {

	private Stage mStage;
	/**
	 * Set only in startEndPart; it gates endStory so the story cannot be left early.
	 */
	private boolean mIsEnded;

	public StoryEndScreen() {
		// Creating stage
		mStage = new Stage() {
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				// Runs on every touch release, but endStory does nothing until the end part has
				// started.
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
	}

	private void endStory() {
		if (mIsEnded) {
			ScreenManager.getInstance().popScreen();
		}
	}

	@Override
	public void show() {
		// The scene is built here, so the timeline starts from the beginning each time the screen
		// is shown.
		startPartOne();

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

	private void startPartOne() {
		TextureAtlas atlasOne = AssetsHandler.getAtlas("story_end_1.atlas");

		// Adding baby end tale
		SpineActor partOneActor = new SpineActor("spine/story_end_1.json", "jumping", Tools.dipToPixel(0.625f), false, atlasOne);
		// The skeleton's position lands on the stage centre.
		partOneActor.setPosition(mStage.getWidth() / 2f, mStage.getHeight() / 2f);
		mStage.addActor(partOneActor);

		// Pre-loading water actor
		final SpineActor waterActor = new SpineActor("spine/story_end_water.json", "animation", Tools.dipToPixel(0.625f), false, atlasOne);
		waterActor.setPosition(mStage.getWidth() / 2f, 0);

		// Pre-loading water fill image
		NinePatchDrawable waterDrawable = new NinePatchDrawable(new NinePatch(AssetsHandler.findRegion("water"), 2, 2, 2, 2));
		final Image waterFillImg = new Image(waterDrawable);
		// The fill starts one stage height low, with its top 25 dip above the bottom edge. Moving
		// up by height - 25 dip over 7.25 s ends at y = 0, covering the screen. Its action only
		// runs once the image is on the stage, so the rise begins at the 5 s mark.
		waterFillImg.setBounds(0, -mStage.getHeight() + Tools.dipToPixel(25), mStage.getWidth(), mStage.getHeight());
		waterFillImg.addAction(Actions.moveBy(0, mStage.getHeight() - Tools.dipToPixel(25), 7.25f));

		// Screen timed actions
		mStage.addAction(Actions.sequence(
				Actions.delay(5),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						// Added now so the water is drawn above the first part
						mStage.addActor(waterFillImg);
						mStage.addActor(waterActor);
					}
				}), Actions.delay(9),
				// Go to the second part
				Actions.run(new Runnable() {

					@Override
					public void run() {
						startPartTwo();
					}
				})));
	}

	private void startPartTwo() {
		TextureAtlas atlasTwo = AssetsHandler.getAtlas("story_end_2.atlas");

		// Adding bg
		NinePatchDrawable bgDrawable = new NinePatchDrawable(new NinePatch(AssetsHandler.findRegion("story_end_2_bg"), 2, 2, 0, 0));
		final Image bgImg = new Image(bgDrawable);
		bgImg.setWidth(mStage.getWidth());
		bgImg.setY(mStage.getHeight() - bgImg.getHeight());

		// Adding baby end tale
		final SpineActor partTwoActor = new SpineActor("spine/story_end_2.json", "history_end_2", Tools.dipToPixel(1), false, atlasTwo);
		partTwoActor.setPosition(mStage.getWidth() / 2, mStage.getHeight() / 2);

		// Movig butterfly
		final SpineActor butterflyActor = new SpineActor("spine/story_end_butterfly.json", "flying", Tools.dipToPixel(1), true, atlasTwo);
		// The butterfly starts off the left edge, and its actions only begin once it joins the
		// stage at the white peak.
		butterflyActor.setPosition(Tools.dipToPixel(-100), Tools.dipToPixel(100));
		butterflyActor.addAction(Actions.sequence(
				// Sending butterfly out
				Actions.parallel(Actions.moveBy(Tools.dipToPixel(1200), Tools.dipToPixel(500), 8), Actions.rotateBy(-40, 5)),
				// Showing the ending
				Actions.run(new Runnable() {
					@Override
					public void run() {
						startEndPart();
					}
				}),
				// Flying away
				Actions.parallel(Actions.moveBy(Tools.dipToPixel(650), Tools.dipToPixel(-300), 4), Actions.rotateBy(-50, 2.5f))));

		// Adding bg overlayer using a bigger Z index
		final OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(1, 1, 1, 0));
		overlayerActor.addAction(Actions.sequence(
				// Fading to white
				Actions.color(new Color(1, 1, 1, 1), 1), Actions.run(new Runnable() {
					@Override
					public void run() {
						mStage.addActor(bgImg);
						mStage.addActor(partTwoActor);
						mStage.addActor(butterflyActor);

						// Adding bigger z-index
						overlayerActor.setZIndex(100);
					}
				}), Actions.color(new Color(1, 1, 1, 0), 1))); // Revealing 2nd part elements
		mStage.addActor(overlayerActor);
	}

	private void startEndPart() {
		// Setting this lets endStory leave the screen.
		mIsEnded = true;
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_stroke_100.fnt");

		// Adding black alpha bg
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0));
		// Fades from clear to 50% black over 1 s, dimming everything added before it.
		overlayerActor.addAction(Actions.color(new Color(0, 0, 0, 0.5f), 1));
		mStage.addActor(overlayerActor);

		// Adding "the end" label
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label lblEnd = new Label("the end", lblStyle);
		lblEnd.setFontScale(1.5f);
		// Alpha starts at 0, so fadeIn takes the label from invisible to full over 1 s.
		lblEnd.setColor(new Color(1, 1, 1, 0));
		lblEnd.addAction(Actions.fadeIn(1));
		lblEnd.setPosition(mStage.getWidth() / 2 - lblEnd.getWidth() / 2, mStage.getHeight() / 2 - lblEnd.getHeight() / 2);

		lblEnd.setAlignment(Align.center);
		mStage.addActor(lblEnd);
	}
	
	@Override
	public void render(float delta) {
		// Draw the stage
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// Acting advances every queued action, so the whole timeline is driven by this call.
		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

}
