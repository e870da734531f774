/*
 * Drives the desktop game from launch through the main menu with tests that run in name order. All
 * of them share one running game and one preferences file, and each starts from the state the
 * previous one left. The @BeforeClass step launches the game and records the splash bar on every
 * frame until the menu shows. It then replaces Gdx.net with a proxy that records opened links.
 * Tests find buttons by the atlas region they are drawn with, click them on the render thread, and
 * assert on preferences, singletons and private screen fields. test4 ends by quitting the game, so
 * it has to stay last.
 */
package com.lordalin.tinyhope;

import static com.lordalin.tinyhope.GameHarness.click;
import static com.lordalin.tinyhope.GameHarness.field;
import static com.lordalin.tinyhope.GameHarness.onGl;
import static com.lordalin.tinyhope.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tinyhope.enums.ActionResponse;
import com.lordalin.tinyhope.enums.Provider;
import com.lordalin.tinyhope.screens.HorizontalSlidingPane;
import com.lordalin.tinyhope.screens.MenuScreen;
import com.lordalin.tinyhope.screens.SplashScreen;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.ControlManager;
import com.lordalin.tinyhope.util.ControlManager.ControlType;
import com.lordalin.tinyhope.util.LevelsManager;
import com.lordalin.tinyhope.util.ModalsHelper;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.SoundsPlayer;
import com.lordalin.tinyhope.util.SoundsPlayer.SoundsState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1 launch, J4 main menu, J5 controls and J12 sound state, from the desktop start. The last test
 * quits the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchAndMenuTest {

	/**
	 * One x position of the splash loading bar per frame while the splash shows. The list is
	 * filled on the render thread and read only after the menu has appeared.
	 */
	private static final List<Float> sBarX = new ArrayList<Float>();
	/**
	 * Every URI the game asked to open, in order.
	 */
	private static final List<String> sUris = new ArrayList<String>();

	@BeforeClass
	public static void launch() throws Exception {
		GameHarness.start();
		// Samples the splash bar on every frame until the menu shows.
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				Screen screen = GameHarness.game.getScreen();
				try {
					if (screen instanceof SplashScreen) {
						sBarX.add(GameHarness.<Actor>field(screen, "loadingBar").getX());
					}
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so a failed field read is wrapped.
					throw new RuntimeException(e);
				}
				if (!(screen instanceof MenuScreen)) {
					Gdx.app.postRunnable(this);
				}
			}
		});
		// The 120 s bound covers the splash loading every asset.
		GameHarness.waitForScreen(MenuScreen.class, 120);
		// Links are recorded instead of opening a browser.
		final Net net = Gdx.net;
		// Every Net method except openURI is passed through to the saved original object, so the
		// rest of networking keeps working.
		Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[]{Net.class}, (p, m, a) -> {
			if (m.getName().equals("openURI")) {
				sUris.add((String) a[0]);
				return null;
			}
			return m.invoke(net, a);
		});
	}

	private static Preferences prefs() {
		return Gdx.app.getPreferences(Constants.PREFS_NAME);
	}

	private static Stage mainStage() throws Exception {
		// Valid only while the current screen declares mStageMain, that is, while the menu is
		// showing.
		return field(GameHarness.game.getScreen(), "mStageMain");
	}

	/** The first button or image under pRoot drawn with region pName. */
	private static <T extends Actor> T find(Group pRoot, String pName) {
		// Depth first, in child order. Regions are compared by identity with the atlas lookup, so
		// only an actor drawn from that exact region matches. An ImageButton is tested before its
		// children, so the button is returned rather than the image inside it.
		for (Actor actor : pRoot.getChildren()) {
			Object drawable = actor instanceof ImageButton ? ((ImageButton) actor).getStyle().imageUp
					: actor instanceof Image ? ((Image) actor).getDrawable() : null;
			if (drawable instanceof TextureRegionDrawable && ((TextureRegionDrawable) drawable).getRegion() == AssetsHandler.findRegion(pName)) {
				@SuppressWarnings("unchecked")
				T found = (T) actor;
				return found;
			}
			if (actor instanceof Group) {
				T found = find((Group) actor, pName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void clickOn(Stage pStage, String pRegion) throws Exception {
		// Finding and clicking happen in one render-thread call, so the actor cannot change
		// between the two steps. A missing actor fails with the region name as the message.
		assertNotNull(pRegion, onGl(() -> {
			Actor actor = find(pStage.getRoot(), pRegion);
			if (actor != null) {
				click(pStage, actor);
			}
			return actor;
		}));
	}

	private static Actor modal(Stage pStage, String pName) throws Exception {
		// Group.findActor searches by name through all descendants. It returns null once the modal
		// has been removed.
		return onGl(() -> pStage.getRoot().findActor(pName));
	}

	@Test
	public void test1SplashLoadsEverythingWithAMovingBarCountsTheLaunchThenMenu() throws Exception {
		// More than two samples shows that the bar was seen across several frames, not only at its
		// start and end.
		assertTrue(sBarX.size() > 2);
		// The bar starts at x = -1200, never moves left, and ends somewhere in (-1200, 0]. So it
		// slid right without passing its resting place.
		assertEquals(-1200f, sBarX.get(0), 0.01f);
		for (int i = 1; i < sBarX.size(); i++) {
			assertTrue(sBarX.get(i) >= sBarX.get(i - 1));
		}
		float last = sBarX.get(sBarX.size() - 1);
		assertTrue(last > -1200f && last <= 0);
		// update returns true only when the load queue is empty. One asset from each asset folder
		// is then checked to be loaded.
		assertTrue(onGl(() -> AssetsHandler.assetManager.update() && AssetsHandler.assetManager.isLoaded("gfx/hd/editor.atlas")
				&& AssetsHandler.assetManager.isLoaded("fonts/huggable_yellow_90.fnt") && AssetsHandler.assetManager.isLoaded("sfx/water_state.mp3")
				&& AssetsHandler.assetManager.isLoaded("mfx/story_end_theme.mp3") && AssetsHandler.assetManager.isLoaded("gfx/cloud_2.png")));
		assertEquals(2, prefs().getInteger(Constants.PREF_COUNTER_PLAYED));
	}

	@Test
	public void test2ControlsModalSavesTheChoiceAndControlsFollowKeysByDefault() throws Exception {
		ControlManager controls = ControlManager.getInstance();
		// Fresh preferences leave keyboard control as the default.
		assertEquals(ControlType.Keys, controls.getControlType());
		controls.keyDown(Keys.LEFT);
		assertEquals(ActionResponse.LEFT, controls.resolve(controls.getControlType(), 0));
		controls.keyUp(Keys.LEFT);
		assertNull(controls.resolve(controls.getControlType(), 0));

		// On the desktop the config button opens the level editor instead of the modal.
		Stage stage = mainStage();
		clickOn(stage, "btncloud_config");
		// Asserted right after the click with no waiting, so the screen change must happen during
		// the click itself.
		assertTrue(GameHarness.game.getScreen() instanceof LevelGenerator);
		onGl(() -> { ScreenManager.getInstance().popScreen(); return null; });
		// The pop returns to the same MenuScreen instance, with the same stage object, and not to
		// a newly built menu.
		assertSame(stage, mainStage());
		final int[] closed = {0};
		String[] buttons = {"modal_controls_touch", "modal_controls_accel"};
		for (String button : buttons) {
			onGl(() -> { ModalsHelper.showControlsModal(stage, true, v -> closed[0]++); return null; });
			ImageButton touch = onGl(() -> find(stage.getRoot(), "modal_controls_touch"));
			// The Touch button's checked state mirrors the current control type. On the first pass
			// the type is Keys, so it is unchecked. On the second pass the previous click chose
			// Touch, so it is checked.
			assertEquals(controls.getControlType() == ControlType.Touch, touch.isChecked());
			clickOn(stage, button);
			assertNull(modal(stage, "modal_controls"));
		}
		assertEquals(2, closed[0]);
		// Only the last choice is kept. Clicking Accelerometer after Touch stores "Accelerometer".
		assertEquals("Accelerometer", prefs().getString("control_type"));
		assertEquals(ControlType.Accelerometer, controls.getControlType());
		// With the accelerometer a touch means down, and a desktop never tilts.
		controls.touchDown(0, 0, 0, 0);
		assertEquals(ActionResponse.DOWN, controls.resolve(controls.getControlType(), 0));
		controls.touchUp(0, 0, 0, 0);
		assertNull(controls.resolve(controls.getControlType(), 0));

		// The back key closes the modal and keeps the choice.
		onGl(() -> { ModalsHelper.showControlsModal(stage, true, null); return stage.keyDown(Keys.DEL); });
		assertNull(modal(stage, "modal_controls"));
		assertEquals(ControlType.Accelerometer, controls.getControlType());
	}

	@Test
	public void test3SoundButtonCyclesAndMusicAndEffectsFollowTheState() throws Exception {
		Stage stage = mainStage();
		Music menuTheme = AssetsHandler.assetManager.get("mfx/menu_theme.mp3", Music.class);
		Music forestTheme = AssetsHandler.assetManager.get("mfx/forest_theme.mp3", Music.class);
		final int[] plays = {0};
		// The proxy counts play calls and returns each count as the sound id. Every other method
		// returns null.
		Sound sound = (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[]{Sound.class},
				(p, m, a) -> m.getName().equals("play") ? Long.valueOf(++plays[0]) : null);
		SoundsPlayer player = SoundsPlayer.getInstance();
		assertTrue(menuTheme.isPlaying());
		// The expected order of the button's states. The menu theme is playing before the first
		// click, so the cycle starts from ON and goes to FX, then OFF, then back to ON.
		SoundsState[] states = {SoundsState.FX, SoundsState.OFF, SoundsState.ON};
		for (SoundsState state : states) {
			ImageButton button = (ImageButton) modal(stage, "menu_btn_sound");
			onGl(() -> { click(stage, button); return null; });
			assertEquals(state, player.getState());
			assertEquals(state.name(), prefs().getString("sounds_state"));
			// The button's image follows the state: its region is named after the state,
			// lowercased.
			assertSame(AssetsHandler.findRegion("btncloud_sound_" + state.name().toLowerCase()),
					((TextureRegionDrawable) button.getStyle().imageUp).getRegion());
			// Music plays only in ON. The forest theme is started again on each pass, and it too
			// plays only in ON.
			assertEquals(state == SoundsState.ON, menuTheme.isPlaying());
			onGl(() -> { player.playSound(sound); player.playFadeMusic(forestTheme); return null; });
			assertEquals(state == SoundsState.ON, forestTheme.isPlaying());
		}
		// Effects play in FX and ON but not in OFF, so three passes give two plays.
		assertEquals(2, plays[0]);
		// The gameplay theme fades in from silence over half a second.
		assertEquals(0f, forestTheme.getVolume(), 0.01f);
		// 0.6 s is past the 0.5 s fade, so the volume has reached full.
		onGl(() -> { player.updateTween(0.6f); return null; });
		assertEquals(1f, forestTheme.getVolume(), 0.01f);
		// Stopped so that it does not keep playing into the next test.
		onGl(() -> { player.stopMusic(forestTheme); return null; });
	}

	@Test
	public void test4MenuControlsModalsRateAndQuit() throws Exception {
		Stage stage = mainStage();
		// The advice fits its bar.
		Properties strings = new Properties();
		strings.load(Gdx.files.internal("data/strings_en.properties").reader("UTF-8"));
		Image bar = onGl(() -> find(stage.getRoot(), "diduknow_bar"));
		BitmapFont font = AssetsHandler.getFont("huggable_clear_30.fnt");
		boolean advice = false;
		for (Actor actor : bar.getParent().getChildren()) {
			if (actor instanceof Label) {
				String text = ((Label) actor).getText().toString();
				for (String key : strings.stringPropertyNames()) {
					// The advice label shows one of the water_ strings in lowercase. Only a label
					// whose text matches one of them is checked.
					if (key.startsWith("water_") && strings.getProperty(key).toLowerCase().equals(text)) {
						advice = true;
						// The text, wrapped to the bar's width minus 120 px, must be at most 65 px
						// tall.
						assertTrue(font.getWrappedBounds(text, bar.getWidth() - 120).height <= 65);
					}
				}
			}
		}
		assertTrue(advice);

		clickOn(stage, "btncloud_fb");
		clickOn(stage, "btncloud_info");
		// The bar opens the stay-tuned modal; its OK follows the page link, cancel only closes.
		clickOn(stage, "diduknow_bar");
		clickOn(stage, "menu_modal_btn_ok");
		assertNull(modal(stage, "modal_generic"));
		clickOn(stage, "diduknow_bar");
		assertNotNull(modal(stage, "modal_generic"));
		clickOn(stage, "menu_modal_btn_cancel");
		assertNull(modal(stage, "modal_generic"));
		// Three links in click order: the social page, the info page, then the social page again
		// from the modal's OK. The cancel button added none.
		assertEquals("[http://www.facebook.com/examplepage, http://www.studio.example/info, http://www.facebook.com/examplepage]", sUris.toString());

		// Buy shows the first lab page with the promo; back returns.
		MenuScreen menu = (MenuScreen) GameHarness.game.getScreen();
		// The lab pages live on a separate stage. Buying must hand input to it, and the back key
		// must hand input back to the main stage.
		Stage levels = field(menu, "mStageLevels");
		clickOn(stage, "menu_btnbuy");
		assertSame(levels, Gdx.input.getInputProcessor());
		// Polled because the promo image becomes visible only after the pane has moved.
		waitFor(() -> levels.getRoot().findActor("imgPromo").isVisible(), 10);
		assertEquals(3, onGl(() -> ((HorizontalSlidingPane) levels.getRoot().findActor("slidingMenu")).calculateCurrentSection()).intValue());
		onGl(() -> levels.keyDown(Keys.DEL));
		assertSame(stage, Gdx.input.getInputProcessor());

		clickOn(stage, "menu_btnleaf");
		assertNotNull(modal(stage, "modal_plants"));
		onGl(() -> stage.keyDown(Keys.DEL));
		assertNull(modal(stage, "modal_plants"));

		// Full version, one level short of four full pages: the box past the last level stays locked.
		Field levelList = LevelsManager.class.getDeclaredField("mLevels");
		levelList.setAccessible(true);
		// All steps run in one render-thread call, so show rebuilds the level boxes from the
		// changed state. Removing index 71 leaves 71 levels. Marking level 71 as made still leaves
		// box 72 locked, because no level stands behind it.
		ImageButton box72 = onGl(() -> {
			Configuration.fullVersion = true;
			((List<?>) levelList.get(null)).remove(71);
			prefs().putBoolean(Constants.PREF_LEVEL_MADE + 71, true);
			menu.show();
			return (ImageButton) levels.getRoot().findActor("72");
		});
		// The flags are restored on the test thread, after the menu has already been rebuilt with
		// them.
		Configuration.fullVersion = false;
		prefs().remove(Constants.PREF_LEVEL_MADE + 71);
		assertSame(AssetsHandler.findRegion("level_box_locked"), ((TextureRegionDrawable) box72.getStyle().imageUp).getRegion());

		// Rate modal on every third launch, twice at most; its OK opens the store.
		List<Integer> rated = new ArrayList<Integer>();
		// Seven fresh launches through a new SplashScreen. The launch counter goes up each time,
		// and the modal is expected only at counts 3 and 6.
		for (int launch = 0; launch < 7; launch++) {
			Screen before = GameHarness.game.getScreen();
			onGl(() -> { ScreenManager.getInstance().changeScreen(new SplashScreen()); return null; });
			// A different screen instance is required, so the menu that was showing before the
			// relaunch does not satisfy the wait.
			waitFor(() -> GameHarness.game.getScreen() != before && GameHarness.game.getScreen() instanceof MenuScreen, 60);
			Stage main = mainStage();
			if (modal(main, "modal_rate") != null) {
				rated.add(prefs().getInteger(Constants.PREF_COUNTER_PLAYED));
				// The first rate modal is dismissed with close, which shows it again later. The
				// second is accepted with OK, which opens the store and sets the rated flag, so no
				// third modal appears.
				clickOn(main, rated.size() == 1 ? "menu_modal_btn_close" : "menu_modal_btn_ok");
				assertNull(modal(main, "modal_rate"));
			}
		}
		assertEquals("[3, 6]", rated.toString());
		assertEquals(Provider.GOOGLE_PLAY.uriFree, sUris.get(sUris.size() - 1));
		assertTrue(prefs().getBoolean(Constants.PREF_STORE_RATED));

		// Back opens the exit modal, cancel or back closes it, OK quits.
		Stage main = mainStage();
		// BACK opens the exit modal. After that, DEL closes and reopens it in turn, so the modal
		// is open again before the final OK.
		onGl(() -> main.keyDown(Keys.BACK));
		clickOn(main, "menu_modal_btn_cancel");
		assertNull(modal(main, "modal_exit"));
		onGl(() -> main.keyDown(Keys.DEL));
		assertNotNull(modal(main, "modal_exit"));
		onGl(() -> main.keyDown(Keys.DEL));
		assertNull(modal(main, "modal_exit"));
		onGl(() -> main.keyDown(Keys.DEL));
		assertNotNull(modal(main, "modal_exit"));
		clickOn(main, "menu_modal_btn_ok");
		// The private running flag of the LWJGL application falls once the quit has been
		// processed. The loop waits up to 20 s for it. forceExit is off, so the JVM stays alive to
		// assert this.
		long end = System.currentTimeMillis() + 20000;
		while (GameHarness.<Boolean>field(Gdx.app, "running") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(GameHarness.<Boolean>field(Gdx.app, "running"));
	}
}
