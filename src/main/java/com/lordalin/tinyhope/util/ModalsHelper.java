/*
 * Builds the game's modal dialogs as scene2d actor trees on a given Stage, and removes them again.
 * Each show method assembles a Group with a fixed name that holds a full-stage overlay. Over it
 * sits either a background panel centred on the stage or, for pause, win and lose, a full-width
 * bar that slides down from above. Where a hide method exists, it finds that name under the stage
 * root and removes the group. Buttons save a choice to preferences or ControlManager, change
 * screens through ScreenManager, or call the hide methods. Closing the pause modal goes through
 * hidePauseModal, which resumes the music paused on show and removes the group only after the
 * slide-out animation.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.lordalin.tinyhope.Callback;
import com.lordalin.tinyhope.GamePlayScreen;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.screens.LeaveActor;
import com.lordalin.tinyhope.screens.OverlayerActor;

/**
 * All members are static and there is no instance state; the only state shared between modals is
 * the three listener fields reused by the pause, win and lose bars.
 */
public class ModalsHelper {

	/**
	 * A single instance is attached to the levels button of the pause, win and lose modals.
	 */
	private static ClickListener mLevelsListener = new ClickListener() {
		
		@Override
		public void clicked(InputEvent event, float x, float y) {
			// Goes back to the previous screen
			ScreenManager.getInstance().popScreen();
		}
	};
	
	/**
	 * Used by the reload buttons of the pause, win and lose modals. Each click builds a fresh
	 * GamePlayScreen from LevelsManager's current level and hands it to
	 * ScreenManager.changeScreen.
	 */
	public static ClickListener mReloadLevelListener = new ClickListener() {
		
		@Override
		public void clicked(InputEvent event, float x, float y) {
			
			// Obtains current level
			Level currentLevel = LevelsManager.getCurrentLevel();

			// Creates the gameplay screen with current level
			ScreenManager.getInstance().changeScreen(new GamePlayScreen(currentLevel));

		}
	};
	
	/**
	 * Attached only to the win modal's next button.
	 */
	private static ClickListener mNextLevelListener = new ClickListener() {

		@Override
		public void clicked(InputEvent event, float x, float y) {
			// Stays false when Tools.showInterAds() is false, so in that case the level advances
			// at once without any ad attempt.
			boolean showAd = false;
			
			if (Tools.showInterAds()) {
				// Try to show an ad
				showAd = ScreenManager.getInstance().showInterAd();
			}

			// When an ad was shown, this listener does not advance the level itself.
			if (!showAd) {
				// A ad was not displayed, go next level
				ScreenManager.getInstance().goToNextLevel();
			}

		}
	};

	/**
	 * Hide controls modal
	 * @param pStage
	 * @param pCloseCallback
	 */
	public static void hideControlsModal(Stage pStage, Callback<Void> pCloseCallback) {
		// Utility vars
		Actor modal;
		
		// Finds modal controls
		modal = pStage.getRoot().findActor("modal_controls");
		// findActor searches the root's tree and returns the first actor named modal_controls. If
		// the modal was shown twice, one call removes only one copy. A missing modal is ignored.
		if (modal != null) {
			modal.remove();
		}
		
		// Notifies close
		if (pCloseCallback != null) {
			// The callback fires even when no modal was found, and receives null because its type
			// is Void.
			pCloseCallback.onCallback(null);
		}
		
	}
	
	/**
	 * Shows controls modal
	 * @param pStage
	 * @param pCancelable
	 * @param pCloseCallback
	 */
	public static void showControlsModal(final Stage pStage, boolean pCancelable, final Callback<Void> pCloseCallback) {
		// Obtains current control type
		ControlManager.ControlType controlType = ControlManager.getInstance().getControlType();
		
		// Creates the final group
		Group modalGroup = new Group();
		// This name is the only link between the builder and hideControlsModal, so it must match
		// the lookup there.
		modalGroup.setName("modal_controls");
		
        // Creates an overlayer
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				new Color(0f, 0f, 0f, 0.5f));
        // Added first so it is drawn beneath the dialog panel. It spans the whole stage at 50%
        // black.
        modalGroup.addActor(overlayerActor);
		
		// Creates modal background
        Image modalBkgImg = new Image(AssetsHandler.findRegion("menu_modal_bkg"));
        
        // Creates accel button
        ImageButton btnAccel = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_controls_accel")),
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_controls_accel_over")),
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_controls_accel_sel")));
		// ImageButton's third drawable is the checked image, so the button matching the saved
		// control type opens in its selected state.
		btnAccel.setChecked(ControlManager.ControlType.Accelerometer == controlType);
		// Choosing a type saves it through ControlManager before hiding, so the new type is
		// already stored by the time the close callback runs.
		btnAccel.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Saves current control type
				ControlManager.getInstance().saveControlType(ControlManager.ControlType.Accelerometer);
				
