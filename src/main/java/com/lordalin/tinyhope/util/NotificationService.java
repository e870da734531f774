/*
 * Collects device and run details, posts them as a form to a notification endpoint from a
 * background thread, and keeps the parsed JSON reply in notificationData. A later call to
 * proccessNotificationMessage walks the reply's "signal" array: "pref" entries write preferences
 * at once, and "modal" entries are posted to the render thread, which shows at most one dialog per
 * pass. The processing step does nothing while no reply has been parsed, so it only acts after the
 * request has completed. The showedOneModal flag is shared between the processing pass and the
 * posted runnables.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NotificationService {
	private static NotificationService instance;
	/**
	 * Written on the network callback thread and read by proccessNotificationMessage. It stays
	 * null until a reply parses, and each later successful parse replaces it.
	 */
	public JsonValue notificationData;
	/**
	 * Cleared at the start of each processing pass and set when a dialog is actually shown, so a
	 * pass shows at most one modal.
	 */
	private boolean showedOneModal=false;

	public static NotificationService getInstance(){
		if(instance == null) {
			instance = new NotificationService();
		}
		return instance;		
	}
	
	/**
	 * Returns at once, because the request is built and sent on a new thread. The counter is sent
	 * as run_count.
	 */
	public void runNotificationService(final int counter) {
		Thread t=new Thread(){
			@Override
			public void run() {
				try{			
					IPlatformUtils platformUtils= ServicesManager.getInstance().platformUtils;
					
					// A null id becomes the empty string, so phone_id and the hash input are still
					// defined.
					String androidId=platformUtils.getPhoneId();
					
					if(androidId==null){
						androidId="";
					}
					
					// The hash is Tools.MD5 of the id with a fixed suffix appended. It is sent
					// alongside phone_id.
					String hash = Tools.MD5(androidId + "HASH_SALT_PLACEHOLDER");
					
					Map<String, String> parameters=new HashMap<String, String>();
					parameters.put("phone_id", androidId);
					parameters.put("app_package", "com.lordalin.tinyhope");
					// The provider enum's name is sent in lower case.
					parameters.put("provider", Configuration.provider.toString().toLowerCase());
					
					parameters.put("app_version", String.valueOf(platformUtils.getVersionCode()));
					parameters.put("device_model", platformUtils.getModel());
					parameters.put("os_version",String.valueOf(platformUtils.getSDKVersion()));
					parameters.put("platform", Gdx.app.getType().toString());
					parameters.put("language", Locale.getDefault().getLanguage());
					parameters.put("country", Locale.getDefault().getCountry());
					parameters.put("run_count", String.valueOf(counter));
					parameters.put("is_xlarge", String.valueOf(platformUtils.isTablet()));
					
					parameters.put("hash", hash);
					
				    Net.HttpRequest request = new Net.HttpRequest("POST");
				    request.setUrl("https://notifications.example/service/notification/index.php");
				    // The system property tinyhope.notificationUrl replaces the default URL when
				    // it is set. Otherwise the URL set just above is kept.
				    request.setUrl(System.getProperty("tinyhope.notificationUrl", request.getUrl()));
				    // The map is form-encoded into the POST body.
				    request.setContent(HttpParametersUtils.convertHttpParameters(parameters));
	
				    Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
					   public void handleHttpResponse(Net.HttpResponse httpResponse) {
					      
						   String result=httpResponse.getResultAsString();
						   try {
							   // If parsing throws, notificationData keeps whatever value it had
							   // before.
							   notificationData = new JsonReader().parse(result);
						   } catch (Exception e) {
							   Gdx.app.error("TH", "Could not process notification: " + e);
						   }
					   }
					   
					   public void failed(Throwable t) {
					      Gdx.app.error("TH", "Http notification request failed.");
					   }
					});		
				} catch (Exception e) {
					// Any exception during setup is logged here, for example one raised while
					// platformUtils is still unset in ServicesManager.
					Gdx.app.error("TH","ERROR: "+e);
				}
			}
		};
		
		t.start();
	}
	
	public void proccessNotificationMessage(final Stage pStage) {
		if (notificationData!=null) {
			showedOneModal=false;
			try {
				Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
				
				// A reply without a "signal" array makes the loop throw. That exception is logged
				// by the catch below, and no entry is processed.
				JsonValue notifValue = notificationData.get("signal");
				
				for (int i = 0; i < notifValue.size; i++) {
					final JsonValue notification = notifValue.get(i);
					
					String type = notification.getString("type");
					
					// showedOneModal is set only inside showNotificationModal, which runs later on
					// the render thread, so that is where a second modal is held back.
					if ("modal".equals(type) && !showedOneModal) {
						// Each runnable captures its own final notification and runs later on the
						// render thread.
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								try {
									showNotificationModal(pStage, notification);
								} catch (Exception e) {
									Gdx.app.error("TH", "Notification modal failed: " + e);
								}
							}
						});
					} else if ("pref".equals(type)) {
						// The var field picks the stored type. An unknown var writes nothing, but
						// flush still runs.
						String key = notification.getString("key");
						String var = notification.getString("var");
						if ("int".equals(var)) {
							int value = notification.getInt("value");
							prefs.putInteger(key, value);
						} else if ("bool".equals(var)) {
							boolean value = notification.getBoolean("value");
							prefs.putBoolean(key, value);
						} else if ("str".equals(var)) {
							String value = notification.getString("value");
							prefs.putString(key, value);
						}
						prefs.flush();
					}
				}		
			} catch (Exception e) {
				Gdx.app.error("TH", "Processing of Notification Sercvice failed: " + e );
			}
		}
		
	}
	
	/**
	 * The message hash is used as a preference key, which defaults to true. After the first
	 * showing it is stored as false, so the same message never shows again on this device.
	 */
	private void showNotificationModal(final Stage pStage, JsonValue messageData) {
		Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
		String body = messageData.getString("body");
		String hash = messageData.getString("hash");
		boolean showModal = prefs.getBoolean(hash, true);
		
		if (showModal && !showedOneModal) {
			showedOneModal = true;
			prefs.putBoolean(hash, false);
			prefs.flush();
			ClickListener okListener=null;
			ClickListener cancelListener=null;
			// A later "link" option replaces an earlier okListener, and any later cancel-type
			// option replaces the cancelListener. A "cancelable" button exits the app instead of
			// only closing the dialog.
			JsonValue buttons = messageData.get("option");
			for (int i = 0; i < buttons.size; i++) {
				final JsonValue option = buttons.get(i);
				
				String type = option.getString("type");
				if ("link".equals(type)) {
					final String href = option.getString("href");
					okListener = new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							Gdx.net.openURI(href);
							ModalsHelper.hideGenericModal(pStage);
						}
					};
				} else if ("cancel".equals(type) || "not_again".equals(type)) {
					cancelListener = new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							ModalsHelper.hideGenericModal(pStage);
						}
					};
				} else if ("cancelable".equals(type)) {
					cancelListener = new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							Gdx.app.exit();
						}
					};
				}
			}
			// A listener stays null when no matching option was present.
			ModalsHelper.showGenericModal(pStage, body, okListener, cancelListener);
		}
		
	}
}
