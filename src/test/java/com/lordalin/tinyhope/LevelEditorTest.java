/*
 * Exercises the desktop level editor end to end. Before each test a fresh editor is opened from
 * the menu's config button, and afterwards Back returns to the menu. All input goes through
 * whatever processor the current screen has installed in Gdx.input, with touches in screen pixels
 * computed from actor coordinates. The LWJGL cursor is moved as well, because the editor's drags
 * read the mouse position from Gdx.input. Helpers find HUD widgets by label text, button text or
 * drawn region. Elements are placed by clicking the panel and typed into key by key, so field
 * filters apply. The save dialog is answered through Swing.
 */
package com.lordalin.tinyhope;

import static com.lordalin.tinyhope.GameHarness.field;
import static com.lordalin.tinyhope.GameHarness.game;
import static com.lordalin.tinyhope.GameHarness.onGl;
import static com.lordalin.tinyhope.GameHarness.waitFor;
import static com.lordalin.tinyhope.GameHarness.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.lordalin.tinyhope.model.ElementType;
import com.lordalin.tinyhope.model.LGElement;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.model.LevelBodyElement;
import com.lordalin.tinyhope.model.LevelJointElement;
import com.lordalin.tinyhope.model.LevelTriggerElement;
import com.lordalin.tinyhope.screens.MenuScreen;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ElementTypesManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwjgl.input.Mouse;

/**
 * J11: the level editor as the desktop start opens it (the menu's config button), driven through
 * the input processor it sets, as the mouse and keyboard would.
 */
public class LevelEditorTest {
	private LevelGenerator mEd;
	private Stage mHud;
	private Stage mLevel;

	@Before
	public void openEditor() throws Exception {
		final Stage menu = field(waitForScreen(MenuScreen.class, 120), "mStageMain");
		// Tapping through the menu's own input processor opens the editor the way a user would.
		gl(() -> tap(find(menu.getRoot(), drawn("btncloud_config"))));
		mEd = waitForScreen(LevelGenerator.class, 10);
		mHud = field(mEd, "mStageHUD");
		mLevel = field(mEd, "mStageLevel");
		// An empty render-thread call. It returns only after the render thread has worked through
		// its queue up to this point.
		gl(() -> {});
	}

	@After
	public void backToMenu() throws Exception {
		// Only when a test ends inside the editor. A test that already went back to the menu needs
		// nothing.
		if (game.getScreen() instanceof LevelGenerator) {
			gl(() -> tap(button("Back")));
			waitForScreen(MenuScreen.class, 10);
		}
	}

	@Test
	public void panelPlacesDragsAndRotatesElements() throws Exception {
		// The panel is the first ScrollPane in the HUD. Its images must line up with the element
		// types one for one, in the same order, which place relies on.
		ScrollPane panel = find(mHud.getRoot(), a -> a instanceof ScrollPane);
		Array<Actor> images = ((Table) panel.getWidget()).getChildren();
		Array<ElementType> types = ElementTypesManager.getInstance().mElementTypes;
		assertEquals(types.size, images.size);
		for (int i = 0; i < types.size; i++) {
			assertTrue(types.get(i).mKey, drawn(types.get(i).mKeyTexReg).test(images.get(i)));
		}

		// Ids start at 1 and grow by one per placement, and a new element appears at the camera
		// centre.
		LGElement blob = place("blob");
		LGElement box = place("box_wood");
		assertEquals(1, blob.mLevelElement.id);
		assertEquals(2, box.mLevelElement.id);
		Vector3 cam = ((OrthographicCamera) field(mEd, "mCamera")).position;
		Vector2 centre = new Vector2(cam.x, cam.y);
		assertEquals(centre, new Vector2(box.getX(), box.getY()));

		// Dragged by a point inside it, the box follows the mouse: 200 left, 100 down.
		gl(() -> drag(at(box.getMainActor(), 10, 10), at(box.getMainActor(), -190, -90)));
		assertEquals(new Vector2(centre.x - 200, centre.y - 100), new Vector2(box.getX(), box.getY()));
		assertTrue(box.getRotatorActor().isVisible());

		// The handle points up from the centre; dragged to the right, it turns the box a quarter clockwise.
		gl(() -> drag(at(box.getRotatorActor(), 10, 100), at(box.getMainActor(), 150, 50)));
		assertEquals(270, (box.getRotation() + 360) % 360, 1);
		// Turned, it is still dragged by the point under the mouse.
		final Vector2 grab = onGl(() -> at(box.getMainActor(), 10, 10));
		gl(() -> drag(grab, new Vector2(grab.x + 50, grab.y)));
		assertTrue(new Vector2(grab.x + 50, grab.y).epsilonEquals(onGl(() -> at(box.getMainActor(), 10, 10)), 1));

		gl(() -> tap(button("Back")));
		waitForScreen(MenuScreen.class, 10);
		// Going back hands input to the menu's render stage again.
		assertSame(field(game.getScreen(), "mStageRender"), Gdx.input.getInputProcessor());
	}

