/*
 * Builds the title menu and the level-select screen as two scene2d stages and switches between
 * them. `mStageRender` says which stage is drawn and gets input, and `goToLevels`, `goToPromoPage`
 * and `backToMain` change it. The level grid is laid out from progress saved in preferences and
 * placed in a `HorizontalSlidingPane`. `render` follows the pane's current page to swap the forest
 * and lab backgrounds, the title, the promo image and the page dots. `show` rebuilds the level
 * stage each time, so box states reflect progress made in other screens.
 */
package com.lordalin.tinyhope.screens;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tinyhope.Callback;
import com.lordalin.tinyhope.GamePlayScreen;
import com.lordalin.tinyhope.LevelGenerator;
import com.lordalin.tinyhope.model.FadeMusic;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.LanguagesManager;
import com.lordalin.tinyhope.util.LevelsManager;
import com.lordalin.tinyhope.util.ListenersUtil;
import com.lordalin.tinyhope.util.ModalsHelper;
import com.lordalin.tinyhope.util.MusicTweenAccessor;
import com.lordalin.tinyhope.util.NotificationService;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.SoundsPlayer;
import com.lordalin.tinyhope.util.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;

public class MenuScreen implements Screen {
	
	/**
	 * Actor names used to find actors with `findActor` later, so each must match the `setName`
	 * call that tags the actor.
	 */
	private static final String SLIDING_PANEL = "slidingMenu";
	private static final String BTN_LEFT = "btn_left";
	private static final String BTN_RIGHT = "btn_right";
	private static final String BG_LAB = "bgLab";
	
	/**
	 * `mStageMain` and `mStageLevels` are built once and disposed together; `mStageRender` only
	 * points at one of them and is never disposed on its own.
	 */
	private Stage mStageMain;
	private Stage mStageLevels;
	private Stage mStageRender;
	/**
	 * Starts at -1 so the first rendered page never equals it, and the dots and backdrop get set
	 * on that first frame.
	 */
	private int mPreviousSection = -1;
	
	/**
	 * `populateStageLevels` finishes with `goToLastLevelMade`, which looks the sliding pane up in
	 * `mStageLevels`, so both stages must exist before the populate calls.
	 */
	public MenuScreen() {
		
		LevelsManager.initialize();
		
		Tween.registerAccessor(FadeMusic.class, new MusicTweenAccessor());
		// Catching the back key stops Android from closing the app, so the stages' `keyDown`
		// overrides can handle it.
		Gdx.input.setCatchBackKey(true);
		
		mStageMain = new Stage() {
			@Override
			public boolean keyDown(int keyCode) {
				// Back or Delete closes at most one modal per press, checked in the order
				// controls, plants, generic, exit; only with none open does it open the exit
				// modal, so a second press on the exit modal closes it.
				if ((keyCode==Keys.BACK) || (keyCode==Keys.DEL)) {
					if (this.getRoot().findActor("modal_controls")!=null) {
						ModalsHelper.hideControlsModal(mStageMain, null);
					} else  if (this.getRoot().findActor("modal_plants")!=null) {
						ModalsHelper.hidePlantsModal(mStageMain);
					} else  if (this.getRoot().findActor("modal_generic")!=null) {
						ModalsHelper.hideGenericModal(mStageMain);
					} else  if (this.getRoot().findActor("modal_exit")!=null) {
						ModalsHelper.hideExitModal(mStageMain);
					} else {
						ModalsHelper.showExitModal(mStageMain);
					}
				}
				// The key is still passed to the base `Stage` so other actors' listeners also
				// receive it.
				return super.keyDown(keyCode);
			}
		};
		// The `true` flag keeps the aspect ratio, so the stage can be wider than the baseline; the
		// `xOffset` values below center the layout inside that extra width.
		mStageMain.setViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, true);
		