				// Hide modal
				ModalsHelper.hideControlsModal(pStage, pCloseCallback);
			}
			
		});
		// Coordinates are relative to the inner modal group, whose origin is the background's
		// bottom-left corner, so stage centring does not affect them.
		btnAccel.setPosition(Tools.dipToPixel(100), Tools.dipToPixel(170));
		
		// Creates touch button
		ImageButton btnTouch = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_controls_touch")),
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_controls_touch_over")),
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_controls_touch_sel")));
		// At most one of the two buttons starts checked, because the current type can equal only
		// one constant.
		btnTouch.setChecked(ControlManager.ControlType.Touch == controlType);
		// Same flow as the accelerometer listener, saving the Touch type instead.
		btnTouch.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Saves current control type
				ControlManager.getInstance().saveControlType(ControlManager.ControlType.Touch);

				// Hide modal
				ModalsHelper.hideControlsModal(pStage, pCloseCallback);
			}
			
		});
		btnTouch.setPosition(Tools.dipToPixel(440), Tools.dipToPixel(147));

        // Defines modal position
        float modalX = (pStage.getWidth()/2) - (modalBkgImg.getWidth()/2);
        // Centres the background on the stage. For example, a 1280x720 stage with an 800x500
        // background gives modalX 240 and modalY 110.
        float modalY = (pStage.getHeight()/2) - (modalBkgImg.getHeight()/2);
        
        // New group for modal
        Group modal = new Group();
        // Moving the inner group moves every child with it, which is why its children use
        // background-local coordinates.
        modal.setPosition(modalX, modalY);
        
        // addActor order is draw order: the background goes first, and the buttons and labels draw
        // over it.
        modal.addActor(modalBkgImg);
        modal.addActor(btnAccel);
        modal.addActor(btnTouch);
        
        // Maybe modal is cancelable?
        if (pCancelable) {
        	// Only a cancelable modal gets a close button. Without one, picking a control type is
        	// the only way to dismiss the modal. The two-drawable constructor supplies up and
        	// pressed images only.
        	ImageButton btnClose =  new ImageButton(
        			new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close")),
        			new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close_over")));
    		// Closing hides and notifies without saving, so the previously stored control type
    		// stays in effect.
    		btnClose.addListener(new ClickListener() {
    			
    			@Override
    			public void clicked(InputEvent event, float x, float y) {
    				// Close modal
    				ModalsHelper.hideControlsModal(pStage, pCloseCallback);
    			}
    		});
    		// The image sits at 0,0, so getRight and getTop equal the background's width and
    		// height. This places the button 70 dip in from the top-right corner.
    		btnClose.setPosition(modalBkgImg.getRight() - Tools.dipToPixel(70), modalBkgImg.getTop() - Tools.dipToPixel(70));
    		
            modal.addActor(btnClose);
        }
		
		// Modal title
		String strTitle = LanguagesManager.getInstance().getString("modal_controls").toLowerCase();
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_stroke_100.fnt");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label lblTitle = new Label(strTitle, lblStyle);
		lblTitle.setFontScale(0.75f);
		// A Label is sized to its unscaled text when constructed, so its width is multiplied by
		// the font scale to centre the drawn text. For example, width 400 at scale 0.75 draws 300
		// wide, and on an 800-wide background lblX = 400 - 150 = 250.
		float lblX = (modalBkgImg.getWidth()/2f) - ((lblTitle.getWidth()*lblTitle.getFontScaleX())/2f);
		// The title sits 150 dip below the background's top edge.
		float lblY = modalBkgImg.getTop() - Tools.dipToPixel(150);
		lblTitle.setPosition(lblX, lblY);
		
		modal.addActor(lblTitle);
		
		// Labels for each control type
		String strAccel = LanguagesManager.getInstance().getString("control_accel").toLowerCase();
		Label lblAccel = new Label(strAccel, lblStyle);
		lblAccel.setFontScale(0.35f);
		// Each caption's x follows its button's x plus a fixed nudge, but the y of 85 dip is
		// fixed, so moving a button vertically leaves its caption behind.
		lblAccel.setPosition(btnAccel.getX() + Tools.dipToPixel(13), Tools.dipToPixel(85));
		
		modal.addActor(lblAccel);
		
		String strTouch = LanguagesManager.getInstance().getString("control_touch").toLowerCase();
		Label lblTouch = new Label(strTouch, lblStyle);
		lblTouch.setFontScale(0.35f);
		lblTouch.setPosition(btnTouch.getX() + Tools.dipToPixel(60), Tools.dipToPixel(85));
		
		modal.addActor(lblTouch);
		
		// Added after the overlay, so the whole panel draws above the dimmed layer.
		modalGroup.addActor(modal);

		// Add group to stage
		pStage.addActor(modalGroup);

	}
	
	/**
	 * Hides exit modal
	 * @param pStage
	 */
	public static void hideExitModal(Stage pStage) {
		// Utility vars
		Actor modal;
		
		// Erase modal exit
		modal = pStage.getRoot().findActor("modal_exit");
		// Same lookup-and-remove pattern as the controls modal, but with no callback to notify.
		if (modal != null) {
			modal.remove();
		}
	}
	
	/**
	 * Shows exit modal
	 * @param pStage
	 */
	public static void showExitModal(final Stage pStage) {
		// Delegate for OK and cancel buttons
		ClickListener okListener = new ClickListener() {
			
			// Requests application shutdown through libGDX; the modal is not removed first.
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Exit game
				Gdx.app.exit();
			}
		};
		// Cancel only removes the modal and changes nothing else.
		ClickListener cancelListener = new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hide modal
				ModalsHelper.hideExitModal(pStage);
			}
		};
		
		// Final modal
		Group modalGroup = new Group();
		// Must match the name hideExitModal looks up.
		modalGroup.setName("modal_exit");
		
        // Creates an overlayer
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				new Color(0f, 0f, 0f, 0.5f));
        modalGroup.addActor(overlayerActor);
		
		// Creates modal background
        Image modalBkgImg = new Image(AssetsHandler.findRegion("menu_modal_bkg"));

        // Creates OK button
		ImageButton btnOk =
			new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_ok")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_ok_over")));
		// OK and cancel share one row 100 dip above the background's bottom, at x 150 and 410 dip.
		btnOk.setPosition(Tools.dipToPixel(150), Tools.dipToPixel(100));
		btnOk.addListener(okListener);
		
		// Creates cancel button
		ImageButton btnCancel = 
			new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_cancel")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_cancel_over")));
		btnCancel.setPosition(Tools.dipToPixel(410), Tools.dipToPixel(100));
		btnCancel.addListener(cancelListener);
		
        // Defines modal position
        float modalX = (pStage.getWidth()/2) - (modalBkgImg.getWidth()/2);
        float modalY = (pStage.getHeight()/2) - (modalBkgImg.getHeight()/2);

        // New group for modal
        Group modal = new Group();
        modal.setPosition(modalX, modalY);
        
        modal.addActor(modalBkgImg);
        modal.addActor(btnOk);
        modal.addActor(btnCancel);
        
        // Modal message
		String strExit = LanguagesManager.getInstance().getString("exit_message").toLowerCase();
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_clear_56.fnt");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label lblExit = new Label(strExit, lblStyle);
		// The message box starts 85 dip up, above the button row, and is as wide as the background
		// minus 50 dip on each side.
		lblExit.setBounds(
				Tools.dipToPixel(50), 
				Tools.dipToPixel(85), 
				modalBkgImg.getWidth() - Tools.dipToPixel(100), 
				modalBkgImg.getHeight() - Tools.dipToPixel(85));
		// Centre alignment combined with wrapping below breaks the text at the box width and
		// centres each line.
		lblExit.setAlignment(Align.center);
		lblExit.setTouchable(Touchable.disabled);
		// Touch is disabled above so taps pass through the label to the buttons under it.
		lblExit.setWrap(true);
		
		modal.addActor(lblExit);

		// Add to root group
        modalGroup.addActor(modal);

        // Add to stage
        pStage.addActor(modalGroup);
		
	}
	
	/**
	 * Hides rate modal
	 * @param pStage
	 */
	public static void hideRateModal(Stage pStage) {
		// Utility vars
		Actor modal;
		
		// Erase modal rate
		modal = pStage.getRoot().findActor("modal_rate");
		// Same lookup-and-remove pattern; called by the rate modal's OK, cancel and close buttons.
		if (modal != null) {
			modal.remove();
		}
	}
	
	/**
	 * Shows rate modal
	 * @param pStage
	 */
	public static void showRateModal(final Stage pStage) {
		// Delegate for OK and cancel buttons
		ClickListener okListener = new ClickListener() {
			
			// Opens the store link first, then records in preferences that the user rated. Cancel
			// and close skip this, so declining leaves the flag unset.
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Open the provider's app store
				Gdx.net.openURI(Tools.getProviderUri());
				
				// Save preference to not show again rate modal
				Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
				prefs.putBoolean(Constants.PREF_STORE_RATED, true);
				// Preferences values are written to storage only on flush, so this is what makes
				// the flag survive a restart.
				prefs.flush();

				// Hide modal
				ModalsHelper.hideRateModal(pStage);
			}
		};
		// Shared by the close and cancel buttons, so both just dismiss the modal.
		ClickListener cancelListener = new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hide modal
				ModalsHelper.hideRateModal(pStage);
			}
		};
		
		// Final modal
		Group modalGroup = new Group();
		// Must match the name hideRateModal looks up.
		modalGroup.setName("modal_rate");
		
        // Creates an overlayer
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				new Color(0f, 0f, 0f, 0.5f));
        modalGroup.addActor(overlayerActor);
		
		// Creates modal background
        Image modalBkgImg = new Image(AssetsHandler.findRegion("menu_modal_bkg"));

        // Creates close button
		ImageButton btnClose =  new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close")),
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close_over")));
		btnClose.addListener(cancelListener);
		// Same top-right placement as the other panel close buttons, 70 dip in from each edge.
		btnClose.setPosition(modalBkgImg.getRight() - Tools.dipToPixel(70), modalBkgImg.getTop() - Tools.dipToPixel(70));
        
		// Creates OK button
		ImageButton btnOk =
			new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_ok")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_ok_over")));
		btnOk.setPosition(Tools.dipToPixel(150), Tools.dipToPixel(100));
		btnOk.addListener(okListener);
		
		// Creates cancel button
		ImageButton btnCancel = 
			new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_cancel")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_cancel_over")));
		btnCancel.setPosition(Tools.dipToPixel(410), Tools.dipToPixel(100));
		btnCancel.addListener(cancelListener);
		
        // Defines modal position
        float modalX = (pStage.getWidth()/2) - (modalBkgImg.getWidth()/2);
        float modalY = (pStage.getHeight()/2) - (modalBkgImg.getHeight()/2);

        // New group for modal
        Group modal = new Group();
        modal.setPosition(modalX, modalY);
        
        modal.addActor(modalBkgImg);
        modal.addActor(btnClose);
        modal.addActor(btnOk);
        modal.addActor(btnCancel);

        // One style serves both the title and the body; the body is then scaled down to 0.8.
        BitmapFont bmpFont = AssetsHandler.getFont("huggable_clear_56.fnt");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		
		// Modal title
		String strLblTitle = LanguagesManager.getInstance().getString("modal_rate_title").toLowerCase();
		Label lblTitle = new Label(strLblTitle, lblStyle);
		// The title spans the background minus 10 dip on each side and sits 100 dip below its top.
		lblTitle.setBounds(
				Tools.dipToPixel(10), 
				modalBkgImg.getHeight() - Tools.dipToPixel(100), 
				modalBkgImg.getWidth() - Tools.dipToPixel(20), 
				0);
		lblTitle.setTouchable(Touchable.disabled);
		lblTitle.setAlignment(Align.center);

        modal.addActor(lblTitle);
		
        // Modal body
		String strLblBody = LanguagesManager.getInstance().getString("modal_rate_body", Configuration.provider.name).toLowerCase();
		// The body text built just above passes the provider's name to getString as an extra
		// argument, then lowercases the result.
		Label lblBody = new Label(strLblBody, lblStyle);
		// The box starts 85 dip up, clear of the button row, and is 10 dip narrower than the
		// background on each side.
		lblBody.setBounds(
				Tools.dipToPixel(10), 
				Tools.dipToPixel(85), 
				modalBkgImg.getWidth() - Tools.dipToPixel(20), 
				modalBkgImg.getHeight() - Tools.dipToPixel(85));
		lblBody.setTouchable(Touchable.disabled);
		lblBody.setWrap(true);
		lblBody.setAlignment(Align.center);
		// The smaller scale fits more words on each wrapped line within the same box width.
		lblBody.setFontScale(0.8f);
		
		modal.addActor(lblBody);
        
		// Add to root group
        modalGroup.addActor(modal);

        // Add to stage
        pStage.addActor(modalGroup);
		
	}
	
	/**
	 * Hides plants modal
	 * @param pStage
	 */
	public static void hidePlantsModal(Stage pStage) {
		// Utility vars
		Actor modal;
		
		// Erase modal plants
		modal = pStage.getRoot().findActor("modal_plants");
		// Same lookup-and-remove pattern; called by the plants modal's close button.
		if (modal != null) {
			modal.remove();
		}
	}
	
	/**
	 * Shows plants modal
	 * @param pStage
	 */
	public static void showPlantsModal(final Stage pStage) {
		// Final modal
		Group modalGroup = new Group();
		// Must match the name hidePlantsModal looks up.
		modalGroup.setName("modal_plants");
		
        // Creates an overlayer
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				new Color(0f, 0f, 0f, 0.5f));
        modalGroup.addActor(overlayerActor);
		
		// Creates modal background
        Image modalBkgImg = new Image(AssetsHandler.findRegion("modal_plants_bkg"));

        // Creates close button
		ImageButton btnClose =  new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close")),
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close_over")));
		// The only way out besides code calling hidePlantsModal; the overlay gets no listener
		// here.
		btnClose.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hide plants modal
				ModalsHelper.hidePlantsModal(pStage);
			}
		});
		btnClose.setPosition(modalBkgImg.getRight() - Tools.dipToPixel(70), modalBkgImg.getTop() - Tools.dipToPixel(70));
        
        // Defines modal position
        float modalX = (pStage.getWidth()/2) - (modalBkgImg.getWidth()/2);
        // Same centring formula as the other panels, using the plants background's size.
        float modalY = (pStage.getHeight()/2) - (modalBkgImg.getHeight()/2);

        // Creates modal group
        Group modal = new Group();
        modal.setPosition(modalX, modalY);

        // Add background and close buttons
        modal.addActor(modalBkgImg);
        modal.addActor(btnClose);
        
        // Searches for saved plants and adds to modal
        for (int i=0;i<10;i++) {
        	// Keys are numbered from 1. For example, i = 0 checks PREF_PLANT_NAME + 1 and, if
        	// present, loads region big_plant_t1, so the loop covers suffixes 1 to 10.
        	String prefName = Constants.PREF_PLANT_NAME + (i+1);
	        // The same preferences file is fetched on each pass. Only the presence of the key
	        // matters; its stored value is never read.
	        Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
			if (prefs.contains(prefName)) {
				// Plant found!
				TextureAtlas.AtlasRegion aRegion = AssetsHandler.findRegion("big_plant_t"+(i+1));
				Image imgPlant = new Image(aRegion);
				// An atlas region's offsets give the whitespace trimmed when it was packed, so
				// each plant sits where it was drawn within its untrimmed frame, relative to the
				// panel's origin.
				imgPlant.setPosition(aRegion.offsetX, aRegion.offsetY);
				// Plants are added after the background and close button, so they draw above both
				// where they overlap.
				modal.addActor(imgPlant);
			}
        }
        
		// Info for saved plants action
		String strSave = LanguagesManager.getInstance().getString("save_species").toLowerCase();
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_stroke_100.fnt");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label lblSave = new Label(strSave, lblStyle);
		lblSave.setFontScale(0.6f);
		lblSave.setTouchable(Touchable.disabled);
		// Same centring by scaled width as the controls title, here at scale 0.6.
		float lblX = (modalBkgImg.getWidth()/2f) - ((lblSave.getWidth()*lblSave.getFontScaleX())/2f);
		float lblY = modalBkgImg.getTop() - Tools.dipToPixel(150);
		lblSave.setPosition(lblX, lblY);
		
		modal.addActor(lblSave);
        
		// Adds modal to group
        modalGroup.addActor(modal);
        
        // Adds to stage
        pStage.addActor(modalGroup);
	}
	
	/**
	 * Hides generic modal
	 * @param pStage
	 */
	public static void hideGenericModal(Stage pStage) {
		// Utility vars
		Actor modal;
		
		// Erase modal generic
		modal = pStage.getRoot().findActor("modal_generic");
		// The generic modal never hides itself, so the caller's own listeners have to call this to
		// remove it.
		if (modal != null) {
			modal.remove();
		}
	}
	
	/**
	 * Shows a generic modal. You can define text, OK listener and cancel listener
	 * @param pStage
	 * @param pText
	 * @param pOkListener
	 * @param pCancelListener
	 */
	public static void showGenericModal(Stage pStage, String pText, ClickListener pOkListener, ClickListener pCancelListener) {
		// Final modal
		Group modalGroup = new Group();
		// Must match the name hideGenericModal looks up.
		modalGroup.setName("modal_generic");
		
        // Creates an overlayer
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				new Color(0f, 0f, 0f, 0.5f));
        modalGroup.addActor(overlayerActor);
		
		// Creates modal background
        Image modalBkgImg = new Image(AssetsHandler.findRegion("menu_modal_bkg"));

        // Creates OK button
        ImageButton btnOk =
			new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_ok")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_ok_over")));
		btnOk.setPosition(Tools.dipToPixel(150), Tools.dipToPixel(100));
		// The caller's listener is attached as given; this method adds no hiding behaviour of its
		// own.
		btnOk.addListener(pOkListener);
		
		// Creates cancel button
		ImageButton btnCancel = 
			new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_cancel")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_cancel_over")));
		btnCancel.setPosition(Tools.dipToPixel(410), Tools.dipToPixel(100));
		btnCancel.addListener(pCancelListener);
		
		// Creates close button
		ImageButton btnClose =  new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close")),
				new TextureRegionDrawable(AssetsHandler.findRegion("menu_modal_btn_close_over")));
		// The close button reuses the cancel listener, so closing and cancelling behave
		// identically.
		btnClose.addListener(pCancelListener);
		btnClose.setPosition(modalBkgImg.getRight() - Tools.dipToPixel(70), modalBkgImg.getTop() - Tools.dipToPixel(70));

        // Defines modal position
        float modalX = (pStage.getWidth()/2) - (modalBkgImg.getWidth()/2);
        float modalY = (pStage.getHeight()/2) - (modalBkgImg.getHeight()/2);

        // New group for modal
        Group modal = new Group();
        modal.setPosition(modalX, modalY);
        
        modal.addActor(modalBkgImg);
        
        // Adapts modal buttons
        if (pOkListener != null) {
        	// OK is added to the panel only when an OK listener was given.
        	modal.addActor(btnOk);
        }

        // Cancel and close appear together. Otherwise OK is moved to the horizontal centre; for
        // example, an 800-wide background and a 200-wide button give x = 400 - 100 = 300.
        if (pCancelListener != null) {
            modal.addActor(btnCancel);
            modal.addActor(btnClose);
        } else {
        	// OK is centerd
        	btnOk.setPosition(modalBkgImg.getWidth()/2 - btnOk.getWidth()/2, Tools.dipToPixel(100));
        }

        // Fixes the text
        String strText = pText.toLowerCase();
		// pText is lowercased on the line above, so it must not be null.
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_clear_56.fnt");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label lblText = new Label(strText, lblStyle);
		// The text box keeps 50 dip margins left and right and starts 120 dip up, above the
		// buttons.
		lblText.setBounds(
				Tools.dipToPixel(50), 
				Tools.dipToPixel(120), 
				modalBkgImg.getWidth() - Tools.dipToPixel(100), 
				modalBkgImg.getHeight() - Tools.dipToPixel(80));
		lblText.setAlignment(Align.center);
		lblText.setTouchable(Touchable.disabled);
		lblText.setWrap(true);
		
		modal.addActor(lblText);
        
		// Add to root group
        modalGroup.addActor(modal);

        // Add to stage
        pStage.addActor(modalGroup);
	}

	/**
	 * Hides pause message in gameplay screens
	 * @param pStage
	 * @param pCloseCallback
	 */
	public static void hidePauseModal(Stage pStage, final Callback<Void> pCloseCallback) {
		// Declared final so the Runnable below can capture it, because removal waits until the
		// title bar has slid away.
		final Actor modalPause;
		Actor overlayer;
		Actor titleBar;

		// Offset for buttons in menu bar
		final float yButtonsOffset = Tools.dipToPixel(90);
		
		// Play theme again and destroy modal
		Music music = Tools.getThemeGameplayMusic();
		// Resumes the gameplay theme that showPauseModal paused.
		SoundsPlayer.getInstance().playMusic(music);

		// Takes the first actor named overlayer. The win and lose modals use the same name, so
		// with several modals open, the first match is the one faded.
		overlayer = pStage.getRoot().findActor("overlayer");
		
		if (overlayer != null) {
			// Fades to transparent over the same 0.5 s as the slide. The overlay stays attached
			// until its parent group is removed.
			overlayer.addAction(Actions.color(Color.CLEAR, 0.5f));
		}
		
		modalPause = pStage.getRoot().findActor("modal_pause");

		titleBar = pStage.getRoot().findActor("titlebar");
		
		// The slide is scheduled only if the title bar exists, and removal and the callback run
		// only at the end of that slide. With no title bar the modal stays and the callback is not
		// called.
		if (titleBar != null) {
			// Moves the bar back to the off-screen start used by showPauseModal, stage height plus
			// the 90-dip offset, so the buttons hanging below the bar also leave the screen.
			titleBar.addAction(
					Actions.sequence(
						Actions.moveTo(0, pStage.getHeight() + yButtonsOffset, 0.5f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								// Removing the whole modal_pause group also removes the overlay
								// and the title bar.
								modalPause.remove();
								
								// Notifies pause end
								if (pCloseCallback != null) {
									// Runs only after the 0.5 s slide completes, so the caller
									// resumes after the animation.
									pCloseCallback.onCallback(null);
								}
								
							}
						})
					)
			);
		}
	}
	
	/**
	 * Show pause message in gameplay screens
	 * @param pStage
	 * @param pCloseCallback
	 */
	public static void showPauseModal(final Stage pStage, final Callback<Void> pCloseCallback) {

		// Offset for buttons in menu bar
		float yButtonsOffset = Tools.dipToPixel(90);

		// Create final group
		Group modalGroup = new Group();
		// Must match the name hidePauseModal looks up.
		modalGroup.setName("modal_pause");
		
		// Pauses music
		Music music = Tools.getThemeGameplayMusic();
		// Pauses rather than stops, so hidePauseModal can resume the same theme with playMusic.
		SoundsPlayer.getInstance().pauseMusic(music);

        // Create and add a transparent fullscreen button to prevent 
        // all events reaching the screen underneath,
        // and to close modal and allow game pause
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				Color.CLEAR);
		// Named so hidePauseModal can find it and fade it out.
		overlayerActor.setName("overlayer");
		// Starts clear and darkens to 50% black over 0.5 s, the same duration as the bar's slide.
		overlayerActor.addAction(Actions.color(new Color(0f, 0f, 0f, 0.5f), 0.5f));
        // Tapping anywhere outside the bar closes the pause, just as the close button does.
        overlayerActor.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hide pause modal
				ModalsHelper.hidePauseModal(pStage, pCloseCallback);
			}
			
		});
        
        modalGroup.addActor(overlayerActor);
		
		// Creates title bar
		Group titleBarGroup = new Group();
		// Named so hidePauseModal can find it and slide it out.
		titleBarGroup.setName("titlebar");
		
		// The nine-patch keeps 2 pixels unstretched on the left and right and has no fixed top or
		// bottom, so the bar can be widened to the stage width without distorting its side edges.
		NinePatchDrawable bkgDrawable = new NinePatchDrawable(
				new NinePatch(
						AssetsHandler.findRegion("gameplay_modals_bkg"), 
						2, 2, 0, 0));
		Image modalBkgImg = new Image(bkgDrawable);
		modalBkgImg.setWidth(pStage.getWidth());
		titleBarGroup.addActor(modalBkgImg);
		
		Image titleBarImg = new Image(AssetsHandler.findRegion("gameplay_modals_titlebar"));
		// Centred horizontally and flush with the bar's top: x = (barWidth - imageWidth) / 2, y =
		// barHeight - imageHeight.
		titleBarImg.setPosition(modalBkgImg.getWidth()/2 - titleBarImg.getWidth()/2, modalBkgImg.getHeight() - titleBarImg.getHeight()); 
		titleBarGroup.addActor(titleBarImg);
		
		Image drops1Img = new Image(AssetsHandler.findRegion("gameplay_modals_drops1"));
		drops1Img.setPosition(Tools.dipToPixel(60), Tools.dipToPixel(120));
		titleBarGroup.addActor(drops1Img);

		Image drops2Img = new Image(AssetsHandler.findRegion("gameplay_modals_drops2"));
		drops2Img.setPosition(modalBkgImg.getWidth() - Tools.dipToPixel(180), Tools.dipToPixel(40));
		titleBarGroup.addActor(drops2Img);

		ImageButton btnLevels = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnlevels")), 
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnlevels_over")));
        btnLevels.addListener(mLevelsListener);
        // A negative y hangs the buttons 90 dip below the bar's bottom edge, so they slide in and
        // out together with it.
        btnLevels.setPosition(Tools.dipToPixel(425), -yButtonsOffset); 
		titleBarGroup.addActor(btnLevels);
		
		// Buttons with linked state (Music On/Music Off)
		final String btnPrefix = "gameplay_modals_btnsound";
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// The region name is the prefix plus the lowercased state name; for example, a state named
		// X selects gameplay_modals_btnsoundx, with gameplay_modals_btnsoundx_over as the pressed
		// image.
		final String soundsStateRegion = btnPrefix + soundsState.toString().toLowerCase();
        ImageButton btnSound = new ImageButton(
        		new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)), 
        		new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion + "_over")));
        // The listener gets the same prefix that was used to build these region names.
        btnSound.addListener(ListenersUtil.getSoundsListener(btnPrefix));
        btnSound.setPosition(Tools.dipToPixel(625), -yButtonsOffset);
		titleBarGroup.addActor(btnSound);

        ImageButton btnReload = new ImageButton(
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnreload")), 
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnreload_over")));
		btnReload.addListener(mReloadLevelListener);
		btnReload.setPosition(Tools.dipToPixel(825), -yButtonsOffset);
		titleBarGroup.addActor(btnReload);
		
		ImageButton btnClose = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnclose")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnclose_over")));
		btnClose.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hide pause modal
				ModalsHelper.hidePauseModal(pStage, pCloseCallback);
			}
		});
		// Placed flush with the bar's top-right corner, using the button's own size.
		btnClose.setPosition(modalBkgImg.getRight() - btnClose.getWidth(), modalBkgImg.getTop() - btnClose.getHeight());
		titleBarGroup.addActor(btnClose);
		
		// Creates message for title
		Level level = LevelsManager.getCurrentLevel();
		String sKeyName = LevelsManager.getScenarioKeyName();
		// Reads as the localized scenario name, a dash and the level number; for example, level 3
		// ends in " - 3". Unlike most modal texts, it is not lowercased.
		String strTitle = LanguagesManager.getInstance().getString(sKeyName) + " - " + level.getNumber();
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_shadow_40.fnt");
	    Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
	    Label lblTitle = new Label(strTitle, lblStyle);
	    lblTitle.setPosition(titleBarImg.getX(), titleBarImg.getY());
	    lblTitle.setWidth(titleBarImg.getWidth());
	    lblTitle.setAlignment(Align.center);
	    // A Label multiplies its actor colour with the style's white font colour, so this tints
	    // only the title.
	    lblTitle.setColor(new Color(0.83f, 0.74f, 0.83f, 1.0f));
		titleBarGroup.addActor(lblTitle);
		
		// Creates random quote or advice
		String strAdvice = Tools.getQuoteOrAdvice();
		// Shares the title's style but not its tint, because the tint was set on the title actor
		// rather than on the style.
		Label lblAdvice = new Label(strAdvice, lblStyle);
		// The box leaves 200 dip on the left and right of the stage and is 250 dip tall.
		lblAdvice.setBounds(
				Tools.dipToPixel(200),
				Tools.dipToPixel(50), 
				pStage.getWidth() - Tools.dipToPixel(400),
				Tools.dipToPixel(250));
		lblAdvice.setWrap(true);
		lblAdvice.setAlignment(Align.center);
		lblAdvice.setTouchable(Touchable.disabled);
		
		titleBarGroup.addActor(lblAdvice);
		
		// Animates title bar and adds to root group
		titleBarGroup.setY(pStage.getHeight() + yButtonsOffset);
		// The bar starts above the stage by the button offset, so the hanging buttons are hidden
		// too. It then slides down for 0.5 s until its bottom sits at stageHeight - barHeight.
		titleBarGroup.addAction(Actions.moveTo(0, pStage.getHeight() - modalBkgImg.getHeight(), 0.5f));
		modalGroup.addActor(titleBarGroup);
		
		// Adds group to stage
		pStage.addActor(modalGroup);
	}
	
	/**
	 * Show win modal in gameplay screens
	 * @param pStage
	 * @param pLevel
	 * @param pHasPlant
	 */
	public static void showWinModal(final Stage pStage, Level pLevel, final Boolean pHasPlant) {

		// Offset for buttons in menu bar
		float yButtonsOffset = Tools.dipToPixel(90);

		// Create final group
		final Group modalGroup = new Group();
		// canBacktoMenu looks for this name.
		modalGroup.setName("modal_win");
		
		// Pauses music
		Music music = Tools.getThemeGameplayMusic();
		// Win and lose pause the theme like the pause modal, but neither has a path here that
		// resumes it.
		SoundsPlayer.getInstance().pauseMusic(music);

        // Create and add a transparent fullscreen button to prevent 
        // all events reaching the screen underneath
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				Color.CLEAR);
		overlayerActor.setName("overlayer");
		// Darkens like the pause overlay, but has no click listener, so tapping outside does not
		// dismiss the result.
		overlayerActor.addAction(Actions.color(new Color(0f, 0f, 0f, 0.5f), 0.5f));
        
        modalGroup.addActor(overlayerActor);
		
		// Creates title bar
		NinePatchDrawable bkgDrawable = new NinePatchDrawable(
				new NinePatch(
						AssetsHandler.findRegion("gameplay_modals_bkg"), 
						2, 2, 0, 0));
		Image modalBkgImg = new Image(bkgDrawable);
		modalBkgImg.setWidth(pStage.getWidth());
		// Unlike the pause modal, the bar pieces are added straight to modalGroup, so the whole
		// group, overlay included, slides.
		modalGroup.addActor(modalBkgImg);
		
		Image titleBarImg = new Image(AssetsHandler.findRegion("gameplay_modals_titlebar"));
		titleBarImg.setPosition(modalBkgImg.getWidth()/2 - titleBarImg.getWidth()/2, modalBkgImg.getHeight() - titleBarImg.getHeight()); 
		modalGroup.addActor(titleBarImg);
		
		ImageButton btnLevels = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnlevels")), 
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnlevels_over")));
        btnLevels.addListener(mLevelsListener);
        // Four buttons spaced 200 dip apart, from 275 to 875 dip.
        btnLevels.setPosition(Tools.dipToPixel(275), -yButtonsOffset); 
		modalGroup.addActor(btnLevels);
		
		// Buttons with linked state (Music On/Music Off)
		final String btnPrefix = "gameplay_modals_btnsound";
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		final String soundsStateRegion = btnPrefix + soundsState.toString().toLowerCase();
        ImageButton btnSound = new ImageButton(
        		new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)), 
        		new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion + "_over")));
        btnSound.addListener(ListenersUtil.getSoundsListener(btnPrefix));
        btnSound.setPosition(Tools.dipToPixel(475), -yButtonsOffset);
		modalGroup.addActor(btnSound);

        ImageButton btnReload = new ImageButton(
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnreload")), 
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnreload_over")));
		btnReload.addListener(mReloadLevelListener);
		btnReload.setPosition(Tools.dipToPixel(675), -yButtonsOffset);
		modalGroup.addActor(btnReload);
		
		ImageButton btnNext = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnnext")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnnext_over")));
		// Shared listener that may show an interstitial ad before advancing.
		btnNext.addListener(mNextLevelListener);
		btnNext.setPosition(Tools.dipToPixel(875), -yButtonsOffset);
		modalGroup.addActor(btnNext);
		
		// Creates message for title
		String strWin = LanguagesManager.getInstance().getString("modal_win").toLowerCase();
		BitmapFont winFont = AssetsHandler.getFont("huggable_yellow_90.fnt");
		Label lblWin = new Label(strWin, new Label.LabelStyle(winFont, Color.WHITE));
		// Full stage width with centre alignment centres the heading horizontally, 190 dip above
		// the bar's bottom.
		lblWin.setPosition(0, Tools.dipToPixel(190));
		lblWin.setWidth(pStage.getWidth());
		lblWin.setAlignment(Align.center);
		modalGroup.addActor(lblWin);
		
		// Creates message for title
		Level level = LevelsManager.getCurrentLevel();
		String sKeyName = LevelsManager.getScenarioKeyName();
		String strTitle = LanguagesManager.getInstance().getString(sKeyName) 
				+ " - " + level.getNumber();
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_shadow_40.fnt");
	    Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
	    Label lblTitle = new Label(strTitle, lblStyle);
	    lblTitle.setPosition(titleBarImg.getX(), titleBarImg.getY());
	    lblTitle.setWidth(titleBarImg.getWidth());
	    lblTitle.setAlignment(Align.center);
	    lblTitle.setColor(new Color(0.83f, 0.74f, 0.83f, 1.0f));
		modalGroup.addActor(lblTitle);
		
		// Creates random quote
		String strAdvice = Tools.getQuoteForBound(bmpFont, pStage.getWidth() - Tools.dipToPixel(600), Tools.dipToPixel(100));
		// Tools picks the quote using the font and a box of stage width minus 600 dip by 100 dip,
		// while the label itself gets a larger box.
		Label lblAdvice = new Label(strAdvice, lblStyle);
		lblAdvice.setBounds(
				Tools.dipToPixel(200), 
				Tools.dipToPixel(5), 
				pStage.getWidth() - Tools.dipToPixel(400),
				Tools.dipToPixel(230));
		lblAdvice.setWrap(true);
		lblAdvice.setAlignment(Align.center);
		lblAdvice.setTouchable(Touchable.disabled);
		
		modalGroup.addActor(lblAdvice);
		
		// Animates title bar and adds to root group
		modalGroup.setY(pStage.getHeight() + yButtonsOffset);
		// The run action comes last in the sequence, so the leaf is created only after the 0.5 s
		// slide ends.
		modalGroup.addAction(
				Actions.sequence(
					Actions.moveTo(0, pStage.getHeight() - modalBkgImg.getHeight(), 0.5f),
					Actions.run(new Runnable() {
						
						@Override
						public void run() {
							// Shows a leaf when the level has a plant
							if (pHasPlant != null) {
								// pHasPlant has three states: null shows no leaf, TRUE plays the
								// green animation with false, and FALSE plays the red one with
								// true.
								LeaveActor leaveActor = new LeaveActor();
								leaveActor.setPosition(Tools.dipToPixel(1150), Tools.dipToPixel(255));

								if (pHasPlant == Boolean.TRUE) {
									leaveActor.setAnimation("green", false);
								}
								else if (pHasPlant == Boolean.FALSE) {
									leaveActor.setAnimation("red", true);
								}
								
								// Added once the group has reached its final position; as a child
								// of that group, it then moves with it.
								modalGroup.addActor(leaveActor);
							}
			            	
						}
					})
				)
		);
		
		// Adds group to stage
		pStage.addActor(modalGroup);
	}
	
	/**
	 * Shows lose modal in gameplay screens
	 * @param pStage
	 * @param pLevel
	 */
	public static void showLoseModal(Stage pStage, Level pLevel) {

		// Offset for buttons in menu bar
		float yButtonsOffset = Tools.dipToPixel(90);

		// Create final group
		Group modalGroup = new Group();
		// canBacktoMenu looks for this name.
		modalGroup.setName("modal_lose");
		
		// Pauses music
		Music music = Tools.getThemeGameplayMusic();
		SoundsPlayer.getInstance().pauseMusic(music);

        // Create and add a transparent fullscreen button to prevent 
        // all events reaching the screen underneath
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, pStage.getWidth(), pStage.getHeight(),
				Color.CLEAR);
		overlayerActor.setName("overlayer");
		// No click listener, so as with the win modal, tapping outside does nothing.
		overlayerActor.addAction(Actions.color(new Color(0f, 0f, 0f, 0.5f), 0.5f));
        
        modalGroup.addActor(overlayerActor);
		
		// Creates title bar
		NinePatchDrawable bkgDrawable = new NinePatchDrawable(
				new NinePatch(
						AssetsHandler.findRegion("gameplay_modals_bkg"), 
						2, 2, 0, 0));
		Image modalBkgImg = new Image(bkgDrawable);
		modalBkgImg.setWidth(pStage.getWidth());
		modalGroup.addActor(modalBkgImg);
		
		Image titleBarImg = new Image(AssetsHandler.findRegion("gameplay_modals_titlebar"));
		titleBarImg.setPosition(modalBkgImg.getWidth()/2 - titleBarImg.getWidth()/2, modalBkgImg.getHeight() - titleBarImg.getHeight()); 
		modalGroup.addActor(titleBarImg);
		
		ImageButton btnLevels = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnlevels")), 
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnlevels_over")));
        btnLevels.addListener(mLevelsListener);
        // With no next button, the three buttons use the pause layout at 425, 625 and 825 dip.
        btnLevels.setPosition(Tools.dipToPixel(425), -yButtonsOffset); 
		modalGroup.addActor(btnLevels);
		
		// Buttons with linked state (Music On/Music Off)
		final String btnPrefix = "gameplay_modals_btnsound";
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		final String soundsStateRegion = btnPrefix + soundsState.toString().toLowerCase();
        ImageButton btnSound = new ImageButton(
        		new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)), 
        		new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion + "_over")));
        btnSound.addListener(ListenersUtil.getSoundsListener(btnPrefix));
        btnSound.setPosition(Tools.dipToPixel(625), -yButtonsOffset);
		modalGroup.addActor(btnSound);

        ImageButton btnReload = new ImageButton(
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnreload")), 
        		new TextureRegionDrawable(AssetsHandler.findRegion("gameplay_modals_btnreload_over")));
		btnReload.addListener(mReloadLevelListener);
		btnReload.setPosition(Tools.dipToPixel(825), -yButtonsOffset);
		modalGroup.addActor(btnReload);
		
		// Creates message for title
		String strLose = LanguagesManager.getInstance().getString("modal_lose").toLowerCase();
		BitmapFont loseFont = AssetsHandler.getFont("huggable_yellow_90.fnt");
		Label lblLose = new Label(strLose, new Label.LabelStyle(loseFont, Color.WHITE));
		lblLose.setPosition(0, Tools.dipToPixel(190));
		lblLose.setWidth(pStage.getWidth());
		lblLose.setAlignment(Align.center);
		modalGroup.addActor(lblLose);
		
		// Creates message for title
		Level level = LevelsManager.getCurrentLevel();
		String sKeyName = LevelsManager.getScenarioKeyName();
		String strTitle = LanguagesManager.getInstance().getString(sKeyName) + " - " + level.getNumber();
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_shadow_40.fnt");
	    Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
	    Label lblTitle = new Label(strTitle, lblStyle);
	    lblTitle.setPosition(titleBarImg.getX(), titleBarImg.getY());
	    lblTitle.setWidth(titleBarImg.getWidth());
	    lblTitle.setAlignment(Align.center);
	    lblTitle.setColor(new Color(0.83f, 0.74f, 0.83f, 1.0f));
		modalGroup.addActor(lblTitle);
		
		// Creates random quote
		String strAdvice = Tools.getQuoteForBound(bmpFont, pStage.getWidth() - Tools.dipToPixel(600), Tools.dipToPixel(100));
		Label lblAdvice = new Label(strAdvice, lblStyle);
		lblAdvice.setBounds(
				Tools.dipToPixel(200), 
				Tools.dipToPixel(5), 
				pStage.getWidth() - Tools.dipToPixel(400),
				Tools.dipToPixel(230));
		lblAdvice.setWrap(true);
		lblAdvice.setAlignment(Align.center);
		lblAdvice.setTouchable(Touchable.disabled);
		
		modalGroup.addActor(lblAdvice);
		
		// Animates title bar and adds to root group
		modalGroup.setY(pStage.getHeight() + yButtonsOffset);
		// A one-step sequence with no completion action, unlike the win modal's leaf step.
		modalGroup.addAction(
				Actions.sequence(
					Actions.moveTo(0, pStage.getHeight() - modalBkgImg.getHeight(), 0.5f)));
		
		// Adds group to stage
		pStage.addActor(modalGroup);
	}

	/**
	 * Checks if currently a win or lose modals is shown
	 * @param pStage
	 */
	public static boolean canBacktoMenu(Stage pStage) {
		// True while a win or lose group is anywhere in the stage tree; the pause modal does not
		// count. No method in this class removes those two groups.
		return pStage.getRoot().findActor("modal_win") != null ||
				pStage.getRoot().findActor("modal_lose") != null;
	}
}