	@Test
	public void bodyFieldsAndButtonsChangeTheElement() throws Exception {
		LGElement box = place("box_wood");
		// Nothing selected yet: the bottom bar's buttons and z-index act on nothing.
		gl(() -> {
			tap(button("Delete"));
			tap(button("Reset"));
			tap(button("Clone"));
		});
		type((TextField) mHud.getRoot().findActor("zIndexField"), "1");
		// With nothing selected, Clone added nothing, Delete removed nothing, and the z-index
		// change moved nothing, so the box is still the stage's only actor.
		assertEquals(1, (int) onGl(() -> mLevel.getActors().size));
		// Placing and dragging a second element selects it. The box is then selected again by
		// tapping it.
		placeAt("rubber_ball", -300, 0);
		final LevelBodyElement body = (LevelBodyElement) box.mLevelElement;
		gl(() -> tap(box.getMainActor()));
		type(after("Density"), "2.5");
		type(after("Angle"), "30");
		choose(after("Body Type"), 2);
		// The actor after the "Fix. Rot." label is its toggle, and tapping it turns fixed rotation
		// on.
		gl(() -> tap(after("Fix. Rot.")));
		assertEquals(2.5f, body.density, 0);
		assertEquals(30, box.getRotation(), 0);
		assertEquals(BodyDef.BodyType.DynamicBody, body.bodyType);
		assertTrue(body.fixedRotation);
		// Desired width 8 world units is 200 pixels: twice the 100-pixel box.
		type(after("Desired W"), "8");
		// The scale is compared with a 1e-4 tolerance.
		assertEquals(2, box.getMainActor().getScaleX(), 1e-4);

		gl(() -> tap(button("Reset")));
		// Reset returns the rotation to 0 but leaves the scale at 2, as the clone's scale shows
		// next.
		assertEquals(0, box.getRotation(), 0);
		gl(() -> tap(button("Clone")));
		// The clone is the last actor added. It takes id 3, because the rubber ball took 2, and it
		// starts on the box's position.
		final LGElement clone = onGl(() -> (LGElement) mLevel.getActors().peek());
		assertEquals(3, clone.mLevelElement.id);
		assertEquals(2.5f, ((LevelBodyElement) clone.mLevelElement).density, 0);
		assertEquals(2, clone.getMainActor().getScaleX(), 1e-4);
		assertEquals(new Vector2(box.getX(), box.getY()), new Vector2(clone.getX(), clone.getY()));
		// The copy is its own: editing it leaves the original alone.
		gl(() -> drag(at(clone.getMainActor(), 10, 10), at(clone.getMainActor(), 10, -240)));
		type(after("Density"), "7");
		assertEquals(7, ((LevelBodyElement) clone.mLevelElement).density, 0);
		assertEquals(2.5f, body.density, 0);

		// Deleting removes the actor from its stage and its id from the editor's lookup.
		gl(() -> tap(box.getMainActor()));
		gl(() -> tap(button("Delete")));
		assertNull(box.getParent());
		assertNull(mEd.getLGElementById(1));
	}

	@Test
	public void numberFieldsFilterTheirKeys() throws Exception {
		place("box_heavy");
		place("rubber_ball");
		LGElement box = place("box_wood");
		gl(() -> tap(box.getMainActor()));
		// Float fields: digits, one minus, one dot.
		TextField angle = after("Angle");
		// The filter drops the second dot, the x and the trailing minus, so "-4.5.x-" ends as
		// "-4.5".
		type(angle, "-4.5.x-");
		assertEquals("-4.5", angle.getText());
		assertEquals(-4.5f, box.getRotation(), 0);
		// "-" and "-." are no number yet: they keep the value until the text parses.
		type(angle, "-.5");
		// While "-" and then "-." are typed, the rotation stays at -4.5. It becomes -0.5 only once
		// ".5" completes a number.
		assertEquals(-.5f, box.getRotation(), 0);

		// z-index: digits only; the element moves in the stage order.
		TextField zIndex = (TextField) mHud.getRoot().findActor("zIndexField");
		// Only digits pass, so "-a1" leaves "1". The box was placed after two other elements, and
		// an empty field puts it back at 0.
		type(zIndex, "-a1");
		assertEquals("1", zIndex.getText());
		assertEquals(1, box.getZIndex());
		type(zIndex, "");
		assertEquals(0, box.getZIndex());
	}

