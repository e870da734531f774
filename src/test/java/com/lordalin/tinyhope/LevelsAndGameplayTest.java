/*
 * Drives the running desktop game through GameHarness to check level select, story screens,
 * gameplay, help and the physics and help rules beneath them. Every screen, stage and world access
 * is wrapped in onGl so it runs on the render thread, while the test thread waits with waitFor,
 * hold or sleeps. The tests share one game, the menu screen captured at start-up and the saved
 * preferences, and level-made flags written by one test stay for the later ones. Each test that
 * leaves the menu ends with toMenu, so the next one starts from the menu. The name-ascending order
 * runs j6 to j9 first and the rules tests after them.
 */
package com.lordalin.tinyhope;

import static com.lordalin.tinyhope.GameHarness.click;
import static com.lordalin.tinyhope.GameHarness.field;
import static com.lordalin.tinyhope.GameHarness.game;
import static com.lordalin.tinyhope.GameHarness.onGl;
import static com.lordalin.tinyhope.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tinyhope.model.BodyObject;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.model.LevelElement;
import com.lordalin.tinyhope.model.MainCharacter;
import com.lordalin.tinyhope.screens.HorizontalSlidingPane;
import com.lordalin.tinyhope.screens.LaserActor;
import com.lordalin.tinyhope.screens.MenuScreen;
import com.lordalin.tinyhope.screens.RobotActor;
import com.lordalin.tinyhope.screens.StoryEndScreen;
import com.lordalin.tinyhope.screens.StoryScreen;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ButtonQueryCallback;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.ControlManager;
import com.lordalin.tinyhope.util.ElementTypesManager;
import com.lordalin.tinyhope.util.HelpManager;
import com.lordalin.tinyhope.util.LanguagesManager;
import com.lordalin.tinyhope.util.LevelsManager;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J6 level select, J7 story screens, J8 gameplay and J9 help through the desktop game, played with
 * the keys, then the rules they rest on. Level numbers are those of levels/levels.xml.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsAndGameplayTest {

	/**
	 * The menu screen the game starts on; toMenu pops down to this exact instance, and the level
	 * and main stages are read from its fields.
	 */
	private static MenuScreen sMenu;

	@BeforeClass
	public static void launch() throws Exception {
		// Waits up to 120 s, enough for the game to load its assets and show the menu before any
		// test runs.
		sMenu = GameHarness.waitForScreen(MenuScreen.class, 120);
	}

	@Test
	public void j6LevelSelectPagesBoxesAndBack() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() {
				// Marks levels 1, 2, 19 and 36 as made and 19 as the last made, so the level
				// select has made, open and locked boxes on more than one page.
				Preferences prefs = prefs();
				for (int n : new int[] {1, 2, 19, 36}) {
					prefs.putBoolean(Constants.PREF_LEVEL_MADE + n, true);
				}
				prefs.putInteger(Constants.PREF_LAST_LEVEL_MADE, 19);
				// Flushed so the level select, built after this, reads the new flags.
				prefs.flush();
				return null;
			}
		});
		toLevels();
		final Stage levels = field(sMenu, "mStageLevels");
		final HorizontalSlidingPane pane = (HorizontalSlidingPane) levels.getRoot().findActor("slidingMenu");
		// Opening the level select must hand input to its stage, or the key and touch calls below
		// would reach the main menu.
		assertSame(levels, Gdx.input.getInputProcessor());
		// It opens on the page of the level after the last one made.
		assertEquals(2, (int) onGl(section(pane)));
		// Each pair is a box actor's name and the atlas region its up image must show for that
		// box's state under the flags set above.
		String[][] boxes = {{"1", "level_box_made"}, {"3", "level_box"}, {"4", "level_box"}, {"5", "level_box_locked"},
				{"20", "level_box"}, {"21", "level_box"}, {"22", "level_box_locked"}, {"37", "level_box_locked"}};
		for (String[] box : boxes) {
			ImageButton button = (ImageButton) levels.getRoot().findActor(box[0]);
			assertSame(box[0], AssetsHandler.findRegion(box[1]), region(button.getStyle().imageUp));
		}
		// A locked box opens nothing.
		clickOnGl(levels, levels.getRoot().findActor("5"));
		// Gives a wrongly opened level time to replace the menu before the check.
		Thread.sleep(300);
		assertSame(sMenu, game.getScreen());

		clickOnGl(levels, levels.getRoot().findActor("btn_right"));
		waitFor(equal(section(pane), 3), 10);
		// The page change also fades the title, promo and background, which takes longer than the
		// section change itself.
		Thread.sleep(700);
		onGl(new Callable<Void>() {
			public Void call() {
				Group root = levels.getRoot();
				assertEquals(LanguagesManager.getInstance().getString("scenario_lab"),
						((Label) root.findActor("labelTitle")).getText().toString());
				assertTrue(root.findActor("imgPromo").isVisible());
				assertEquals(1f, root.findActor("bgLab").getColor().a, 0.01f);
				assertSame(AssetsHandler.findRegion("menu_dot_big"), region(((Image) root.findActor("menu_dot_3")).getDrawable()));
				// Dragging the pane by more than half a page goes to the next one, the last.
				levels.touchDown(900, 150, 0, 0);
				for (int x = 850; x >= 200; x -= 50) {
					levels.touchDragged(x, 150, 0);
				}
				levels.touchUp(200, 150, 0, 0);
				return null;
			}
		});
		waitFor(equal(section(pane), 4), 10);
		// On the last page the right arrow is hidden, which confirms 4 is the end.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !levels.getRoot().findActor("btn_right").isVisible();
			}
		}, 10);

		// Back from a lab page returns the pane to the last made level's page.
		clickOnGl(levels, find(levels.getRoot(), "menu_btn_back"));
		// Back leaves the level select for the main menu stage.
		assertSame(field(sMenu, "mStageMain"), Gdx.input.getInputProcessor());
		assertEquals(2, (int) onGl(section(pane)));

		// Leaves from a level on a later page so the next test starts from gameplay rather than
		// the menu.
		clickBox(20);
		toMenu();
	}

	@Test
	public void j7StoryOpensLevel1AndTheLastLevelEndsInTheStoryEnd() throws Exception {
		// Level 1 shows the story first, so clickBox does not wait for gameplay here.
		clickBox(1);
		final StoryScreen story = GameHarness.waitForScreen(StoryScreen.class, 10);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The story must finish playing before a touch is taken as leaving it.
				return (Boolean) field(story, "mHasEnded");
			}
		}, 15);
		final Stage storyStage = field(story, "mStage");
		// The check image is read before the touch because the touch starts the change of screen;
		// asserting it non-null proves the end-of-story check was shown.
		assertNotNull(onGl(new Callable<Actor>() {
			public Actor call() {
				Actor check = find(storyStage.getRoot(), "story_check");
				storyStage.touchDown(600, 400, 0, 0);
				storyStage.touchUp(600, 400, 0, 0);
				return check;
			}
		}));
		waitFor(playing(1), 10);
		// Level 1 is played to its flag with the arrow keys.
		hold(Keys.LEFT, modalShown("modal_win"), 20);
		assertTrue(prefs().contains(Constants.PREF_LEVEL_MADE + 1));
		// DEL is the back key; from the win modal it returns to the menu.
		key(Keys.DEL);
		GameHarness.waitForScreen(MenuScreen.class, 10);

		// Back on the story goes to the level at once.
		clickBox(1);
		GameHarness.waitForScreen(StoryScreen.class, 10);
		key(Keys.DEL);
		waitFor(playing(1), 10);
		toMenu();

		// Finishing the last level (the full version opens it in the level select) shows the story end.
		Configuration.fullVersion = true;
		prefs().putBoolean(Constants.PREF_LEVEL_MADE + 71, true);
		try {
			clickBox(72);
			hold(Keys.RIGHT, modalShown("modal_win"), 20);
			clickOnGl(hud(), find(hud().getRoot(), "gameplay_modals_btnnext"));
			GameHarness.waitForScreen(StoryEndScreen.class, 10);
		} finally {
			Configuration.fullVersion = false;
			toMenu();
		}
	}

	@Test
	public void j8PlayALevelFromTheLevelSelectToTheNextAndThePlants() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() {
				// Marking 11 as made unlocks box 12 in the level select.
				prefs().putBoolean(Constants.PREF_LEVEL_MADE + 11, true);
				prefs().flush();
				return null;
			}
		});
		clickBox(12);
		Stage levels = field(sMenu, "mStageLevels");
		// Lets the level finish its entry before the keys reach it.
		Thread.sleep(1000);
		// Keys 1 and 3 and the thermometer change the state, and the thermometer shows it.
		key(Keys.NUM_1);
		assertTrue(blob().isGas());
		assertSame(AssetsHandler.findRegion("thermo_iso_gas"), onGl(thermoIso()));
		key(Keys.NUM_3);
		assertTrue(blob().isSolid());
		// Waits before touching the thermometer, since a change of state right after another may
		// not be taken.
		Thread.sleep(1500);
		final Group thermo = (Group) hud().getRoot().findActor("thermoGroup");
		clickOnGl(hud(), thermo.findActor("thermo_blob"));
		assertTrue(blob().isBlob());
		assertSame(AssetsHandler.findRegion("thermo_iso_blob"), onGl(thermoIso()));

		// Pause, resume with back, then reload.
		clickOnGl(hud(), find(hud().getRoot(), "hud_pause"));
		// Pausing is read from the screen's own flag as well as from the modal on the HUD.
		assertTrue((Boolean) field(play(), "mPaused"));
		assertNotNull(hud().getRoot().findActor("modal_pause"));
		key(Keys.DEL);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !(Boolean) field(play(), "mPaused");
			}
		}, 10);
		// Kept so that after reload the test can show a new GamePlayScreen took its place rather
		// than the same one being reset.
		GamePlayScreen before = play();
		clickOnGl(hud(), find(hud().getRoot(), "hud_reload"));
		waitFor(playing(12), 10);
		assertNotSame(before, play());
		Thread.sleep(1000);

		// Take the plant (down while touching it) and carry it to the flag.
		hold(Keys.RIGHT, blobX(23, true), 10);
		hold(Keys.DOWN, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return blob().mInnerBody != null;
			}
		}, 10);
		hold(Keys.RIGHT, modalShown("modal_win"), 20);
		// Carrying the plant to the flag saves it under its own key, apart from the level-made
		// flags.
		assertTrue(prefs().getBoolean("save_plant_t2", false));
		assertTrue(prefs().contains(Constants.PREF_LEVEL_MADE + 12));
		assertEquals(12, prefs().getInteger(Constants.PREF_LAST_LEVEL_MADE, 0));

		// The next button counts one interstitial ad opportunity; the counter is static and
		// shared, so only its change is compared.
		int ads = Tools.interAdsCounter;
		clickOnGl(hud(), find(hud().getRoot(), "gameplay_modals_btnnext"));
		waitFor(playing(13), 10);
		assertEquals(ads + 1, Tools.interAdsCounter);

		// Back pauses; the levels button leaves to the menu, where the plants modal shows the plant.
		key(Keys.DEL);
		// The pause modal is added at once but slides in, so its buttons are clicked only after it
		// has stopped moving.
		assertNotNull(hud().getRoot().findActor("modal_pause"));
		waitFor(modalShown("modal_pause"), 10);
		clickOnGl(hud(), find(hud().getRoot(), "gameplay_modals_btnlevels"));
		GameHarness.waitForScreen(MenuScreen.class, 10);
		clickOnGl(levels, find(levels.getRoot(), "menu_btn_back"));
		Stage main = field(sMenu, "mStageMain");
		clickOnGl(main, find(main.getRoot(), "menu_btnleaf"));
		// Only the plant taken above shows in the plants modal; the one not taken stays absent.
		assertNotNull(find((Group) main.getRoot().findActor("modal_plants"), "big_plant_t2"));
		assertNull(find((Group) main.getRoot().findActor("modal_plants"), "big_plant_t1"));
		key(Keys.DEL);
	}

	@Test
	public void j8SpikesTheBottomACrusherALaserAndARobotLose() throws Exception {
		// Level and key; the crusher's level (15) has no other hazard, so its lose is the crushed one.
		int[][] cases = {{5, Keys.LEFT}, {14, Keys.RIGHT}, {15, Keys.RIGHT}, {41, Keys.RIGHT}, {40, Keys.RIGHT}};
		for (int[] c : cases) {
			open(c[0]);
			hold(c[1], modalShown("modal_lose"), 20);
			// Losing must never mark the level as made.
			assertFalse(prefs().contains(Constants.PREF_LEVEL_MADE + c[0]));
			if (c[0] == 15) {
				// After the crush the blob contact counter must still match the touching contacts,
				// so a lose does not leave it unbalanced.
				assertCrushCountBalanced();
			}
			toMenu();
		}
	}

	@Test
	public void j9HelpLevelsShowSignsAndHandsStepByStep() throws Exception {
		// Level 1 has help for touch players: the saved control is Touch, the test drives with keys.
		ControlManager.getInstance().saveControlType(ControlManager.ControlType.Touch);
		try {
			open(1);
			GamePlayScreen screen = play();
			// After the screen exists its control type is switched to Keys by reflection, so the
			// touch help stays while the keys still move the blob.
			java.lang.reflect.Field type = GamePlayScreen.class.getDeclaredField("mControlType");
			type.setAccessible(true);
			type.set(screen, ControlManager.ControlType.Keys);
			assertHelp(0, "thumbRight", "thumbLeft", "signRight");
			hold(Keys.RIGHT, helpStep(1), 10);
			assertHelp(1, "signLeft");
			hold(Keys.LEFT, helpStep(2), 10);
			toMenu();
		} finally {
			// Removing the saved type restores the default control for the later tests.
			prefs().remove(ControlManager.PREF_CONTROL_TYPE);
			prefs().flush();
		}

		open(2);
		assertHelp(0, "signMark", "signGas", "tapGas");
		// Switching to gas advances the help and removes its gas tap hint.
		key(Keys.NUM_1);
		waitFor(helpStep(1), 10);
		assertHelp(1, "signSolid", "tapSolid");
		assertNull(helpStage().getRoot().findActor("tapGas"));
		// Waits for the gas to rise above y 28 before walking over and turning solid, which is
		// where level 2 expects the solid hint to be used.
		waitFor(blobY(28), 10);
		hold(Keys.RIGHT, blobX(22, true), 10);
		key(Keys.NUM_3);
		waitFor(helpStep(2), 10);
		assertNull(helpStage().getRoot().findActor("tapSolid"));
		toMenu();

		open(3);
		assertHelp(0, "signPress");
		hold(Keys.LEFT, helpStep(1), 15);
		toMenu();

		open(7);
		assertHelp(0, "signSwitch", "thumbRight", "thumbLeft");
		hold(Keys.RIGHT, helpStep(1), 10);
		assertHelp(1, "signDoubleTouch");
		hold(Keys.RIGHT, blobX(35, true), 10);
		// Level 7's help jumps to step 10 once the blob presses down at the switch past x 35.
		hold(Keys.DOWN, helpStep(10), 10);
		toMenu();

		open(10);
		assertHelp(0, "signPlant", "thumbRight", "thumbLeft");
		hold(Keys.RIGHT, helpStep(1), 10);
		hold(Keys.DOWN, helpStep(2), 10);
		toMenu();

		open(13);
		assertHelp(0, "signKey", "thumbRight", "thumbLeft");
		hold(Keys.RIGHT, blobX(29, true), 10);
		hold(Keys.DOWN, helpStep(1), 10);
		assertHelp(1, "signDropKey");
		// Dropping the key by walking back left ends level 13's help at step 2.
		hold(Keys.LEFT, helpStep(2), 15);
		toMenu();
	}

	@Test
	public void rulesContactCountersCountSolidsOnlyAndBalance() throws Exception {
		// Level 13: walls at both ends, a key button (a sensor) and a key (a collectable).
		open(13);
		// Standing on the floor is the first contact counted; nothing is above the blob at the
		// start.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return blob().mBottomContact > 0;
			}
		}, 10);
		assertEquals(0, blob().mTopContact);
		hold(Keys.LEFT, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return blob().mLeftContact > 0;
			}
		}, 10);
		// The left wall is reached while the blob's centre is still under x 6.
		assertTrue(blob().mStateOfMatter.getCenterPoint().x < 6);
		hold(Keys.RIGHT, blobX(27.5f, true), 10);
		// The key is right ahead, but collectables are not counted.
		assertEquals(0, blob().mLeftContact);
		assertEquals(0, blob().mRightContact);
		assertCrushCountBalanced();
		// Turning to gas lifts the blob off the floor, and the bottom counter must fall back to
		// exactly 0.
		key(Keys.NUM_1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return blob().mBottomContact == 0;
			}
		}, 10);
		toMenu();
	}

	@Test
	public void rulesJointsReverseStopMuteAndFlipTheRobot() throws Exception {
		// Level 6: the seesaw (2nd joint) reverses at its limits; level 8: the lift reverses.
		open(6);
		// Index 1 is the level's second joint element in level order; reverses watches for both
		// motor signs.
		assertTrue(reverses(1));
		toMenu();
		open(8);
		assertTrue(reverses(0));
		toMenu();
		// Level 40: the patrolling robot turns round with its joint.
		open(40);
		final RobotActor robot = (RobotActor) tagged("ROBOT").mActor;
		// The robot's spine skeleton flip is read once, and the wait passes when it changes,
		// showing the robot turned round.
		final boolean flip = spineFlip(robot);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return spineFlip(robot) != flip;
			}
		}, 15);
		toMenu();
		// Level 11: a REVERSE turn-off drives the gate down; the switch drives it up.
		open(11);
		final PrismaticJoint gate = (PrismaticJoint) joint(0);
		// The gate's motor starts at +4; leaving through the left and pressing down on the switch
		// sets it to -4.
		assertEquals(4f, gate.getMotorSpeed(), 0);
		hold(Keys.LEFT, blobX(5, false), 10);
		hold(Keys.DOWN, speed(gate, -4f), 5);
		toMenu();
		// Level 46: STOP keeps the gate where the released button left it and resumes from there.
		open(46);
		final PrismaticJoint stop = (PrismaticJoint) joint(0);
		hold(Keys.LEFT, speed(stop, -3f), 10);
		// Walking away from the button stops the motor at 0 while its user data keeps -3, the
		// speed to resume with.
		hold(Keys.RIGHT, speed(stop, 0f), 10);
		assertEquals(-3f, (Float) stop.getUserData(), 0);
		toMenu();
		// Level 15: the push button that starts on holds the crusher's motor; pressing it mutes it.
		open(15);
		final PrismaticJoint crusher = (PrismaticJoint) joint(0);
		// The crusher's motor starts on, held by the push button, and walking onto that button
		// turns it off.
		assertTrue(crusher.isMotorEnabled());
		hold(Keys.RIGHT, new Callable<Boolean>() {
			public Boolean call() {
				return !crusher.isMotorEnabled();
			}
		}, 10);
		toMenu();
	}

	@Test
	public void rulesForceAreasLiftPullAndDrown() throws Exception {
		// Level 37: the cooler's wind lifts the blob.
		open(37);
		// The blob must rise above y 12 within 6 s by the wind alone, with no key held.
		waitFor(blobY(12), 6);
		toMenu();
		// Level 38: the switched-on magnet pulls the heavy box up out of the corridor.
		open(38);
		final Body box = tagged("box_heavy").mBody;
		hold(Keys.DOWN, new Callable<Boolean>() {
			public Boolean call() {
				// Holding down turns the magnet on; the box must rise above y 10 out of the
				// corridor.
				return box.getPosition().y > 10;
			}
		}, 10);
		toMenu();
		// Level 39: toxic water is lethal to the blob.
		open(39);
		hold(Keys.RIGHT, modalShown("modal_lose"), 15);
		toMenu();
	}

	@Test
	public void rulesCloneZoneWaitsCloneTimeOnceEmpty() throws Exception {
		// Level 12: the clone zone's box falls out of it at once; the copy comes 3 s later.
		long start = System.currentTimeMillis();
		open(12);
		final ArrayList<BodyObject> bodies = field(play(), "mLevelBodies");
		final int count = bodies.size();
		Thread.sleep(2500);
		// At 2.5 s no copy yet: the body list still has its size at open.
		assertEquals(count, (int) onGl(size(bodies)));
		waitFor(equal(size(bodies), count + 1), 10);
		// The copy came at least 3000 ms after start, which with the 2.5 s check pins the wait to
		// the clone time.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		toMenu();
	}

	@Test
	public void rulesButtonQueryPushCountsAnySolidSwitchAndKeyOnlyTheBlob() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() {
				// A private world, not the game's, so the query is tested without any level.
				World world = new World(new Vector2(0, -10), true);
				HashMap<String, Body> bodies = new HashMap<String, Body>();
				for (String tag : new String[] {"sensor", "box", "BLOB", "SENSOR_BOTTOM"}) {
					PolygonShape shape = new PolygonShape();
					shape.setAsBox(1, 1);
					FixtureDef fd = new FixtureDef();
					fd.shape = shape;
					// Tags starting with sensor or SENSOR get sensor fixtures; box and BLOB stay
					// solid.
					fd.isSensor = tag.startsWith("sensor") || tag.startsWith("SENSOR");
					Body body = world.createBody(new BodyDef());
					body.setUserData(tag);
					body.createFixture(fd);
					shape.dispose();
					bodies.put(tag, body);
				}
				ElementTypesManager types = ElementTypesManager.getInstance();
				String[] buttons = {"button_push", "button_switch", "button_key_red"};
				// Expected hit for: sensor, box, BLOB, SENSOR_BOTTOM.
				boolean[][] hits = {{false, true, true, false}, {false, false, true, false}, {false, false, true, false}};
				String[] tags = {"sensor", "box", "BLOB", "SENSOR_BOTTOM"};
				for (int b = 0; b < buttons.length; b++) {
					for (int t = 0; t < tags.length; t++) {
						// A new query for each pair, so a hit from one fixture cannot carry over
						// to the next.
						ButtonQueryCallback query = new ButtonQueryCallback(types.getElementType(buttons[b]));
						boolean goOn = query.reportFixture(bodies.get(tags[t]).getFixtureList().get(0));
						assertEquals(buttons[b] + " " + tags[t], hits[b][t], query.mHit);
						// reportFixture returns true to keep searching only when it did not hit,
						// so each case checks both the hit and the return.
						assertEquals(!hits[b][t], goOn);
					}
				}
				world.dispose();
				return null;
			}
		});
	}

	@Test
	public void rulesHelpThumbsGoBackByTheDipTheyRoseAndACheckpointEndsLevel7Help() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() throws Exception {
				// A screen 480 pixels high or less, at 0.5 pixel per dip.
				float density = Tools.usedDensity;
				// The real density is saved and restored in finally, since it is static and shared
				// with the running game.
				Tools.usedDensity = 0.5f;
				World world = new World(new Vector2(), true);
				Stage stage = new Stage();
				// Both bodies sit at the origin; the sensor's tag changes per case so the help
				// reacts to it.
				Body blob = body(world, "BLOB", 0, 0, true);
				Body sensor = body(world, null, 0, 0, true);
				try {
					// Level, sensor, how the thumbs go (0 leaving the switch, 1 checkpoint, 2 collect), last step.
					Object[][] cases = {{7, "HELP_4_SWITCH", 0, 10}, {7, "HELP_4_SWITCH", 1, 10}, {10, "HELP_10_PLANT", 2, 2},
							{13, null, 2, 1}};
					for (Object[] c : cases) {
						// The stage is cleared so each case's help builds its actors afresh and
						// the thumb found is the new one.
						stage.clear();
						HelpManager help = new HelpManager(stage, world);
						help.createHelp(LevelsManager.getLevelByNumber((Integer) c[0]));
						Actor thumb = stage.getRoot().findActor("thumbRight");
						float parked = thumb.getY();
						sensor.setUserData(c[1]);
						help.beginContacts(sensor, blob);
						act(stage);
						// The contact must raise the thumb from where it was parked.
						assertTrue(thumb.getY() > parked);
						if ((Integer) c[2] == 0) {
							help.endContacts(sensor, blob);
						} else if ((Integer) c[2] == 1) {
							help.turnOnCheckpoint();
						} else {
							help.collectBody();
						}
						act(stage);
						// Each way of ending must bring the thumb back to exactly the parked y,
						// within 0.01.
						assertEquals(c[0] + " " + c[2], parked, thumb.getY(), 0.01f);
						// After the blob left the switch, a checkpoint still ends level 7's help.
						help.turnOnCheckpoint();
						// For level 7 the later checkpoint ends the help at step 10; for 10 and 13
						// the step stays where collecting left it.
						assertEquals(c[3], field(help, "mHelpStep"));
					}
				} finally {
					Tools.usedDensity = density;
					stage.dispose();
					world.dispose();
				}
				return null;
			}
		});
	}

	@Test
	public void rulesLaserEndsWhereItHitsNowAndWarnsADangerSensorOnIt() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() throws Exception {
				World world = new World(new Vector2(), true);
				Stage stage = new Stage();
				// The beam rises from (0, -1): a danger sensor across it, then a wall 5 from its start.
				body(world, "SENSOR_DANGER", 0, 2, true);
				// The wall's box spans y 4 to 6, so a beam from y -1 stops at its lower face after
				// 5 units.
				Body wall = body(world, "wall", 0, 5, false);
				final int[] warnings = {0};
				LaserActor laser = new LaserActor(world, Color.RED, new Callback<Void>() {
					public void onCallback(Void pValue) {
						warnings[0]++;
					}
				}, null);
				Group mount = new Group();
				mount.addActor(laser);
				stage.addActor(mount);
				try {
					// Drawing is what casts the ray and sets the beam length, so each check
					// follows a draw.
					stage.draw();
					Sprite beam = field(laser, "mSpriteLaser");
					assertEquals(5, beam.getHeight(), 0.01f);
					assertEquals(1, warnings[0]);
					// The wall leaves the ray: the beam is whole again.
					wall.setTransform(20, 5, 0);
					stage.draw();
					// With nothing on the ray the beam returns to its full length of 100.
					assertEquals(100, beam.getHeight(), 0.01f);
				} finally {
					stage.dispose();
					world.dispose();
				}
				return null;
			}
		});
	}

	// Helpers

	/** A static 2 x 2 box at (pX, pY) tagged pTag. */
	private static Body body(World pWorld, String pTag, float pX, float pY, boolean pSensor) {
		// The box is offset in the shape, so the body stays at the origin and only the fixture
		// sits at (pX, pY); a null tag is allowed.
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(1, 1, new Vector2(pX, pY), 0);
		FixtureDef fd = new FixtureDef();
		fd.shape = shape;
		fd.isSensor = pSensor;
		Body body = pWorld.createBody(new BodyDef());
		body.setUserData(pTag);
		body.createFixture(fd);
		shape.dispose();
		return body;
	}

	/** Runs pStage's actions for 3 s, long enough for the help's moves, fades and removals. */
	private static void act(Stage pStage) {
		// Three steps of one second each, so every timed action in the help completes.
		for (int i = 0; i < 3; i++) {
			pStage.act(1);
		}
	}

	private static Preferences prefs() {
		// The same preferences the game saves to, so what the game writes is read back and what
		// tests write is seen by the game.
		return Gdx.app.getPreferences(Constants.PREFS_NAME);
	}

	private static GamePlayScreen play() {
		// Cast without a check; callers use it only while a level is playing.
		return (GamePlayScreen) game.getScreen();
	}

	private static MainCharacter blob() throws Exception {
		return field(play(), "mMainCharacter");
	}

	private static Stage hud() throws Exception {
		return field(play(), "mStageHUD");
	}

	private static Stage helpStage() throws Exception {
		return field(play(), "mStageHelp");
	}

	private static BodyObject tagged(String pTag) throws Exception {
		// Linear search of the level's bodies by user data tag; returns the first match, or null
		// if none has the tag.
		for (BodyObject bodyObject : GameHarness.<ArrayList<BodyObject>>field(play(), "mLevelBodies")) {
			if (pTag.equals(bodyObject.mBody.getUserData())) {
				return bodyObject;
			}
		}
		return null;
	}

	/** The pIndex-th joint element of the level, in level order. */
	private static Joint joint(int pIndex) throws Exception {
		HashMap<LevelElement, Joint> joints = field(play(), "mLevelJoints");
		Level level = field(play(), "mLevel");
		for (LevelElement element : level.getComponents()) {
			// pIndex is decremented only for elements that have a joint, so pIndex 1 returns the
			// second joint element.
			if (joints.containsKey(element) && pIndex-- == 0) {
				return joints.get(element);
			}
		}
		return null;
	}

	private static boolean spineFlip(RobotActor pRobot) throws Exception {
		return ((com.esotericsoftware.spine.Skeleton) field(pRobot, "mSpineSkeleton")).getFlipX();
	}

	/** Watches the joint's motor speed for up to 15 s, after the start, and tells whether it took both signs. */
	private static boolean reverses(int pIndex) throws Exception {
		final Joint joint = joint(pIndex);
		// Waits 1 s so the first motor setting after the start is not taken as one of the signs.
		Thread.sleep(1000);
		boolean positive = false;
		boolean negative = false;
		// Polls up to 150 times, 100 ms apart, for 15 s at most, stopping once both signs were
		// seen.
		for (int i = 0; i < 150 && !(positive && negative); i++) {
			float speed = onGl(new Callable<Float>() {
				public Float call() {
					// Only revolute and prismatic joints are handled; any other joint fails the
					// cast.
					return joint instanceof RevoluteJoint ? ((RevoluteJoint) joint).getMotorSpeed()
							: ((PrismaticJoint) joint).getMotorSpeed();
				}
			});
			positive |= speed > 0;
			negative |= speed < 0;
			Thread.sleep(100);
		}
		return positive && negative;
	}

	/** The crushed count equals the blob-to-blob contacts touching now. */
	private static void assertCrushCountBalanced() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() throws Exception {
				World world = field(play(), "mWorld");
				int touching = 0;
				for (Contact contact : world.getContactList()) {
					// Counts touching contacts whose both bodies are tagged BLOB; the listener's
					// private counter must equal that count at this moment.
					touching += contact.isTouching() && "BLOB".equals(contact.getFixtureA().getBody().getUserData())
							&& "BLOB".equals(contact.getFixtureB().getBody().getUserData()) ? 1 : 0;
				}
				assertEquals(touching, (int) (Integer) field(field(world, "contactListener"), "blobContactCounter"));
				return null;
			}
		});
	}

	private static Callable<Boolean> speed(final PrismaticJoint pJoint, final float pSpeed) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Exact float equality, so it holds only when the motor speed was set to this very
				// value.
				return pJoint.getMotorSpeed() == pSpeed;
			}
		};
	}

	private static Callable<Integer> size(final ArrayList<?> pList) {
		return new Callable<Integer>() {
			public Integer call() {
				return pList.size();
			}
		};
	}

	private static Callable<Integer> section(final HorizontalSlidingPane pPane) {
		return new Callable<Integer>() {
			public Integer call() {
				return pPane.calculateCurrentSection();
			}
		};
	}

	private static Callable<Boolean> equal(final Callable<Integer> pValue, final int pExpected) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The Integer is unboxed, so the comparison is by value.
				return pValue.call() == pExpected;
			}
		};
	}

	private static Callable<TextureRegion> thermoIso() {
		return new Callable<TextureRegion>() {
			public TextureRegion call() throws Exception {
				return region(((Image) hud().getRoot().findActor("thermo_iso")).getDrawable());
			}
		};
	}

	private static Callable<Boolean> playing(final int pNumber) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// True only when a gameplay screen is showing and its level number matches, so it
				// waits past loading and other screens.
				return game.getScreen() instanceof GamePlayScreen
						&& ((Level) field(game.getScreen(), "mLevel")).getNumber() == pNumber;
			}
		};
	}

	/** The modal is on the HUD and it and its parts have slid into place, so its buttons are on the screen. */
	private static Callable<Boolean> modalShown(final String pName) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Group modal = (Group) hud().getRoot().findActor(pName);
				if (modal == null) {
					return false;
				}
				for (Actor part : modal.getChildren()) {
					// A part still running an action is still sliding, so its button may not be
					// under its final position.
					if (part.getActions().size > 0) {
						return false;
					}
				}
				return modal.getActions().size == 0;
			}
		};
	}

	private static Callable<Boolean> helpStep(final int pStep) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads the help manager's current step from the playing screen by reflection.
				return (Integer) field(field(play(), "mHelpManager"), "mHelpStep") == pStep;
			}
		};
	}

	private static Callable<Boolean> blobX(final float pX, final boolean pPast) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				float x = blob().mStateOfMatter.getCenterPoint().x;
				// pPast true waits for the blob's centre to go right of pX, false for it to go
				// left of pX.
				return pPast ? x > pX : x < pX;
			}
		};
	}

	private static Callable<Boolean> blobY(final float pY) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return blob().mStateOfMatter.getCenterPoint().y > pY;
			}
		};
	}

	private static void assertHelp(int pStep, String... pActors) throws Exception {
		// Waits up to 5 s for the step, then asserts each named actor is on the help stage.
		waitFor(helpStep(pStep), 5);
		for (String name : pActors) {
			assertNotNull(name, helpStage().getRoot().findActor(name));
		}
	}

	private static TextureRegion region(Object pDrawable) {
		// Null for any drawable that is not a texture region one, so such actors never match in
		// find.
		return pDrawable instanceof TextureRegionDrawable ? ((TextureRegionDrawable) pDrawable).getRegion() : null;
	}

	/** The first image or image button under pGroup that shows the region pName. */
	private static Actor find(Group pGroup, String pName) {
		// Regions are compared by identity with the atlas region, searching depth-first through
		// nested groups.
		TextureRegion wanted = AssetsHandler.findRegion(pName);
		for (Actor actor : pGroup.getChildren()) {
			if ((actor instanceof Image && region(((Image) actor).getDrawable()) == wanted)
					|| (actor instanceof ImageButton && region(((ImageButton) actor).getStyle().imageUp) == wanted)) {
				return actor;
			}
			Actor found = actor instanceof Group ? find((Group) actor, pName) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void clickOnGl(final Stage pStage, final Actor pActor) throws Exception {
		// Fails with a clear assertion when the actor was not found, before anything is posted to
		// the render thread.
		assertNotNull(pActor);
		onGl(new Callable<Void>() {
			public Void call() {
				click(pStage, pActor);
				return null;
			}
		});
	}

	private static void key(final int pKey) throws Exception {
		onGl(new Callable<Void>() {
			public Void call() {
				// Press and release in one render task, so the screen sees a tap within a single
				// frame.
				Gdx.input.getInputProcessor().keyDown(pKey);
				Gdx.input.getInputProcessor().keyUp(pKey);
				return null;
			}
		});
	}

	/**
	 * Holds pKey down until pCondition holds, then releases it. The condition is checked on the
	 * render thread every frame, so the key is let go in the frame that meets it however slow the
	 * frames are.
	 */
	private static void hold(final int pKey, final Callable<Boolean> pCondition, long pSeconds) throws Exception {
		// The latch is counted down on the render thread once the key is released.
		final CountDownLatch released = new CountDownLatch(1);
		final AtomicBoolean timedOut = new AtomicBoolean();
		final Throwable[] failure = new Throwable[1];
		// The runnable posts itself again each frame until the condition holds, so it checks on
		// the thread that changes the state.
		Gdx.app.postRunnable(new Runnable() {
			private boolean mDown;

			public void run() {
				if (!mDown) {
					Gdx.input.getInputProcessor().keyDown(pKey);
					mDown = true;
				}
				// A timeout set by the test thread forces the release, so a failed test never
				// leaves the key held.
				boolean met = timedOut.get();
				try {
					met |= pCondition.call();
				} catch (Throwable t) {
					// An exception from the condition is kept for the test thread and also
					// releases the key.
					failure[0] = t;
					met = true;
				}
				if (met) {
					Gdx.input.getInputProcessor().keyUp(pKey);
					released.countDown();
				} else {
					Gdx.app.postRunnable(this);
				}
			}
		});
		if (!released.await(pSeconds, TimeUnit.SECONDS)) {
			timedOut.set(true);
			// Waits for the forced release before failing, so the next test does not start with
			// the key still down.
			released.await(60, TimeUnit.SECONDS);
			throw new AssertionError("condition not met in " + pSeconds + " s");
		}
		if (failure[0] != null) {
			throw new AssertionError("condition failed on the render thread", failure[0]);
		}
	}

	/** Opens level pNumber over the menu as its box does. */
	private static void open(final int pNumber) throws Exception {
		onGl(new Callable<Void>() {
			public Void call() {
				// Pushes the level straight onto the menu, skipping the level select and level 1's
				// story.
				ScreenManager.getInstance().pushScreen(new GamePlayScreen(LevelsManager.getLevelByNumber(pNumber)));
				return null;
			}
		});
		waitFor(playing(pNumber), 10);
	}

	/** Pops screens down to the menu, then shows it again as a return to it does. */
	private static void toMenu() throws Exception {
		onGl(new Callable<Void>() {
			public Void call() {
				// Pops every screen above the menu, whatever depth the test reached.
				while (game.getScreen() != sMenu) {
					ScreenManager.getInstance().popScreen();
				}
				// Pushing and popping an empty screen makes the menu show again as on a real
				// return, not merely stay current.
				ScreenManager.getInstance().pushScreen(new ScreenAdapter());
				ScreenManager.getInstance().popScreen();
				return null;
			}
		});
	}

	/** Opens level pNumber's box from the level select, on the box's page. */
	private static void clickBox(final int pNumber) throws Exception {
		toLevels();
		final Stage levels = field(sMenu, "mStageLevels");
		onGl(new Callable<Void>() {
			public Void call() {
				((HorizontalSlidingPane) levels.getRoot().findActor("slidingMenu")).setDirectSection((pNumber - 1) / 18);
				return null;
			}
		});
		clickOnGl(levels, levels.getRoot().findActor(String.valueOf(pNumber)));
		// Level 1 opens the story, not a level, so its caller waits for that itself.
		if (pNumber > 1) {
			waitFor(playing(pNumber), 10);
		}
	}

	/** Back on the menu, the play button opens the level select. */
	private static void toLevels() throws Exception {
		toMenu();
		Stage main = field(sMenu, "mStageMain");
		// Starts from the main menu stage, found by the play button's image.
		clickOnGl(main, find(main.getRoot(), "menu_btn_play"));
	}
}
