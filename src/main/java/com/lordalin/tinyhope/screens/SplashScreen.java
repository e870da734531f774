/*
 * Shows the splash logo and a loading bar while AssetsHandler's asset manager loads everything,
 * then hands over to MenuScreen. The constructor does the start-up work: it bumps the stored
 * played counter and starts the notification service with it. In the full version it also imports
 * preferences, then builds the stage and queues all assets. render then polls the asset manager
 * each frame, sliding the bar with progress until loading finishes.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.NotificationService;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.ServicesManager;
import com.lordalin.tinyhope.util.Tools;

public class SplashScreen implements Screen {

	private Stage mStage;
	private TextureAtlas mTextureAtlas;
	private OverlayerActor loadingBar;

	public SplashScreen() {
		// Increasing played counter
		Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
		// The default is 1, so the first launch stores and passes on 2.
		int counterPlayed = prefs.getInteger(Constants.PREF_COUNTER_PLAYED, 1);
		prefs.putInteger(Constants.PREF_COUNTER_PLAYED, ++counterPlayed);
		// Flushed right away so the new count is written before loading begins.
		prefs.flush();

		// Starting notification
		NotificationService.getInstance().runNotificationService(counterPlayed);

		// Importing preferences from the free version
		if (Configuration.fullVersion) {
			ServicesManager.getInstance().platformUtils.importPrefsFromFree();
		}

		// Creating stage
		mStage = new Stage();
		// The stage has a fixed baseline size with aspect kept, so all placement below is in
		// baseline units.
		mStage.setViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, true);

		// Loading splash logo
		mTextureAtlas = new TextureAtlas(AssetsHandler.getGfxFolder() + "splash.atlas");

		Image imgSplash = new Image(mTextureAtlas.findRegion("splash_lordalin"));
		// The logo is centred horizontally and sits on the bottom edge.
		float xOffset = (mStage.getWidth() - imgSplash.getWidth()) / 2;
		imgSplash.setPosition(xOffset, 0);
		mStage.addActor(imgSplash);

		// Load all other assets
		AssetsHandler.loadAll();

		// Adding loading bar
		loadingBar = new OverlayerActor(-mStage.getWidth(), Tools.dipToPixel(50), mStage.getWidth(), Tools.dipToPixel(7), new Color(1, 1, 1, 0.5f));
		mStage.addActor(loadingBar);
	}

	@Override
	public void render(float delta) {
		// Each call loads a little more and returns true once every queued asset is in.
		boolean loaded = AssetsHandler.assetManager.update();

		if (loaded) {
			// Changing to menu screen
			ScreenManager.getInstance().changeScreen(new MenuScreen());

		} else {
			// Loading not finished
			float progress = AssetsHandler.assetManager.getProgress();
			// Progress 0 keeps x at -width, 0.5 gives -width/2 and 1 gives 0, so the visible part
			// of the bar grows from the left edge as loading goes on.
			loadingBar.setX(mStage.getWidth() * (-1 + progress));

			// Draw the stage
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			mStage.act(delta);
			mStage.draw();
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		mStage.dispose();
		// The splash atlas was created here rather than through AssetsHandler, so this screen
		// frees it.
		mTextureAtlas.dispose();
	}
}