	@Test
	public void jointPropertiesAndBodies() throws Exception {
		LGElement a = placeAt("box_wood", -300, 0);
		LGElement b = placeAt("box_heavy", -150, -150);
		LGElement joint = placeAt("joint_angular", 0, 0);
		final LevelJointElement lje = (LevelJointElement) joint.mLevelElement;
		choose(after("Type"), 1);
		choose(after("OnOff"), 2);
		choose(after("OnLimit"), 1);
		gl(() -> {
			tap(after("Limit"));
			tap(after("Motor"));
		});
		// The field after the Motor label's toggle holds the motor speed.
		type(after(after("Motor")), "3");
		// The x is filtered out, leaving "50".
		type(after("Force"), "5x0");
		assertEquals(LevelJointElement.JointType.LINEAR, lje.jointType);
		assertEquals(LevelJointElement.ActionOff.REVERSE, lje.actionOff);
		assertEquals(LevelJointElement.ActionLimit.REVERSE, lje.actionLimit);
		assertTrue(lje.limit && lje.motor);
		assertEquals(3, lje.motorSpeed, 0);
		assertEquals(50, lje.motorForce, 0);

		// One limit field: its sign picks the limit it sets, the other one goes to 0.
		TextField limit = after(after("Limit"));
		type(limit, "45");
		assertEquals(45, lje.limitUpper, 0);
		assertEquals(0, lje.limitLower, 0);
		type(limit, "-30");
		assertEquals(0, lje.limitUpper, 0);
		assertEquals(-30, lje.limitLower, 0);
		type(limit, "");
		assertEquals(0, lje.limitLower, 0);

		// Bodies: the BodyA and BodyB buttons dragged onto elements give their ids; 0 is none.
		gl(() -> {
			drag(mid(mHud.getRoot().findActor("BodyA")), mid(a.getMainActor()));
			drag(mid(mHud.getRoot().findActor("BodyB")), mid(b.getMainActor()));
		});
		assertEquals(1, lje.compAId);
		assertEquals(2, lje.compBId);
		assertEquals("RED", text("BodyA"));
		gl(() -> tap(mHud.getRoot().findActor("BodyAClear")));
		assertEquals(0, lje.compAId);
		assertEquals("...", text("BodyA"));
		assertEquals(Color.WHITE, a.getMainActor().getColor());
		gl(() -> {
			tap(b.getMainActor());
			tap(joint.getMainActor());
		});
		// Selecting b and then the joint again rebuilds the rows from the joint's ids. BodyB is
		// shown in blue, and the cleared BodyA stays "...".
		assertEquals(Color.BLUE, b.getMainActor().getColor());
		assertEquals("...", text("BodyA"));
		assertEquals("BLUE", text("BodyB"));
		// A deleted body is still cleared from the joint.
		gl(() -> {
			tap(b.getMainActor());
			tap(button("Delete"));
			tap(joint.getMainActor());
			tap(mHud.getRoot().findActor("BodyBClear"));
		});
		assertEquals(0, lje.compBId);
	}

	@Test
	public void triggerTargetsAndState() throws Exception {
		LGElement gate = placeAt("lab_gate_light", -300, 0);
		LGElement button = placeAt("button_switch", 0, 0);
		final LevelTriggerElement lte = (LevelTriggerElement) button.mLevelElement;
		// Item 1 of Init State sets the trigger to start switched on.
		choose(after("Init State"), 1);
		assertTrue(lte.initStateOn);
		// The empty row's X has nothing to drop; its "..." dragged onto an element adds a target.
		gl(() -> tap(after(button("..."))));
		gl(() -> drag(mid(button("...")), mid(gate.getMainActor())));
		// Target ids are stored as Long values, so the expected list is built from 1L.
		assertEquals(Arrays.asList(1L), lte.mElementsIds);
		assertEquals(Color.RED, gate.getMainActor().getColor());
		// The target's X drops it again.
		gl(() -> tap(after(button("RED"))));
		assertTrue(lte.mElementsIds.isEmpty());
		assertEquals(Color.WHITE, gate.getMainActor().getColor());

		// A deleted target stays listed until its X drops it.
		gl(() -> {
			drag(mid(button("...")), mid(gate.getMainActor()));
			tap(gate.getMainActor());
			tap(button("Delete"));
			tap(button.getMainActor());
			tapEmptySpace();
			tap(button.getMainActor());
		});
		assertEquals(Arrays.asList(1L), lte.mElementsIds);
		gl(() -> tap(after(button("RED"))));
		assertTrue(lte.mElementsIds.isEmpty());
	}

