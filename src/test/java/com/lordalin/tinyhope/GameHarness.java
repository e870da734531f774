/*
 * Boots the game once per JVM in an LWJGL desktop window and gives the tests ways to act on it:
 * run code on the render thread, poll a condition, click a scene2d actor and read private fields.
 * start must run before onGl or waitFor, because both use Gdx.app, which the launched application
 * sets. waitForScreen calls start itself, so any test class may be the first to touch the game.
 * The static game is shared by every test class in the JVM. A shutdown hook quits the game and
 * joins its loop thread. onGl called from the render thread itself would wait the full 60 s and
 * fail, since the posted call can only run on a later frame.
 */
package com.lordalin.tinyhope;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.ServicesManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game as DesktopLauncher does, once per JVM, with fresh preferences, and acts on its
 * render thread.
 */
public class GameHarness {

	/**
	 * Null until start runs and never reset, so only the first start call launches anything.
	 */
	public static TinyHopeGame game;

	/**
	 * Synchronized so two test classes starting at the same moment cannot launch two applications.
	 */
	public static synchronized void start() {
		if (game != null) {
			return;
		}
		// Removes the desktop preferences file before launch, so every stored counter and choice
		// starts from a first-run state.
		new File(System.getProperty("user.home"), ".prefs/" + Constants.PREFS_NAME).delete();
		// No test reaches the real notification server: unless a test names its own, a closed port here.
		if (System.getProperty("tinyhope.notificationUrl") == null) {
			System.setProperty("tinyhope.notificationUrl", "http://127.0.0.1:9/");
		}
		LwjglApplicationConfiguration cfg = DesktopLauncher.createConfiguration();
		// With forceExit off, the LWJGL loop does not call System.exit when the game quits, so the
		// JUnit runner survives the test that quits the game.
		cfg.forceExit = false;
		DesktopLauncher launcher = new DesktopLauncher();
		// The services singleton gets the launcher as its platform utilities before the game
		// object is built.
		ServicesManager.getInstance().platformUtils = launcher;
		game = new TinyHopeGame(launcher);
		final LwjglApplication app = new LwjglApplication(game, cfg);
		// OpenAL's mixer crashes a JVM that exits under it, so the game is quit as a user quits it.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					app.exit();
					((Thread) field(app, "mainLoopThread")).join(10000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Runs pCall on the render thread and returns its result. */
	public static <T> T onGl(final Callable<T> pCall) throws Exception {
		// Slot 0 holds the call's value and slot 1 any Throwable. The array lets the anonymous
		// runnable write results the test thread then reads.
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				try {
					result[0] = pCall.call();
				} catch (Throwable t) {
					result[1] = t;
				}
				// Counted down after the try, so the latch is released even when the call throws.
				done.countDown();
			}
		});
		if (!done.await(60, TimeUnit.SECONDS)) {
			throw new AssertionError("render thread did not run the call");
		}
		if (result[1] != null) {
			// Rethrown on the test thread with the original as cause, so JUnit reports the
			// render-thread failure.
			throw new AssertionError("call failed on the render thread", (Throwable) result[1]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Waits until pCondition holds on the render thread. */
	public static void waitFor(Callable<Boolean> pCondition, long pSeconds) throws Exception {
		// Each poll costs one render-thread round trip plus a 100 ms sleep. The deadline is
		// checked only after a failed poll, so one last poll may run past it.
		long end = System.currentTimeMillis() + pSeconds * 1000;
		// While the application does not exist yet, the condition counts as false and is not
		// evaluated.
		while (!Boolean.TRUE.equals(Gdx.app == null ? null : onGl(pCondition))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + pSeconds + " s");
			}
			Thread.sleep(100);
		}
	}

	/** Waits for the game to show a screen of pClass and returns it. */
	public static <T> T waitForScreen(final Class<T> pClass, long pSeconds) throws Exception {
		start();
		while (Gdx.app == null) {
			Thread.sleep(50);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pClass.isInstance(game.getScreen());
			}
		}, pSeconds);
		return pClass.cast(game.getScreen());
	}

	/** Touches pActor at its centre through pStage, as a finger or mouse click would. */
	public static void click(Stage pStage, Actor pActor) {
		// The centre is taken in the actor's own coordinates, then converted to stage and then to
		// screen pixels (y down), which is what touchDown expects.
		Vector2 point = pActor.localToStageCoordinates(new Vector2(pActor.getWidth() / 2, pActor.getHeight() / 2));
		pStage.stageToScreenCoordinates(point);
		// Down and up at the same point with pointer 0 and button 0, and no drag between them, so
		// listeners see a click. The tests call this on the render thread.
		pStage.touchDown((int) point.x, (int) point.y, 0, 0);
		pStage.touchUp((int) point.x, (int) point.y, 0, 0);
	}

	/** Reads a private field, for state a screen keeps to itself. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object pOwner, String pName) throws Exception {
		// Walks from the runtime class up through its superclasses, so inherited private fields
		// are found too. A subclass field hides a superclass field of the same name. When no class
		// declares the field, the NoSuchFieldException from the last class searched is thrown.
		Class<?> type = pOwner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(pName);
				field.setAccessible(true);
				return (T) field.get(pOwner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}
}
