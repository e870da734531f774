/*
 * Integration tests run against the live desktop game, which the class starts once and waits on
 * until the menu screen shows. Tests that touch GL or game state run their bodies through
 * GameHarness.onGl. Several replace global state (Gdx.app, Gdx.input, the ControlManager
 * singleton) with proxies that change one answer and forward the rest. Each restores that state in
 * finally blocks, so later tests see the real desktop again.
 */
package com.lordalin.tinyhope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.lordalin.tinyhope.model.Blob;
import com.lordalin.tinyhope.model.RepActor;
import com.lordalin.tinyhope.screens.MenuScreen;
import com.lordalin.tinyhope.enums.ActionResponse;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ControlManager;
import com.lordalin.tinyhope.util.ControlManager.ControlType;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.Tools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on: the screen stack, the interstitial rhythm, the blob's rim angles, the
 * notification hash, flipped body-editor shapes, the touch and tilt controls, a tiled area's last
 * row and a blob's release without GL20, checked in the running desktop game.
 */
public class CoreRulesTest {

	@BeforeClass
	public static void launch() throws Exception {
		// Waits, with a limit of 120, until the menu is the current screen; every test assumes the
		// game is up.
		GameHarness.waitForScreen(MenuScreen.class, 120);
	}

	/**
	 * Counts show and dispose calls, so the test can tell which screens the manager disposed.
	 */
	static class CountingScreen extends ScreenAdapter {
		int mShown, mDisposed;

		@Override
		public void show() {
			mShown++;
		}

		@Override
		public void dispose() {
			mDisposed++;
		}
	}

	@Test
	public void screenStackReturnsToTheScreenBelowAndDisposesWhatLeaves() throws Exception {
		GameHarness.onGl(new Callable<Void>() {
			public Void call() {
				Screen menu = GameHarness.game.getScreen();
				CountingScreen pushed = new CountingScreen();
				CountingScreen changed = new CountingScreen();
				// A push keeps the menu below it.
				ScreenManager.getInstance().pushScreen(pushed);
				assertSame(pushed, GameHarness.game.getScreen());
				// A change replaces the top screen and disposes it: pushed is disposed once.
				ScreenManager.getInstance().changeScreen(changed);
				assertEquals(1, pushed.mDisposed);
				assertSame(changed, GameHarness.game.getScreen());
				// Popping disposes the top and brings back the menu kept below.
				ScreenManager.getInstance().popScreen();
				assertEquals(1, changed.mDisposed);
				assertSame(menu, GameHarness.game.getScreen());
				return null;
			}
		});
	}

	@Test
	public void freeVersionAsksForAnInterstitialEveryThirdTime() throws Exception {
		// From 1, the first two calls give false, the third true, and the fourth false.
		Tools.interAdsCounter = 1;
		assertFalse(Tools.showInterAds());
		assertFalse(Tools.showInterAds());
		assertTrue(Tools.showInterAds());
		assertFalse(Tools.showInterAds());
	}

	@Test
	public void anglesGrowClockwiseFromStraightUp() {
		Vector2 center = new Vector2(1, 1);
		// Center (1,1): straight up is 0, right is PI/2, down is PI and left is 3PI/2, so the
		// angle grows clockwise.
		assertEquals(0, Tools.getAngle(new Vector2(1, 2), center), 1e-4f);
		assertEquals(MathUtils.PI / 2, Tools.getAngle(new Vector2(2, 1), center), 1e-4f);
		assertEquals(MathUtils.PI, Tools.getAngle(new Vector2(1, 0), center), 1e-4f);
		assertEquals(3 * MathUtils.PI / 2, Tools.getAngle(new Vector2(0, 1), center), 1e-4f);
	}

	@Test
	public void md5GivesLowercaseHexAndNullOnlyOnFailure() {
		// The well-known MD5 of "abc", as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.MD5("abc"));
		assertNull(Tools.MD5(null));
	}

	@Test
	public void aFlippedShapeIsMirroredInPlaceAsItsRegionIsDrawn() throws Exception {
		GameHarness.onGl(new Callable<Void>() {
			public Void call() {
				World world = new World(new Vector2(0, 0), true);
				Body body = world.createBody(new BodyDef());
				// forest_ramp rises from (0,0) to (1,0.5); mirrored in x it rises to the left.
				AssetsHandler.bodyEditorLoader.attachFixture(body, "forest_ramp", new FixtureDef(), -4, 4);
				PolygonShape ramp = (PolygonShape) body.getFixtureList().get(0).getShape();
				Vector2 v = new Vector2();
				// Stays -1, and fails the assert below, if no vertex rises above y 1.
				float highX = -1;
				for (int i = 0; i < ramp.getVertexCount(); i++) {
					ramp.getVertex(i, v);
					// With scale 4 the shape must stay in 0 to 4 after mirroring, not move to -4
					// to 0.
					assertTrue(v.x >= -1e-4f && v.x <= 4 + 1e-4f);
					if (v.y > 1) {
						highX = v.x;
					}
				}
				// The peak, at y 2 after scaling, sits at x 0, the left edge.
				assertEquals(0, highX, 1e-4f);
				world.dispose();
				return null;
			}
		});
	}