	@Test
	public void saveAndLoad() throws Exception {
		// nanoTime makes the file name unique for each run. The levels folder is removed
		// afterwards only if this test created it.
		final String name = "editor_test_" + System.nanoTime() + ".lev";
		final FileHandle file = Gdx.files.external("levels/" + name);
		boolean newDir = !Gdx.files.external("levels").exists();
		try {
			final LGElement blob = placeAt("blob", -300, 0);
			place("joint_angular");
			type((TextField) mHud.getRoot().findActor("levelBckgField"), "forest-1");
			type((TextField) mHud.getRoot().findActor("levelWidthField"), "2400");
			gl(() -> {
				// A click on empty space closes the properties window that covers Save.
				tapEmptySpace();
				tap(button("Save"));
			});
			// On the desktop, Save opens a Swing text-input dialog. It is answered from the test
			// thread, and then the test waits for the file to appear.
			answerTextInput(name);
			waitFor(() -> file.exists(), 10);
			// The file is parsed back with libGDX Json. Components come out in placement order, so
			// the blob is first and the joint second.
			Level saved = new Json().fromJson(Level.class, file.readString());
			assertEquals("forest-1", saved.getBckgName());
			assertEquals(2400, saved.getWidth(), 0);
			assertEquals(2, saved.getComponents().size());
			assertEquals(blob.getX(), saved.getComponents().get(0).x, 0);
			assertTrue(saved.getComponents().get(1) instanceof LevelJointElement);

			gl(() -> tap(button("Clear")));
			// The width is set to 1 before loading, so the load must restore 2400, which shows as
			// the float text "2400.0".
			type((TextField) mHud.getRoot().findActor("levelWidthField"), "1");
			gl(() -> tap(button("Load")));
			gl(() -> {
				List list = find(mHud.getRoot(), a -> a instanceof List);
				int row = Arrays.asList(list.getItems()).indexOf("levels/" + name);
				// Rows count from the top, while list y counts from the bottom. Row r's middle is
				// therefore at height - (r + 0.5) * itemHeight. For example, row 0 in a 100 px
				// list with 20 px rows is at y = 90.
				tap(list, list.getWidth() / 2, list.getHeight() - (row + .5f) * list.getItemHeight());
				tap(button("Accept"));
			});
			assertEquals(2, mLevel.getActors().size);
			assertEquals(blob.getX(), mEd.getLGElementById(1).getX(), 0);
			assertTrue(mEd.getLGElementById(2).mLevelElement instanceof LevelJointElement);
			assertEquals("2400.0", ((TextField) mHud.getRoot().findActor("levelWidthField")).getText());
			// New elements go on from the highest loaded id.
			assertEquals(3, place("box_wood").mLevelElement.id);
		} finally {
			// Runs even when an assertion fails, so no test file is left behind.
			file.delete();
			if (newDir) {
				Gdx.files.external("levels").delete();
			}
		}
	}

