/*
 * End-to-end tests of the notification flow against a local stub server. launch() writes the
 * signal answer to a temp file, starts the stub on it and sets tinyhope.notificationUrl before
 * starting the game, so the launch request goes to the stub. It then wraps Gdx.net to record
 * opened URIs and to release sAnswered after each handled answer or failure. All tests share this
 * one running game, the stub's received list and the preferences, so they run in name order, and
 * zCancelableOptionExitsGame comes last because it ends the game.
 */
package com.lordalin.tinyhope;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.ServerSocket;
import com.badlogic.gdx.net.ServerSocketHints;
import com.badlogic.gdx.net.Socket;
import com.badlogic.gdx.net.SocketHints;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.tinyhope.screens.MenuScreen;
import com.lordalin.tinyhope.server.NotificationStubServer;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.NotificationService;
import com.lordalin.tinyhope.util.Tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J10: the launch posts the device details to the local stand-in and the menu applies its signals.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationServiceTest {

	/**
	 * The launch answer: an unknown type and an unknown var come first and the modal sits between
	 * the prefs, so the tests can see bad entries skipped without stopping later ones; n_int,
	 * n_bool and n_str end up written, n_float and n_unknown do not.
	 */
	private static final String SIGNALS = "{\"signal\":["
			+ "{\"type\":\"banner\",\"key\":\"n_unknown\"},"
			+ "{\"type\":\"pref\",\"key\":\"n_float\",\"var\":\"float\",\"value\":1.5},"
			+ "{\"type\":\"modal\",\"hash\":\"h1\",\"body\":\"Hello There\",\"option\":[{\"type\":\"link\",\"href\":\"http://127.0.0.1/h1\"},{\"type\":\"cancel\"}]},"
			+ "{\"type\":\"pref\",\"key\":\"n_int\",\"var\":\"int\",\"value\":7},"
			+ "{\"type\":\"pref\",\"key\":\"n_bool\",\"var\":\"bool\",\"value\":true},"
			+ "{\"type\":\"pref\",\"key\":\"n_str\",\"var\":\"str\",\"value\":\"hi\"}]}";

	private static Path sSignals;
	private static String sUrl;
	private static final List<String> sOpened = new ArrayList<String>();
	/**
	 * Starts with no permits and gains one per handled answer or failure, so a test drains it,
	 * makes one request and waits for exactly that one.
	 */
	private static final Semaphore sAnswered = new Semaphore(0);
	private static Stage sStage;

	@BeforeClass
	public static void launch() throws Exception {
		sSignals = Files.createTempFile("signals", ".json");
		Files.write(sSignals, SIGNALS.getBytes("UTF-8"));
		// Port 0 lets the stub take any free port, and the URL is built from the port it actually
		// bound.
		sUrl = "http://127.0.0.1:" + NotificationStubServer.start(sSignals, 0).getAddress().getPort() + "/notification";
		System.setProperty("tinyhope.notificationUrl", sUrl);
		GameHarness.start();
		final Net net = Gdx.net;
		// Records opened links instead of starting a browser, and tells when an answer was handled.
		Gdx.net = new Net() {
			public void sendHttpRequest(HttpRequest pRequest, final HttpResponseListener pListener) {
				net.sendHttpRequest(pRequest, new HttpResponseListener() {
					public void handleHttpResponse(HttpResponse pResponse) {
						pListener.handleHttpResponse(pResponse);
						// Released only after the real listener returns, so a test that gets the
						// permit sees what the listener changed.
						sAnswered.release();
					}
					public void failed(Throwable pThrowable) {
						pListener.failed(pThrowable);
						sAnswered.release();
					}
				});
			}
			public ServerSocket newServerSocket(Protocol pProtocol, int pPort, ServerSocketHints pHints) {
				return net.newServerSocket(pProtocol, pPort, pHints);
			}
			public Socket newClientSocket(Protocol pProtocol, String pHost, int pPort, SocketHints pHints) {
				return net.newClientSocket(pProtocol, pHost, pPort, pHints);
			}
			public void openURI(String pURI) {
				sOpened.add(pURI);
			}
		};
		sStage = GameHarness.field(GameHarness.waitForScreen(MenuScreen.class, 300), "mStageMain");
	}

	private static Preferences prefs() {
		return Gdx.app.getPreferences(Constants.PREFS_NAME);
	}

	private static Group modal() throws Exception {
		return GameHarness.onGl(new Callable<Group>() {
			public Group call() {
				return (Group) sStage.getRoot().findActor("modal_generic");
			}
		});
	}

	/** Processes pAnswer as the next menu would and returns the modal it shows, or null. */
	private static Group process(String pAnswer) throws Exception {
		// Setting notificationData directly skips the HTTP round trip and hands the answer
		// straight to the processing step.
		NotificationService.getInstance().notificationData = new JsonReader().parse(pAnswer);
		GameHarness.onGl(new Callable<Void>() {
			public Void call() {
				NotificationService.getInstance().proccessNotificationMessage(sStage);
				return null;
			}
		});
		return modal();
	}

	/** Clicks child pIndex of the modal panel (0 background; then ok, cancel, close for the options given). */
	private static void clickButton(final Group pModal, final int pIndex) throws Exception {
		GameHarness.onGl(new Callable<Void>() {
			public Void call() {
				GameHarness.click(sStage, ((Group) pModal.getChildren().get(1)).getChildren().get(pIndex));
				return null;
			}
		});
	}

	@Test
	public void launchPostsDetailsAndMenuShowsModal() throws Exception {
		// The first post the stub received is the one made at launch, before any test ran.
		Map<String, String> posted = NotificationStubServer.received.get(0);
		assertEquals("2", posted.get("run_count"));
		assertEquals("", posted.get("phone_id"));
		assertEquals(Tools.MD5("HASH_SALT_PLACEHOLDER"), posted.get("hash"));
		assertEquals("Desktop", posted.get("platform"));
		assertEquals("google_play", posted.get("provider"));
		assertEquals(System.getProperty("os.name"), posted.get("device_model"));

		// The answer is handled asynchronously, so the test waits for the modal to appear before
		// reading it.
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sStage.getRoot().findActor("modal_generic") != null;
			}
		}, 10);
		Group modal = modal();
		// peek() takes the panel's last child, the label with the body; the test expects "Hello
		// There" to come out lower-cased.
		Label text = (Label) ((Group) modal.getChildren().get(1)).getChildren().peek();
		assertEquals("hello there", text.getText().toString());
		Preferences prefs = prefs();
		// A missing key would give the default true, so false shows the shown hash was stored as
		// false.
		assertFalse(prefs.getBoolean("h1", true));
		assertEquals(7, prefs.getInteger("n_int"));
		assertTrue(prefs.getBoolean("n_bool"));
		assertEquals("hi", prefs.getString("n_str"));
		// Button 1 belongs to the link option: its href lands in sOpened instead of a browser, and
		// the modal is gone afterwards.
		clickButton(modal, 1);
		assertEquals("[http://127.0.0.1/h1]", sOpened.toString());
		assertNull(modal());
	}

	@Test
	public void malformedOrFailedAnswerChangesNothing() throws Exception {
		JsonValue kept = NotificationService.getInstance().notificationData;
		// Throws away permits left from the launch so the wait below is for this request only.
		sAnswered.drainPermits();
		// The stub serves this file, so the next answer is truncated JSON that cannot be parsed.
		Files.write(sSignals, "{\"signal\":[".getBytes("UTF-8"));
		NotificationService.getInstance().runNotificationService(5);
		assertTrue(sAnswered.tryAcquire(20, TimeUnit.SECONDS));
		assertSame(kept, NotificationService.getInstance().notificationData);

		// Nothing is expected to listen on port 1, so this request fails and the wrapper's
		// failed() releases the permit.
		System.setProperty("tinyhope.notificationUrl", "http://127.0.0.1:1/notification");
		NotificationService.getInstance().runNotificationService(6);
		assertTrue(sAnswered.tryAcquire(20, TimeUnit.SECONDS));
		System.setProperty("tinyhope.notificationUrl", sUrl);
		assertSame(kept, NotificationService.getInstance().notificationData);
		// Only the launch post and the malformed run reached the stub; the run sent to port 1 did
		// not, so the count is 2.
		assertEquals(2, NotificationStubServer.received.size());

		// An answer without signals, or a modal without options, is logged; the game goes on.
		assertNull(process("{\"other\":1}"));
		// A modal with no option list shows nothing, yet the pref entry after it is still written,
		// as the next assert checks.
		assertNull(process("{\"signal\":[{\"type\":\"modal\",\"hash\":\"h2\",\"body\":\"x\"},{\"type\":\"pref\",\"key\":\"n_after\",\"var\":\"int\",\"value\":8}]}"));
		assertEquals(8, prefs().getInteger("n_after"));
	}

	@Test
	public void signalRules() throws Exception {
		// Unknown types and vars write nothing and do not stop the entries after them.
		assertFalse(prefs().contains("n_float"));
		assertFalse(prefs().contains("n_unknown"));

		// A hash shows once: the next launch does not show it again.
		assertNull(process(SIGNALS));
		Group modal = process("{\"signal\":[{\"type\":\"modal\",\"hash\":\"h3\",\"body\":\"b\",\"option\":[{\"type\":\"not_again\"}]}]}");
		clickButton(modal, 1);
		assertNull(modal());
	}

	@Test
	public void zCancelableOptionExitsGame() throws Exception {
		// Index 1 is the cancelable option's button; clicking it is expected to stop the
		// application.
		clickButton(process("{\"signal\":[{\"type\":\"modal\",\"hash\":\"h4\",\"body\":\"b\",\"option\":[{\"type\":\"cancelable\"}]}]}"), 1);
		long end = System.currentTimeMillis() + 20000;
		// Reads the private running field of Gdx.app every 100 ms until it turns false, failing if
		// that takes past 20 seconds.
		while (GameHarness.<Boolean>field(Gdx.app, "running")) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