	@Test
	public void aTiledAreasTrimmedTopRowShowsTheBottomOfTheTile() throws Exception {
		GameHarness.onGl(new Callable<Void>() {
			public Void call() throws Exception {
				TextureRegion tile = AssetsHandler.findRegion("laser");
				// Tile size in world units, so the area is one tile wide and 1.25 tiles high.
				float width = tile.getRegionWidth() * Tools.GAMEWORLD_SCALE;
				float height = tile.getRegionHeight() * Tools.GAMEWORLD_SCALE;
				// One column, a row and a quarter: two tiles of six vertices of x, y, z, u, v.
				RepActor rep = new RepActor(new OrthographicCamera(), tile, 0, 0, width, height * 1.25f);
				// Two tiles, times six vertices, times five floats, gives 60.
				float[] v = new float[60];
				// Reads the private mesh through GameHarness.field.
				GameHarness.<Mesh>field(rep, "mMesh").getVertices(v);
				rep.dispose();
				// The top tile's bottom-left and top-left vertices span the tile's bottom quarter.
				assertEquals(tile.getV2(), v[34], 1e-5f);
				// A quarter-height row takes the quarter of the region's v range next to V2.
				assertEquals(tile.getV2() - (tile.getV2() - tile.getV()) / 4, v[39], 1e-4f);
				return null;
			}
		});
	}

	@Test
	public void aBlobWithoutGl20IsReleasedWithoutAShader() throws Exception {
		GameHarness.onGl(new Callable<Void>() {
			public Void call() {
				final Application app = Gdx.app;
				// A Graphics proxy that answers false to isGL20Available and forwards every other
				// call to the real graphics.
				final Graphics graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[]{Graphics.class}, new InvocationHandler() {
					public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
						return pMethod.getName().equals("isGL20Available") ? Boolean.FALSE : pMethod.invoke(app.getGraphics(), pArgs);
					}
				});
				// A device with GL 1.x only, as Gdx.app tells it.
				Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class}, new InvocationHandler() {
					public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
						return pMethod.getName().equals("getGraphics") ? graphics : pMethod.invoke(app, pArgs);
					}
				});
				World world = new World(new Vector2(0, 0), true);
				try {
					// The test passes when creating the physics and disposing the blob throw
					// nothing.
					Blob blob = new Blob(world, new OrthographicCamera());
					blob.createPhysics(new Vector2(5, 5));
					blob.dispose();
				} finally {
					// Restored even on failure, or every later test would run without GL20.
					Gdx.app = app;
					world.dispose();
				}
				return null;
			}
		});
	}

	/** Fingers at the x of each pointer, and a tilt, over the desktop's own input. */
	static float[] sFingerX = new float[2];
	static float sTilt;

	@Test
	public void touchAndTiltResolveToTheirDirections() throws Exception {
		GameHarness.onGl(new Callable<Void>() {
			public Void call() {
				final Input desktop = Gdx.input;
				// Input proxy: getX gives the x of the finger for the asked pointer, as an int;
				// getAccelerometerY gives sTilt; all else goes to the desktop input.
				Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[]{Input.class}, new InvocationHandler() {
					public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
						if (pMethod.getName().equals("getX")) {
							return (int) sFingerX[(Integer) pArgs[0]];
						} else if (pMethod.getName().equals("getAccelerometerY")) {
							return sTilt;
						}
						return pMethod.invoke(desktop, pArgs);
					}
				});
				try {
					// Drops any earlier instance, so the new one is built over the proxy.
					ControlManager.dispose();
					ControlManager controls = ControlManager.getInstance();
					float width = Gdx.graphics.getWidth();
					// One finger: the outer fifths steer, in between it steers towards the finger.
					controls.touchDown(0, 0, 0, 0);
					sFingerX[0] = width * 0.9f;
					// A finger at 0.9 of the width lies in the right fifth, so it steers right.
					assertEquals(ActionResponse.RIGHT, controls.resolve(ControlType.Touch, width * 0.95f));
					sFingerX[0] = width * 0.5f;
					// In the middle band, a second argument right of the finger gives LEFT, and
					// one left of it gives RIGHT.
					assertEquals(ActionResponse.LEFT, controls.resolve(ControlType.Touch, width * 0.6f));
					assertEquals(ActionResponse.RIGHT, controls.resolve(ControlType.Touch, width * 0.4f));
					// Two fingers: one half gives that side, both halves give DOWN.
					controls.touchDown(0, 0, 1, 0);
					sFingerX[0] = width * 0.7f;
					sFingerX[1] = width * 0.1f;
					// Fingers at 0.7 and 0.1 lie in different halves, so the answer is DOWN.
					assertEquals(ActionResponse.DOWN, controls.resolve(ControlType.Touch, 0));
					sFingerX[0] = width * 0.2f;
					// Both at 0.2 and 0.1 are in the left half, so the answer is LEFT.
					assertEquals(ActionResponse.LEFT, controls.resolve(ControlType.Touch, 0));
					controls.touchUp(0, 0, 1, 0);
					controls.touchUp(0, 0, 0, 0);
					// With no finger down, resolve has no direction and gives null.
					assertNull(controls.resolve(ControlType.Touch, 0));
					// Tilt: a dead zone, then a strength of a third of the tilt, capped at 1.
					sTilt = 0.4f;
					// A tilt of 0.4 lies in the dead zone.
					assertNull(controls.resolve(ControlType.Accelerometer, 0));
					sTilt = 1.5f;
					assertEquals(ActionResponse.RIGHT, controls.resolve(ControlType.Accelerometer, 0));
					// A tilt of 1.5 gives a strength of 1.5 / 3 = 0.5.
					assertEquals(0.5f, ActionResponse.RIGHT.val, 1e-4f);
					sTilt = -6;
					assertEquals(ActionResponse.LEFT, controls.resolve(ControlType.Accelerometer, 0));
					// A tilt of -6 gives 6 / 3 = 2, which is capped at 1, toward the left.
					assertEquals(1, ActionResponse.LEFT.val, 1e-4f);
				} finally {
					Gdx.input = desktop;
					// Drops the instance built over the proxy, so the next user gets a fresh one
					// on real input.
					ControlManager.dispose();
				}
				return null;
			}
		});
	}
}