	@Test
	public void playPushesTheLevelAndBackReturns() throws Exception {
		placeAt("forest_floor", -600, 400);
		placeAt("checkpoint", -400, 200);
		LGElement button = placeAt("button_push", -200, 250);
		place("blob");
		gl(() -> tap(button("Play")));
		// Play pushes a GamePlayScreen built from the editor's four elements. At least one physics
		// body exists per element.
		GamePlayScreen play = waitForScreen(GamePlayScreen.class, 10);
		Level level = field(play, "mLevel");
		assertEquals(4, level.getComponents().size());
		assertEquals(0, level.getComponents().get(0).y, 0);
		assertTrue(((World) field(play, "mWorld")).getBodyCount() >= 4);

		// Back (Delete) pauses; the pause modal slides in and its levels button goes back.
		final Group hud = ((Stage) field(play, "mStageHUD")).getRoot();
		gl(() -> Gdx.input.getInputProcessor().keyDown(Input.Keys.DEL));
		// Waits until the title bar exists and has no running actions, so the tap lands where the
		// bar comes to rest.
		waitFor(() -> hud.findActor("titlebar") != null && hud.findActor("titlebar").getActions().size == 0, 5);
		gl(() -> tap(find(hud, drawn("gameplay_modals_btnlevels"))));
		// The same editor instance comes back with its elements, and its HUD is again the first
		// processor in the multiplexer.
		assertSame(mEd, waitForScreen(LevelGenerator.class, 10));
		assertEquals(4, mLevel.getActors().size);
		assertSame(mHud, ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0));
		// The played button's joint stays in the game: the element still copies as JSON.
		gl(() -> {
			tap(button.getMainActor());
			tap(button("Clone"));
		});
		// The clone gets id 5 after the four placed elements, which shows the played button can
		// still be copied.
		assertNotNull(mEd.getLGElementById(5));
	}

	// Helpers: they run on the render thread and go through the input processor the screen set.

	private interface Gl {
		/**
		 * Like Runnable, but may throw checked exceptions, so test lambdas need no try blocks.
		 */
		void run() throws Exception;
	}

	private static void gl(final Gl pRun) throws Exception {
		onGl(new Callable<Void>() {
			public Void call() throws Exception {
				pRun.run();
				return null;
			}
		});
	}

	/**
	 * Converts actor-local coordinates to screen pixels (y down) through the actor's stage. The
	 * actor must be on a stage.
	 */
	private static Vector2 at(Actor pActor, float pX, float pY) {
		return pActor.getStage().stageToScreenCoordinates(pActor.localToStageCoordinates(new Vector2(pX, pY)));
	}

	private static Vector2 mid(Actor pActor) {
		return at(pActor, pActor.getWidth() / 2, pActor.getHeight() / 2);
	}

	/** Puts the mouse at p (the editor's drags read it from Gdx.input), then touches down, drags or lifts. */
	private static void touch(Vector2 p, int pPhase) {
		int x = (int) p.x, y = (int) p.y;
		// LWJGL counts cursor y from the bottom of the window, so y is flipped against the window
		// height.
		Mouse.setCursorPosition(x, Gdx.graphics.getHeight() - 1 - y);
		// Phase 0 is down, 1 is drag and anything else is up. Events go to the current input
		// processor, so a multiplexer's routing is part of what is tested.
		if (pPhase == 0) {
			Gdx.input.getInputProcessor().touchDown(x, y, 0, 0);
		} else if (pPhase == 1) {
			Gdx.input.getInputProcessor().touchDragged(x, y, 0);
		} else {
			Gdx.input.getInputProcessor().touchUp(x, y, 0, 0);
		}
	}

	/**
	 * Down and up at one point with no drag between, so the editor sees a click and not a move.
	 */
	private static void tap(Actor pActor, float pX, float pY) {
		Vector2 p = at(pActor, pX, pY);
		touch(p, 0);
		touch(p, 2);
	}

	private static void tap(Actor pActor) {
		tap(pActor, pActor.getWidth() / 2, pActor.getHeight() / 2);
	}

	/** Clicks the level where the tests place nothing: it unselects. */
	private static void tapEmptySpace() {
		touch(new Vector2(100, 500), 0);
		touch(new Vector2(100, 500), 2);
	}

	private static void drag(Vector2 pFrom, Vector2 pTo) {
		// Only one drag event is sent, at the target, with no points in between.
		touch(pFrom, 0);
		touch(pTo, 1);
		touch(pTo, 2);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Actor> T find(Group pRoot, Predicate<Actor> pTest) {
		for (Actor actor : pRoot.getChildren()) {
			Actor found = pTest.test(actor) ? actor : actor instanceof Group ? find((Group) actor, pTest) : null;
			if (found != null) {
				return (T) found;
			}
		}
		return null;
	}

	private static Predicate<Actor> drawn(final String pRegion) {
		// Matches an Image or ImageButton whose region is the exact atlas region, by identity.
		return a -> region(a instanceof Image ? ((Image) a).getDrawable()
				: a instanceof ImageButton ? ((ImageButton) a).getStyle().imageUp : null) == AssetsHandler.findRegion(pRegion);
	}

	private static Object region(Drawable pDrawable) {
		return pDrawable instanceof TextureRegionDrawable ? ((TextureRegionDrawable) pDrawable).getRegion() : null;
	}

	private TextButton button(final String pText) {
		// The first TextButton in the HUD whose text equals pText exactly; null if none.
		return find(mHud.getRoot(), a -> a instanceof TextButton && ((TextButton) a).getText().toString().equals(pText));
	}

	private String text(String pName) {
		return ((TextButton) mHud.getRoot().findActor(pName)).getText().toString();
	}

	/** The actor added after pActor to its parent: the field after its label, the X after its button. */
	@SuppressWarnings("unchecked")
	private static <T extends Actor> T after(Actor pActor) {
		Array<Actor> siblings = pActor.getParent().getChildren();
		// The search uses identity. The next sibling is returned, and the call throws if pActor is
		// its parent's last child.
		return (T) siblings.get(siblings.indexOf(pActor, true) + 1);
	}

	private <T extends Actor> T after(final String pLabel) {
		return after((Actor) find(mHud.getRoot(), a -> a instanceof Label && ((Label) a).getText().toString().equals(pLabel)));
	}

	/** Places an element from the panel: scrolls the panel to its image, then clicks it. */
	private LGElement place(String pKey) throws Exception {
		final ScrollPane panel = find(mHud.getRoot(), a -> a instanceof ScrollPane);
		ElementTypesManager types = ElementTypesManager.getInstance();
		// The image's index is the type's index, because the panel's order matches the type list.
		final Actor image = ((Table) panel.getWidget()).getChildren().get(types.mElementTypes.indexOf(types.getElementType(pKey), true));
		gl(() -> {
			panel.scrollTo(0, image.getY(), 1, image.getHeight());
			// updateVisualScroll applies the scroll at once instead of easing toward it, so the
			// image is already in view when it is tapped.
			panel.updateVisualScroll();
		});
		return onGl(() -> {
			tap(image);
			// The new element is the last actor on the level stage.
			return (LGElement) mLevel.getActors().peek();
		});
	}

	/** Places an element, then drags it by (pDx, pDy) screen pixels, which selects it. */
	private LGElement placeAt(String pKey, final float pDx, final float pDy) throws Exception {
		final LGElement element = place(pKey);
		gl(() -> {
			Vector2 p = at(element.getMainActor(), 10, 10);
			drag(p, new Vector2(p.x + pDx, p.y + pDy));
		});
		return element;
	}

	/** Clicks the field, empties it (End, then backspaces) and types pText key by key. */
	private static void type(final TextField pField, final String pText) throws Exception {
		gl(() -> {
			tap(pField);
			// END puts the cursor after the text, and one backspace per character empties the
			// field. Each key goes through keyTyped, so the field's filter sees it.
			Gdx.input.getInputProcessor().keyDown(Input.Keys.END);
			for (int i = pField.getText().length(); i > 0; i--) {
				Gdx.input.getInputProcessor().keyTyped('\b');
			}
			for (char c : pText.toCharArray()) {
				Gdx.input.getInputProcessor().keyTyped(c);
			}
		});
	}

	/** Opens the select box, clicks its pIndex-th item once the list is laid out, waits for the list to go. */
	private void choose(final SelectBox pBox, final int pIndex) throws Exception {
		gl(() -> tap(pBox));
		// The opened list's scroll pane is the last actor added to the HUD stage.
		final ScrollPane pane = onGl(() -> (ScrollPane) mHud.getActors().peek());
		gl(() -> {
			List list = (List) pane.getWidget();
			tap(list, list.getWidth() / 2, list.getHeight() - (pIndex + .5f) * list.getItemHeight());
		});
		// Waits until the list's pane has left the stage, so the next step does not meet it.
		waitFor(() -> pane.getStage() == null, 5);
	}

	/** Answers the desktop's text input dialog as a user does: types pText and presses OK. */
	private static void answerTextInput(final String pText) throws Exception {
		final Window[] dialog = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Polls every AWT window for a showing one that contains a JButton. The last such
				// window found wins.
				dialog[0] = w.isShowing() && find(w, JButton.class) != null ? w : dialog[0];
			}
			return dialog[0] != null;
		}, 20);
		// The dialog is filled and its first JButton pressed on the Swing event thread.
		// invokeAndWait blocks until both steps are done.
		SwingUtilities.invokeAndWait(() -> {
			find(dialog[0], JTextField.class).setText(pText);
			find(dialog[0], JButton.class).doClick();
		});
	}

	private static <T extends Component> T find(Container pRoot, Class<T> pType) {
		for (Component c : pRoot.getComponents()) {
			// Depth first through nested containers; the first component of the type is returned,
			// or null.
			T found = pType.isInstance(c) ? pType.cast(c) : c instanceof Container ? find((Container) c, pType) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