		mStageLevels = new Stage() {
			@Override
			public boolean keyDown(int keyCode) {
				if ((keyCode==Keys.BACK) || (keyCode==Keys.DEL)) {
					// On the level screen, Back or Delete always returns to the main menu.
					backToMain();
				}
				return super.keyDown(keyCode);
			}
		};
		mStageLevels.setViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, true);
		
		mStageRender = mStageMain;
		
		populateStageMain();
		populateStageLevels();
		
		// When the rate modal appears, the notification message is skipped so two modals are not
		// stacked on the first screen.
		boolean showRate = checkRateModal();
		if (!showRate) {
			NotificationService.getInstance().proccessNotificationMessage(mStageMain);
		}
	}
	
	public void populateStageMain() {
		
		// The nine-patch stretches the sky horizontally (2 px edges left and right, none top or
		// bottom) so it can fill the full stage width.
		NinePatch patchBckg = new NinePatch(AssetsHandler.findRegion("bckg_sky"), 2, 2, 0, 0);
		Image imgBckg = new Image(patchBckg);
		imgBckg.setWidth(mStageMain.getWidth());
		mStageMain.addActor(imgBckg);
		
		final Group centerGroup = new Group();
		centerGroup.setSize(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT);
		// Centers the baseline-sized group: if the stage were 120 units wider than the baseline,
		// `xOffset` would be 60.
		float xOffset = (mStageMain.getWidth()-centerGroup.getWidth())/2f;
		centerGroup.setPosition(xOffset, 0);
    	mStageMain.addActor(centerGroup);
    	
    	final Image imgBar = new Image(AssetsHandler.findRegion("diduknow_bar"));
    	// The bar sits centered and flush with the top of the group, because its y is the group
    	// height minus the bar height.
    	imgBar.setPosition((centerGroup.getWidth()-imgBar.getWidth())/2f, (centerGroup.getHeight()-imgBar.getHeight()));
    	imgBar.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Tints the bar while pressed and restores white on release, giving press feedback
				// to an `Image` that has no pressed drawable.
				event.getListenerActor().setColor(1f, .9f, .78f, 1);
				return super.touchDown(event, x, y, pointer, button);
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				event.getListenerActor().setColor(1f, 1f, 1f, 1);
				super.touchUp(event, x, y, pointer, button);
			}
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Ver página de facebook
				ModalsHelper.showGenericModal(mStageMain, LanguagesManager.getInstance().getString("modal_staytuned"), new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						Gdx.net.openURI("http://www.facebook.com/examplepage");
						ModalsHelper.hideGenericModal(mStageMain);
					}
				}, new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						ModalsHelper.hideGenericModal(mStageMain);
					}
				});
			}
		});
    	centerGroup.addActor(imgBar);
    	
    	BitmapFont bmpFont = AssetsHandler.getFont("huggable_clear_30.fnt");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		
		// The quote is chosen to fit a box 120 dip narrower than the bar and 65 dip tall; the
		// label below is given wider bounds (80 dip less than the bar).
		String strAdvice = Tools.getQuoteForBound(bmpFont, imgBar.getWidth()-Tools.dipToPixel(120), Tools.dipToPixel(65));
		Label lblAdvice = new Label(strAdvice, lblStyle);
		lblAdvice.setBounds(imgBar.getX()+Tools.dipToPixel(40), imgBar.getY()+Tools.dipToPixel(45), imgBar.getWidth()-Tools.dipToPixel(80), imgBar.getHeight()-Tools.dipToPixel(40));
		lblAdvice.setWrap(true);
		lblAdvice.setAlignment(Align.center);
		// Not touchable, so taps over the text reach the bar's listener underneath.
		lblAdvice.setTouchable(Touchable.disabled);
		lblAdvice.setColor(new Color(.14f, .23f, .31f, 1));
		centerGroup.addActor(lblAdvice);
		
		Image imgTitle = new Image(AssetsHandler.findRegion("tinyhope_title"));
		imgTitle.setPosition(Tools.dipToPixel(25), Tools.dipToPixel(280));
		centerGroup.addActor(imgTitle);
		
		TextureAtlas worldAtlas = AssetsHandler.getAtlas("world.atlas");
		final SpineActor worldActor = new SpineActor("spine/world.json", "start", Tools.dipToPixel(.35f), false, new TextureAtlas[]{worldAtlas});
		worldActor.setPosition(Tools.dipToPixel(950), Tools.dipToPixel(320));
		// A repeat count of -1 repeats forever, turning the globe 10 degrees clockwise each
		// second.
		worldActor.addAction(Actions.repeat(-1, Actions.rotateBy(-10,1)));
		worldActor.setAnimation("start", false, new AnimationState.AnimationStateListener() {
			@Override
			public void start(int trackIndex) {
			}
			
			@Override
			public void event(int trackIndex, Event event) {
			}
			
			@Override
			public void end(int trackIndex) {
			}
			
			@Override
			public void complete(int trackIndex, int loopCount) {
				// When the one-shot `start` animation completes, the globe switches to the looping
				// `loop` animation; the other callbacks are left empty.
				worldActor.setAnimation("loop", true);
			}
		});
		centerGroup.addActor(worldActor);
		
		ImageButton btnFacebook = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btncloud_fb")), new TextureRegionDrawable(AssetsHandler.findRegion("btncloud_fb_over")));
		btnFacebook.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Gdx.net.openURI("http://www.facebook.com/examplepage");
			}
		});
		btnFacebook.setPosition(Tools.dipToPixel(90), Tools.dipToPixel(60));
		centerGroup.addActor(btnFacebook);
		
		ImageButton btnInfo = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btncloud_info")), new TextureRegionDrawable(AssetsHandler.findRegion("btncloud_info_over")));
		btnInfo.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Gdx.net.openURI("http://www.studio.example/info");
			}
		});
		btnInfo.setPosition(Tools.dipToPixel(230), Tools.dipToPixel(60));
		centerGroup.addActor(btnInfo);
		
		ImageButton btnConfig = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btncloud_config")), new TextureRegionDrawable(AssetsHandler.findRegion("btncloud_config_over")));
		btnConfig.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Controles
				if (Gdx.app.getType()==Application.ApplicationType.Desktop) {
					ScreenManager.getInstance().pushScreen(new LevelGenerator());
				} else {
					ModalsHelper.showControlsModal(mStageMain, true, null);
				}
			}
		});
		btnConfig.setPosition(Tools.dipToPixel(370), Tools.dipToPixel(60));
		centerGroup.addActor(btnConfig);
		
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// The region name is built from the enum constant in lower case, so each `SoundsState`
		// value needs matching `btncloud_sound_<state>` and `_over` regions in the atlas.
		String soundsStateRegion = "btncloud_sound_"+soundsState.toString().toLowerCase();
		ImageButton btnSound = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)), new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion+"_over")));
		// Named so `updateSoundButton` can find it and swap its images.
		btnSound.setName("menu_btn_sound");
		btnSound.addListener(ListenersUtil.getSoundsListener("btncloud_sound_", getThemeMusic()));
		btnSound.setPosition(Tools.dipToPixel(510), Tools.dipToPixel(60));
		centerGroup.addActor(btnSound);
		
		if (!Configuration.fullVersion) {
			ImageButton btnBuy = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("menu_btnbuy")), new TextureRegionDrawable(AssetsHandler.findRegion("menu_btnbuy_over")));
			btnBuy.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					goToPromoPage();
				}
			});
			// In group coordinates this puts the button's right edge at the stage's right edge, by
			// undoing the group's `xOffset`.
			btnBuy.setPosition(mStageMain.getWidth()-btnBuy.getWidth()-xOffset, Tools.dipToPixel(565));
			centerGroup.addActor(btnBuy);
			Label lblBuy = new Label(LanguagesManager.getInstance().getString("buy_full"), lblStyle);
			lblBuy.setFontScale(1.4f);
			// The label is a child of the button, so the bounds are relative to the button and
			// keep a 10 dip margin on each side.
			lblBuy.setBounds(Tools.dipToPixel(10), 0, btnBuy.getWidth()-Tools.dipToPixel(20), btnBuy.getHeight());
			lblBuy.setWrap(true);
			lblBuy.setAlignment(Align.center);
			btnBuy.addActor(lblBuy);
		}
		
		ImageButton btnLeaf = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("menu_btnleaf")), new TextureRegionDrawable(AssetsHandler.findRegion("menu_btnleaf_over")));
		btnLeaf.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ModalsHelper.showPlantsModal(mStageMain);
			}
		});
		// A negative x undoes the group offset, pinning the leaf button to the stage's left edge
		// however wide the stage is.
		btnLeaf.setPosition(-xOffset, Tools.dipToPixel(100));
		centerGroup.addActor(btnLeaf);
		
		final ClickListener playListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				goToLevels();
			}
		};
		
		ImageButton btnPlay = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_play")), new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_play_over")));
		btnPlay.setPosition(Tools.dipToPixel(880), Tools.dipToPixel(255));
		btnPlay.addListener(playListener);
		centerGroup.addActor(btnPlay);
	}
	
	public void populateStageLevels() {
		// Preparamos los estilos para los elementos reutilizables en los iconos de los niveles.
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_clear_80.fnt");
		
		// Preparamos el listener para los iconos de los niveles.
		final ClickListener levelListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundsPlayer.getInstance().pauseMusic(getThemeMusic());
				// The level number is read back from the button's name, set from `lNumber` below,
				// so each level button's name must stay a plain integer.
				int levelNumber = Integer.valueOf(event.getListenerActor().getName());
				Level level = LevelsManager.getLevelByNumber(levelNumber);
				// Level 1 opens `StoryScreen` with the level; every other level goes straight to
				// `GamePlayScreen`.
				if (levelNumber==1) {
					ScreenManager.getInstance().pushScreen(new StoryScreen(level));
				} else {
					ScreenManager.getInstance().pushScreen(new GamePlayScreen(level));
				}
			}
		};
		
		// Fondo de la pantalla de niveles.
		// Primero el del bosque
		Image imgBgForest = new Image(AssetsHandler.findRegion("bckg_forest"));
		float bgForestOffset = (mStageLevels.getWidth()-imgBgForest.getWidth())/2f;
		imgBgForest.setPosition(bgForestOffset, 0);
		mStageLevels.addActor(imgBgForest);
		// Luego el del laboratorio
		Image imgBgLab = new Image(AssetsHandler.findRegion("bckg_lab"));
		float bgLabOffset = (mStageLevels.getWidth()-imgBgLab.getWidth())/2f;
		imgBgLab.setName(BG_LAB);
		// The lab backdrop starts fully transparent over the forest one and is only shown by alpha
		// changes in `goToLastLevelMade` and `render`.
		imgBgLab.setColor(1, 1, 1, 0);
		imgBgLab.setPosition(bgLabOffset, 0);
		mStageLevels.addActor(imgBgLab);
		
		// Grupo que contendrá el panel lateral y los botones
		final Group centerGroup = new Group();
		centerGroup.setSize(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT);
		float xOffset = (mStageLevels.getWidth()-centerGroup.getWidth())/2f;
		centerGroup.setPosition(xOffset, 0);
    	mStageLevels.addActor(centerGroup);
		
		final int levelsCount = LevelsManager.getCountLevels();
		// Rounds up so a partial last page still gets a page: with 40 levels and 12 per page,
		// ceil(3.33) gives 4 pages.
		final int pagesCount = MathUtils.ceil((float)levelsCount / Tools.LEVELS_PER_PAGE);
		final int maxPerLine = Tools.LEVELS_PER_LINE;
		
		// Preparamos el panel
		HorizontalSlidingPane slidingPanel = new HorizontalSlidingPane(mStageLevels.getWidth(), mStageLevels.getHeight(), new Callback<Integer>() {
			@Override
			public void onCallback(Integer pSection) {
				// The pane calls back with a page index, which hides the left arrow on the first
				// page and the right arrow on the last.
				updateArrows(pSection);
			}
		});
		slidingPanel.setName(SLIDING_PANEL);
		slidingPanel.setSpeed(Tools.dipToPixel(2500));
		slidingPanel.setFlingSpeed(Tools.dipToPixel(500));
		
		// Añadimos los widgets que contendrá cada página
		for (int section=0; section<pagesCount; section++) {
			// Index of the level just before this page's first box, so section 2 with 12 per page
			// starts at level 25.
			final int startLevel = section*Tools.LEVELS_PER_PAGE;
			Group xGroup = new Group();
			
			for (int i=0; i<Tools.LEVELS_PER_PAGE; i++) {
				// Boxes fill rows left to right: with 6 per line, i=7 gives column 1 of row 1.
				int iX = i%maxPerLine;
				int iY = i/maxPerLine;
				int lNumber = startLevel+i+1;
				
				// Desbloqueado si es el primero, si ya está completado
				// o si lo está alguno de los dos anteriores
				boolean levelUnlocked = lNumber==1 || Tools.isLevelCompleted(lNumber) || Tools.isLevelCompleted(lNumber-1) || Tools.isLevelCompleted(lNumber-2);
				
				String regName = "level_box_locked";
				// Completed boxes show as made; otherwise the box uses the same open rule as
				// `levelUnlocked`, so art and state agree before the limits below.
				if (Tools.isLevelCompleted(lNumber)) {
					regName = "level_box_made";
				} else if (lNumber==1 || Tools.isLevelCompleted(lNumber-1) || Tools.isLevelCompleted(lNumber-2)) {
					regName = "level_box";
				}
				// Without the full version, levels above 36 stay locked whatever the progress is,
				// and so do the boxes past the last level on a partly filled last page. The box art
				// and the listener both follow this.
				if ((!Configuration.fullVersion && lNumber>36) || lNumber>levelsCount) {
					regName = "level_box_locked";
					levelUnlocked = false;
				}
				
				// Locked boxes get no separate pressed image, so pressing them shows no change.
				String overRegName = levelUnlocked?regName+"_over":regName;
				
				ImageButton btnLevel = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion(regName)), new TextureRegionDrawable(AssetsHandler.findRegion(overRegName)));
				float boxXOffset = Tools.dipToPixel(125) + (btnLevel.getWidth()+Tools.dipToPixel(15))*iX;
				// Rows go downward from a 160 dip top margin; `iY+1` is used because y is the
				// box's bottom edge, so the first row sits one box height below the margin.
				float boxYOffset = mStageLevels.getHeight() - Tools.dipToPixel(160) - (btnLevel.getHeight()+Tools.dipToPixel(15))*(iY+1);
				
				btnLevel.setName(String.valueOf(lNumber));
				
				btnLevel.setPosition(boxXOffset, boxYOffset);
				// Locked boxes get no listener, so tapping them does nothing.
				if (levelUnlocked) {
					btnLevel.addListener(levelListener);
				}
				
				Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
				Label lblLevel = new Label(String.valueOf(lNumber), lblStyle);
				
				// The number label is a child of the box, centered across 130 dip at 55 dip up
				// from the box bottom.
				lblLevel.setPosition(0, Tools.dipToPixel(55));
				lblLevel.setAlignment(Align.center);
				lblLevel.setWidth(Tools.dipToPixel(130));
				
				btnLevel.addActor(lblLevel);
				
				xGroup.addActor(btnLevel);
				
			}
			
			slidingPanel.addWidget(xGroup);
		}
		
		centerGroup.addActor(slidingPanel);
		
		// Botón de volver
		ImageButton btnBack = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_back")), new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_back_over")));
		btnBack.setPosition(Tools.dipToPixel(20), Tools.dipToPixel(20));
		btnBack.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				backToMain();
			}
		});
		centerGroup.addActor(btnBack);
		
		// Título de la sección
		BitmapFont bmpTitleFont = AssetsHandler.getFont("huggable_stroke_100.fnt");
		Label.LabelStyle lblTitleStyle = new Label.LabelStyle(bmpTitleFont, Color.WHITE);
		Label lblTitle = new Label(LanguagesManager.getInstance().getString("scenario_forest"), lblTitleStyle);
		lblTitle.setName("labelTitle");
		lblTitle.setPosition(0, Tools.dipToPixel(675));
		lblTitle.setWidth(centerGroup.getWidth());
		lblTitle.setAlignment(Align.center);
		lblTitle.setTouchable(Touchable.disabled);
		centerGroup.addActor(lblTitle);
		
		// Botón izquierdo
		ImageButton btnLeft = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_left")), new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_left_over")));
		btnLeft.setName(BTN_LEFT);
		btnLeft.setPosition(Tools.dipToPixel(20), Tools.dipToPixel(650));
		btnLeft.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The dots are named from 1 and looked up by `calculateCurrentSection`'s result,
				// while `setDirectSection` and `updateArrows` use pages counted from 0. So minus 2
				// targets the previous page, and the right arrow below passes the same value
				// unchanged to target the next one.
				HorizontalSlidingPane sliderPanel = (HorizontalSlidingPane)mStageRender.getRoot().findActor(SLIDING_PANEL);
				int toSection = sliderPanel.calculateCurrentSection()-2;
				sliderPanel.setStopSection(toSection);
			}
		});
		centerGroup.addActor(btnLeft);
		
		// Botón derecho
		ImageButton btnRight = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_right")), new TextureRegionDrawable(AssetsHandler.findRegion("menu_btn_right_over")));
		btnRight.setName(BTN_RIGHT);
		btnRight.setPosition(Tools.dipToPixel(1097), Tools.dipToPixel(650));
		btnRight.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				HorizontalSlidingPane sliderPanel = (HorizontalSlidingPane)mStageRender.getRoot().findActor(SLIDING_PANEL);
				int toSection = sliderPanel.calculateCurrentSection();
				sliderPanel.setStopSection(toSection);
			}
		});
		centerGroup.addActor(btnRight);
		
		// Texto pidiendo la versión completa
		if (!Configuration.fullVersion) {
			Image imgPromo = new Image(AssetsHandler.findRegion("promo_full"));
			imgPromo.setName("imgPromo");
			imgPromo.addListener(new ClickListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					event.getListenerActor().setColor(.58f, .81f, .92f, 1);
					return super.touchDown(event, x, y, pointer, button);
				}
				
				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer,
						int button) {
					event.getListenerActor().setColor(1f, 1f, 1f, 1);
					super.touchUp(event, x, y, pointer, button);
				}
				
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The promo image links to the full-version address of the configured
					// provider.
					Gdx.net.openURI(Configuration.provider.uriFull);
				}
			});
			imgPromo.setVisible(false);
			imgPromo.setPosition(Tools.dipToPixel(110), Tools.dipToPixel(120));
			centerGroup.addActor(imgPromo);
		}
		
		// One dot per page, named `menu_dot_1` upward and spaced 45 dip apart; `render` finds them
		// by these names to mark the current page.
		for (int i=0; i<pagesCount; i++) {
			Image imgDotSmall = new Image(AssetsHandler.findRegion("menu_dot_small"));
			imgDotSmall.setName("menu_dot_"+(i+1));
			imgDotSmall.setPosition(Tools.dipToPixel(500+i*45), Tools.dipToPixel(90));
			centerGroup.addActor(imgDotSmall);
		}
		
		// Mostramos la página del último nivel completado
		goToLastLevelMade();
	}
	
	private void updateArrows(int pSection) {
		// Found by name, because the callback runs after `populateStageLevels` has built the pane.
		HorizontalSlidingPane sliderPanel = (HorizontalSlidingPane)mStageLevels.getRoot().findActor(SLIDING_PANEL);
		
		Actor btnLeft = mStageLevels.getRoot().findActor(BTN_LEFT);
		Actor btnRight = mStageLevels.getRoot().findActor(BTN_RIGHT);
		
		// Both arrows are shown first, then hidden at the ends; with a single page both end up
		// hidden.
		btnLeft.setVisible(true);
		btnRight.setVisible(true);
		
		if (pSection==0) {
			btnLeft.setVisible(false);
		}
		if (pSection==sliderPanel.getSectionsCount()-1) {
			btnRight.setVisible(false);
		}
	}
	
	private void goToLevels() {
		// Only the drawn stage and the input target change; the level stage keeps its layout and
		// page.
		mStageRender = mStageLevels;
		Gdx.input.setInputProcessor(mStageRender);
	}
	
	private void goToLastLevelMade() {
		final HorizontalSlidingPane sliderPanel = (HorizontalSlidingPane)mStageLevels.getRoot().findActor(SLIDING_PANEL);
		// Leemos de las preferencias el último nivel completado
		Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
		// Last finished level plus one gives the page to open: with nothing saved it is level 1
		// and page 1; with 24 done and 12 per page, ceil(25/12) = 3.
		int nextLevel = prefs.getInteger(Constants.PREF_LAST_LEVEL_MADE, 0)+1;
		int currentSection = MathUtils.ceil((float)nextLevel / Tools.LEVELS_PER_PAGE);
		// La primera página es la n1, por tanto 0, etc.
		if (currentSection<=sliderPanel.getSectionsCount()) {
			sliderPanel.setDirectSection(currentSection-1);
		}
		// Pages 3 and 4 are the lab pages, so the backdrop is made opaque at once, without the
		// fade `render` uses when paging.
		if (currentSection==3 || currentSection==4) {
			Image imgBgLab = (Image)mStageLevels.getRoot().findActor(BG_LAB);
			Label lblTitle = (Label)mStageLevels.getRoot().findActor("labelTitle");
			imgBgLab.setColor(1, 1, 1, 1);
			lblTitle.setText(LanguagesManager.getInstance().getString("scenario_lab"));
			Image imgPromo = (Image)mStageLevels.getRoot().findActor("imgPromo");
			// `imgPromo` exists only without the full version, hence the null check.
			if (imgPromo!=null) {
				imgPromo.setVisible(true);
			}
		}
	}
	
	private void goToPromoPage() {
		final HorizontalSlidingPane sliderPanel = (HorizontalSlidingPane)mStageLevels.getRoot().findActor(SLIDING_PANEL);
		// Index 2 is the third page, the first lab page, where the full-version promo is shown.
		sliderPanel.setDirectSection(2);
		mStageRender = mStageLevels;
		Gdx.input.setInputProcessor(mStageRender);
	}
	
	private void backToMain() {
		Image imgPromo = (Image)mStageLevels.getRoot().findActor("imgPromo");
		// A visible promo means the lab pages are showing; resetting to the last finished level's
		// page undoes a jump made by `goToPromoPage`.
		if (imgPromo!=null && imgPromo.isVisible()) {
			goToLastLevelMade();
		}
		mStageRender = mStageMain;
		Gdx.input.setInputProcessor(mStageRender);
	}
	
	private Music getThemeMusic() {
		// Loaded through the shared asset manager, so the same `Music` instance is played, paused
		// and given to the sound listener.
		return AssetsHandler.assetManager.get("mfx/menu_theme.mp3", Music.class);
	}
	
	private boolean checkRateModal() {
		boolean shown = false;
		// Para mostrar el modal de rate, deberá ser la versión de Google Play,
		// no haber valorado aún y haber jugado ya un número de veces.
		if (Tools.isGooglePlay()) {
			Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
			boolean rated = prefs.getBoolean(Constants.PREF_STORE_RATED, false);
			int counterPlayed = prefs.getInteger(Constants.PREF_COUNTER_PLAYED, 1);
			int counterAppeared = prefs.getInteger(Constants.PREF_COUNTER_RATE_MODAL_APPEARANCES, 0);
			
			// Shown only when not yet rated, on every third play count, and at most twice: with 6
			// plays and 1 earlier showing it appears and the count becomes 2, after which it never
			// appears again.
			if (!rated && counterPlayed%3==0 && counterAppeared<2) {
				ModalsHelper.showRateModal(mStageMain);
				prefs.putInteger(Constants.PREF_COUNTER_RATE_MODAL_APPEARANCES, ++counterAppeared);
				// Flushed at once so the showing count is saved even if the app is closed right
				// away.
				prefs.flush();
				shown = true;
			}
		}
		
		return shown;
	}
	
	private void updateSoundButton() {
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		String soundsStateRegion = "btncloud_sound_"+soundsState.toString().toLowerCase();
		
		Drawable drawUp =  new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion));
		Drawable drawDown =  new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion+"_over"));
		
		ImageButton btnSound = (ImageButton)mStageMain.getRoot().findActor("menu_btn_sound");
		
		// The style is replaced rather than edited, with only the image up and down drawables set
		// for the current sound state; the sound state can change outside this screen, so `show`
		// calls this.
		btnSound.setStyle(new ImageButton.ImageButtonStyle(null, null, null, drawUp, drawDown, null));
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// Only the active stage is updated and drawn, so actions on the hidden stage pause until
		// it is shown again.
		mStageRender.act(delta);
		mStageRender.draw();
		
		// The pane exists only in the level stage, so on the main menu this is null and the page
		// tracking is skipped.
		HorizontalSlidingPane sliderPanel = (HorizontalSlidingPane)mStageRender.getRoot().findActor(SLIDING_PANEL);
		if (sliderPanel!=null) {
			int currentSection =  sliderPanel.calculateCurrentSection();
			if (mPreviousSection!=currentSection) {
				// Crossing from the lab pages (3 and up) to the forest ones fades the lab backdrop
				// out over half a second and hides the promo; the reverse crossing fades it in and
				// shows the promo.
				if (currentSection<=2 && mPreviousSection>=3) {
					Image imgBgLab = (Image)mStageRender.getRoot().findActor(BG_LAB);
					imgBgLab.addAction(Actions.fadeOut(.5f));
					Label lblTitle = (Label)mStageRender.getRoot().findActor("labelTitle");
					lblTitle.setText(LanguagesManager.getInstance().getString("scenario_forest"));
					Image imgPromo = (Image)mStageRender.getRoot().findActor("imgPromo");
					if (imgPromo!=null) {
						imgPromo.setVisible(false);
					}
				} else if (currentSection>=3 && mPreviousSection<=2) {
					Image imgBgLab = (Image)mStageRender.getRoot().findActor(BG_LAB);
					imgBgLab.addAction(Actions.fadeIn(.5f));
					Label lblTitle = (Label)mStageRender.getRoot().findActor("labelTitle");
					lblTitle.setText(LanguagesManager.getInstance().getString("scenario_lab"));
					Image imgPromo = (Image)mStageRender.getRoot().findActor("imgPromo");
					if (imgPromo!=null) {
						imgPromo.setVisible(true);
					}
				}
				
				// Every dot is reset to small before the current one is made big, so the dot for
				// the page just left does not stay big.
				for (int i=1; i<=sliderPanel.getSectionsCount(); i++) {
					Image imgDotSmall = (Image)mStageRender.getRoot().findActor("menu_dot_"+i);
					if (imgDotSmall!=null) {
						imgDotSmall.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("menu_dot_small")));
					}
				}
				Image imgDotBig = (Image)mStageRender.getRoot().findActor("menu_dot_"+currentSection);
				if (imgDotBig!=null) {
					imgDotBig.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("menu_dot_big")));
				}
				
				// Recording the page means the swaps above run once per page change, not on every
				// frame.
				mPreviousSection = currentSection;
			}
		}
	}

	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void show() {
		// Reattaches input to whichever stage was active, since another screen may have taken the
		// input processor.
		Gdx.input.setInputProcessor(mStageRender);
		
		SoundsPlayer.getInstance().playMusic(getThemeMusic());
		updateSoundButton();
		// Reset to 0 so the next rendered page counts as a change and the dots and backdrop are
		// redrawn after returning from another screen.
		mPreviousSection = 0;
		// The level stage is emptied and rebuilt so box states and the opening page reflect levels
		// finished since the last visit; this also runs `goToLastLevelMade` again.
		mStageLevels.clear();
		populateStageLevels();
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
		// `mStageRender` refers to one of these two stages, so disposing both covers it.
		mStageMain.dispose();
		mStageLevels.dispose();
	}

}
