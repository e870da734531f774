/*
 * Runs one playable level: it turns the Level's components into Box2D bodies and joints paired
 * with scene2d actors, steps the physics each frame, and reacts to contacts and button presses
 * until the level is won or lost. The constructor builds the background, HUD, level elements,
 * music and optional help, then installs a contact listener that keeps the character's sensor
 * counters, feeds force areas and calls lostGame or winGame. render applies the chosen controls
 * and advances physics through process, which uses a fixed timestep and interpolated actor poses.
 * It then calls updateComponents, which polls triggers with AABB queries and routes them through
 * turnOn and turnOff to joints, coolers, magnets, lasers, checkpoints and lights. Input, stepping
 * and the end-of-level modals share the flags mPaused and mFrozenGame, and mLevelBodies ties
 * bodies to the actors drawn for them.
 */
package com.lordalin.tinyhope;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJoint;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.PulleyJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.lordalin.tinyhope.enums.ActionResponse;
import com.lordalin.tinyhope.enums.RobotType;
import com.lordalin.tinyhope.model.Blob;
import com.lordalin.tinyhope.model.BodyObject;
import com.lordalin.tinyhope.model.ElementType;
import com.lordalin.tinyhope.model.ExpressionsManager;
import com.lordalin.tinyhope.model.ForceArea;
import com.lordalin.tinyhope.model.ForceAreasManager;
import com.lordalin.tinyhope.model.GameActor;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.model.LevelBodyElement;
import com.lordalin.tinyhope.model.LevelElement;
import com.lordalin.tinyhope.model.LevelJointElement;
import com.lordalin.tinyhope.model.LevelTriggerElement;
import com.lordalin.tinyhope.model.MainCharacter;
import com.lordalin.tinyhope.model.RepActor;
import com.lordalin.tinyhope.model.ToxicWaterActor;
import com.lordalin.tinyhope.screens.CheckpointActor;
import com.lordalin.tinyhope.screens.CoolerActor;
import com.lordalin.tinyhope.screens.LaserActor;
import com.lordalin.tinyhope.screens.MagnetActor;
import com.lordalin.tinyhope.screens.OverlayerActor;
import com.lordalin.tinyhope.screens.RobotActor;
import com.lordalin.tinyhope.screens.SpineActor;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ButtonQueryCallback;
import com.lordalin.tinyhope.util.Configuration;
import com.lordalin.tinyhope.util.Constants;
import com.lordalin.tinyhope.util.ControlManager;
import com.lordalin.tinyhope.util.FxHelper;
import com.lordalin.tinyhope.util.HelpManager;
import com.lordalin.tinyhope.util.LevelsManager;
import com.lordalin.tinyhope.util.ModalsHelper;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.SoundsPlayer;
import com.lordalin.tinyhope.util.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GamePlayScreen implements Screen {

	/**
	 * Solver iteration counts passed to World.step on every fixed step; raising them trades frame
	 * time for stiffer joints and contacts.
	 */
	private static final int velocityIterations = 8;
	private static final int positionIterations = 3;

	private Level mLevel;
	
	//Debugging
	private Box2DDebugRenderer mDebugRenderer;    
	
	private OrthographicCamera mCamera;
	
	private Stage mStageLevel;
	private Stage mStageBackground;
	private Stage mStageHUD;
	private Stage mStageHelp;

	private World mWorld;
	
	/**
	 * When false, process takes exactly one FIXED_TIMESTEP step per frame, whatever the real frame
	 * time, and does no interpolation.
	 */
	private boolean useFixedTimeStep = true;
	private float FIXED_TIMESTEP = 1.0f / 60.0f;
	/**
	 * Real time left over after whole fixed steps have been taken; after each process call it is
	 * below one FIXED_TIMESTEP.
	 */
	private float fixedTimestepAccumulator = 0f;
	/**
	 * The leftover time as a fraction of one step, in [0, 1); smoothStates uses it as the blend
	 * weight toward the newest body pose.
	 */
	private float fixedTimestepAccumulatorRatio = 0f; 
	
	/**
	 * Stays null until the player has picked a control scheme; while it is null, render keeps
	 * forcing mPaused to true.
	 */
	private ControlManager.ControlType mControlType;
	
	//The main character
	private MainCharacter mMainCharacter;
	/**
	 * Each entry pairs a physics body with the actor that resetSmoothStates and smoothStates move.
	 * The id, body and user-data lookups scan this list from the front, so the first match wins.
	 * Joints, joint anchors and the level's top and bottom bars are not in it.
	 */
	private ArrayList<BodyObject> mLevelBodies = new ArrayList<BodyObject>();
	/**
	 * Keyed by the joint's LevelElement, so turnOnJoint, turnOffJoint and updateMovingJoints can
	 * reach the Box2D joint from the level data.
	 */
	private HashMap<LevelElement, Joint> mLevelJoints = new HashMap<LevelElement, Joint>(); 
	/**
	 * Edge detector shared by all switch buttons: one push-down press toggles at most once, until
	 * the character stops pushing down while over a switch.
	 */
	private boolean mPushDownOneTime = false;
	
	private ForceAreasManager mForceAreasManager = new ForceAreasManager();
	/**
	 * Ids of elements that some trigger controls and that must start switched off; checkTurnables
	 * fills it while elements are created. An element targeted by several triggers appears once
	 * per trigger.
	 */
	private ArrayList<Long> mTurnableIds = new ArrayList<Long>();
	/**
	 * Ids of buttons whose initStateOn is set. createLevelElements turns them on, without sound,
	 * once everything else exists.
	 */
	private ArrayList<Long> mButtonsIdOn = new ArrayList<Long>();
	
	/**
	 * Set once by lostGame or winGame and not cleared in this class. It stops physics stepping,
	 * pausing, resuming and thermometer state changes; a reload builds a new screen instead.
	 */
	private boolean mFrozenGame;
	private boolean mPaused;
	
	/**
	 * Stays null unless a control type is known when createHelp runs, so every use below checks it
	 * for null.
	 */
	private HelpManager mHelpManager;
	
	/**
	 * Construction order matters. The HUD must exist before checkControl shows a modal on it, and
	 * the main character must exist before the contact listener or render touch it.
	 */
	public GamePlayScreen(Level pLevel) {
		
		mLevel = pLevel;
		
		// Draws bodies and inactive bodies only; render uses it only when Configuration.testMode
		// is on.
		mDebugRenderer = new Box2DDebugRenderer(true, false, false, true, false, false);
		
		mCamera = new OrthographicCamera(Tools.GAMEWORLD_WIDTH, Tools.GAMEWORLD_HEIGHT);
		
		// create the physics world
		mWorld = new World(new Vector2(0.0f, -10.0f), true);
		// process may take several steps in one frame. Forces applied once per frame must stay in
		// effect for all of them, so clearForces is called by hand after the loop.
		mWorld.setAutoClearForces(false);
		// The force-area manager gets the world gravity vector.
		mForceAreasManager.setGravity(mWorld.getGravity());
		
		mStageLevel = new Stage();
		// The level stage shares the world camera, so actors positioned in world units line up
		// with their bodies.
		mStageLevel.setCamera(mCamera);
		mStageLevel.setViewport(Tools.GAMEWORLD_WIDTH, Tools.GAMEWORLD_HEIGHT, true);
		
		mStageBackground = new Stage();
		mStageBackground.setViewport(Tools.GAMEWORLD_WIDTH, Tools.GAMEWORLD_HEIGHT, true);
		//create HUD
		mStageHUD = new Stage() {

			// Keys 1 to 3 pick gas, blob and solid through the same methods the thermometer uses.
			// Back or Delete returns to the menu when the open modal allows it; otherwise it
			// pauses, or resumes unless the game is frozen.
			@Override
			public boolean keyDown(int keyCode) {
				
				if (keyCode == Input.Keys.NUM_1) {
					Group thermoGroup = (Group)getRoot().findActor("thermoGroup");
					switchToGas(thermoGroup);
				} else if (keyCode == Input.Keys.NUM_2) {
					Group thermoGroup = (Group)getRoot().findActor("thermoGroup");
					switchToBlob(thermoGroup);
				} else if (keyCode == Input.Keys.NUM_3) {
					Group thermoGroup = (Group)getRoot().findActor("thermoGroup");
					switchToSolid(thermoGroup);
				} else if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.DEL) {
					// Inside this anonymous Stage, `this` is the HUD stage itself, which is what
					// ModalsHelper inspects.
					if (ModalsHelper.canBacktoMenu(this)) {
						ScreenManager.getInstance().popScreen();
					} else if (!mPaused) {
						pauseGamePlay();
					} else if (!mFrozenGame){
						resumeGamePlay();
					}
				}
				// Delegating to the Stage keeps normal keyboard-focus handling for HUD actors
				// after the shortcuts run.
				return super.keyDown(keyCode);
			}
			
		};
		// HUD and help use the baseline resolution, so buttons and the thermometer keep their size
		// whatever the world scale.
		mStageHUD.setViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, true);
		
		mStageHelp = new Stage();
		mStageHelp.setViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, true);
		
		// updateCamera treats this exact x position as "not yet moved" and snaps straight to the
		// character on the first update instead of easing.
		mCamera.position.set(Tools.GAMEWORLD_WIDTH / 2, Tools.GAMEWORLD_HEIGHT / 2, 0);
		
		createBackground();
		
		createHUD();
		
		createLevelElements();
		
		createSounds();
		
		// Help is built here only when controls are already chosen; otherwise the checkControl
		// callback builds it after the controls modal closes.
		if (ControlManager.getInstance().getControlType() != null) {
			createHelp();
		}
		
		checkControl();
		
		mWorld.setContactListener(new ContactListener() {
			
			// Number of BLOB-to-BLOB contacts that have begun and not ended. When it passes 5 the
			// character counts as crushed: the sixth overlapping contact calls lostGame(true).
			private int blobContactCounter = 0;
			
			@Override
			public void preSolve(Contact contact, Manifold oldManifold) {
				// preSolve runs before every solver step for each touching pair, so the capture
				// test and contact disabling below are re-evaluated each step.
				Body bodyA = contact.getFixtureA().getBody();
				Body bodyB = contact.getFixtureB().getBody();

				// A non-null result is the body touching a BLOB whose user data marks a
				// collectable, either "plant" or "key".
				Body innerBody = isInnerElement(bodyA, bodyB);
				if (innerBody != null) { 
					// A collectable is captured only while the character is a Blob, is pushing
					// down and holds nothing, so the first such contact wins and later ones are
					// ignored.
					if (mMainCharacter.mStateOfMatter instanceof Blob && mMainCharacter.isPushingDown() && mMainCharacter.mInnerBody == null) {
						mMainCharacter.mInnerBody = innerBody;
						if (mHelpManager != null) {
							mHelpManager.collectBody();
						}
					}
					
					// Turns off collision with collectables for this step only, so the character
					// can pass through them while the flag is set.
					if (mMainCharacter.disabledContact) {
						contact.setEnabled(false);
					}
				}
			}
			
			@Override
			public void postSolve(Contact contact, ContactImpulse impulse) {
			}
			
			@Override
			public void beginContact(Contact contact) {
				Body bodyA = contact.getFixtureA().getBody();
				Body bodyB = contact.getFixtureB().getBody();
				//Narrator Help
				if (mHelpManager != null) {
					// The help narrator sees every contact, before any game logic reacts to it.
					mHelpManager.beginContacts(bodyA, bodyB);
				}
				
				FxHelper.beginContact(bodyA, bodyB);
				
				//Are we touching the floor or obstacle? then we can jump
				if (mMainCharacter != null) {
					// checkContact returns 0 or 1. beginContact adds and endContact subtracts the
					// same test for the same pair, so each counter equals the number of current
					// solid contacts on that side sensor.
					mMainCharacter.mTopContact += checkContact(bodyA, bodyB, "SENSOR_TOP");
					mMainCharacter.mBottomContact += checkContact(bodyA, bodyB, "SENSOR_BOTTOM");
					mMainCharacter.mLeftContact += checkContact(bodyA, bodyB, "SENSOR_LEFT");
					mMainCharacter.mRightContact += checkContact(bodyA, bodyB, "SENSOR_RIGHT");
				}
				
				//Cut with saw or spike -> loose
				if (isLoserElement(bodyA, bodyB)) {
					lostGame(false);
				} 
				
				// A pair is registered with the force manager with the WIND, WATER or MAGNET body
				// as the area. getBodyObjectByBody wraps unregistered bodies, such as the
				// character's, in a fresh BodyObject. When both bodies are areas, only A is
				// treated as the area.
				if ("WIND".equals(bodyA.getUserData()) || "WATER".equals(bodyA.getUserData()) || "MAGNET".equals(bodyA.getUserData())) {
					BodyObject forceBody = getBodyObjectByBody(bodyA);
					BodyObject contactBody = getBodyObjectByBody(bodyB);
					mForceAreasManager.addContactBody(forceBody, contactBody);
				} 
				else if ("WIND".equals(bodyB.getUserData()) || "WATER".equals(bodyB.getUserData()) || "MAGNET".equals(bodyB.getUserData())) {
					BodyObject forceBody = getBodyObjectByBody(bodyB);
					BodyObject contactBody = getBodyObjectByBody(bodyA);
					mForceAreasManager.addContactBody(forceBody, contactBody);
				} 
				
				
				// LEVEL_BOTTOM is the sensor strip below the level from createTopAndBottom, so
				// falling out of the level loses.
				if (("LEVEL_BOTTOM".equals(bodyA.getUserData()) && "BLOB".equals(bodyB.getUserData())) ||
						("LEVEL_BOTTOM".equals(bodyB.getUserData()) && "BLOB".equals(bodyA.getUserData()))) {//BLOB touched to the bottom of the level
					lostGame(false);
				}
				
				if (("BLOB".equals(bodyA.getUserData()) && "BLOB".equals(bodyB.getUserData())) ||
						("BLOB".equals(bodyB.getUserData()) && "BLOB".equals(bodyA.getUserData()))) {//BLOB touched to another BLOB
					blobContactCounter++;
					// While paused the counter still changes but cannot end the game. The return
					// skips the flag and robot checks for this contact.
					if (blobContactCounter > 5 && !mPaused) {//Game over -> loose
						lostGame(true);
						return;
					}
				}
				
				//Blob insert flag -> win
				if (("FLAG".equals(bodyA.getUserData()) && "BLOB".equals(bodyB.getUserData())) ||
						("FLAG".equals(bodyB.getUserData()) && "BLOB".equals(bodyA.getUserData()))) {//BLOB touched to the flag
					
					// FLAG is the checkpoint sensor. Checkpoints that a trigger controls start
					// with an inactive body and cannot be reached until turned on.
					winGame();
				} 
				
				if (("ROBOT".equals(bodyA.getUserData()) && "SENSOR_DANGER".equals(bodyB.getUserData())) ||
						("ROBOT".equals(bodyB.getUserData()) && "SENSOR_DANGER".equals(bodyA.getUserData()))) {//BLOB near a robot
					
					// SENSOR_DANGER near a ROBOT only changes the face; the ROBOT body itself is
					// deadly through isLoserElement.
					ExpressionsManager.getInstance().changeExpression(ExpressionsManager.ExpressionType.SCARE);
					 
				} 
				
			}
			
			@Override
			public void endContact(Contact contact) {
				// Mirrors beginContact so that force-area membership, the blob counter, help and
				// sensor counters are undone for the same pair.
				Body bodyA = contact.getFixtureA().getBody();
				Body bodyB = contact.getFixtureB().getBody();
				
				if ("WIND".equals(bodyA.getUserData()) || "WATER".equals(bodyA.getUserData()) || "MAGNET".equals(bodyA.getUserData())) {
					BodyObject forceBody = getBodyObjectByBody(bodyA);
					BodyObject contactBody = getBodyObjectByBody(bodyB);
					mForceAreasManager.removeContactBody(forceBody, contactBody);
				} 
				else if ("WIND".equals(bodyB.getUserData()) || "WATER".equals(bodyB.getUserData()) || "MAGNET".equals(bodyB.getUserData())) {
					BodyObject forceBody = getBodyObjectByBody(bodyB);
					BodyObject contactBody = getBodyObjectByBody(bodyA);
					mForceAreasManager.removeContactBody(forceBody, contactBody);
				} 
				
				if (("BLOB".equals(bodyA.getUserData()) && "BLOB".equals(bodyB.getUserData())) ||
						("BLOB".equals(bodyB.getUserData()) && "BLOB".equals(bodyA.getUserData()))) {//BLOB no longer touched to another BLOB
					blobContactCounter--;
				}
				
				if (mHelpManager != null) {
					mHelpManager.endContacts(bodyA, bodyB);
				}
				
				//Are we touching the floor or obstacle? then we can jump
				if (mMainCharacter != null) {
					mMainCharacter.mTopContact -= checkContact(bodyA, bodyB, "SENSOR_TOP");
					mMainCharacter.mBottomContact -= checkContact(bodyA, bodyB, "SENSOR_BOTTOM");
					mMainCharacter.mLeftContact -= checkContact(bodyA, bodyB, "SENSOR_LEFT");
					mMainCharacter.mRightContact -= checkContact(bodyA, bodyB, "SENSOR_RIGHT");
				}
			}
		});
		
		ControlManager controlManager = ControlManager.getInstance();
		// The HUD stage comes first, so buttons, the thermometer and key shortcuts handle input
		// before ControlManager sees it.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStageHUD, controlManager));

	}
	
	/**
	 * Returns 1 when one body carries pSensorKey as user data and the other is not a BLOB and is
	 * solid. The other body's first fixture must not be a sensor, and its user data must be null
	 * or contain neither "plant" nor "key". For example, SENSOR_BOTTOM against a colliding
	 * "lab_spike" box gives 1, against a WIND sensor 0. User data is expected to be a String or
	 * null.
	 */
	private int checkContact(Body pBodyA, Body pBodyB, String pSensorKey) {
		int counter = 0;
		if (pSensorKey.equals(pBodyA.getUserData()) && !"BLOB".equals(pBodyB.getUserData())) {
		
			if (!pBodyB.getFixtureList().get(0).isSensor()) {
				String innerData = (String)pBodyB.getUserData();
				if (innerData == null || (!innerData.contains("plant") && !innerData.contains("key"))) //collectables
					counter++;
			}
			
		} else if (pSensorKey.equals(pBodyB.getUserData()) && !"BLOB".equals(pBodyA.getUserData())) {
			
			if (!pBodyA.getFixtureList().get(0).isSensor()) {
				String innerData = (String)pBodyA.getUserData();
				if (innerData == null || (!innerData.contains("plant") && !innerData.contains("key"))) //collectables
					counter++;
			}
		} 
		return counter;
	}
	
	private void createBackground() {
		// The background sits at the stage origin in the background stage's own units and does not
		// follow the camera.
		GameActor bckgActor = new GameActor(AssetsHandler.findRegion(mLevel.getBckgName()), new Vector2(0, 0));
		mStageBackground.addActor(bckgActor);
	}
	
	private void createHUD() {
		
		//set up a click listener for the pause button
		ClickListener pauseListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				pauseGamePlay();
				
			}
		};
		ClickListener reloadListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Reloading re-reads the current level from LevelsManager and replaces this screen
				// with a brand-new one, so no state from this instance carries over.
				mLevel = LevelsManager.getCurrentLevel();
				ScreenManager.getInstance().changeScreen(new GamePlayScreen(mLevel));
			}
		};

		TextureRegionDrawable pauseDrawable = new TextureRegionDrawable(AssetsHandler.findRegion("hud_pause"));
		TextureRegionDrawable pauseOverDrawable = new TextureRegionDrawable(AssetsHandler.findRegion("hud_pause_over"));
		ImageButton pauseButton = new ImageButton(pauseDrawable, pauseOverDrawable);
		// The pause button sits 20 dp from the left and 20 dp below the top edge; y is stage
		// height minus button height minus the inset.
		float pauseX =  Tools.dipToPixel(20); 
		float pauseY = mStageHUD.getHeight() - pauseButton.getHeight() - Tools.dipToPixel(20);
		pauseButton.setPosition(pauseX, pauseY);
		pauseButton.addListener(pauseListener);
		mStageHUD.addActor(pauseButton);
		
		TextureRegionDrawable reloadDrawable = new TextureRegionDrawable(AssetsHandler.findRegion("hud_reload"));
		TextureRegionDrawable reloadOverDrawable = new TextureRegionDrawable(AssetsHandler.findRegion("hud_reload_over"));
		ImageButton reloadButton = new ImageButton(reloadDrawable, reloadOverDrawable);
		// The reload button is inset 120 dp from the left, on the same row as pause.
		float reloadX = Tools.dipToPixel(120); 
		float reloadY = mStageHUD.getHeight() - reloadButton.getHeight() - Tools.dipToPixel(20);
		reloadButton.setPosition(reloadX, reloadY);
		reloadButton.addListener(reloadListener);
		mStageHUD.addActor(reloadButton);
		
		Group thermoGroup = new Group();
		// The name lets the key shortcuts find the group with findActor.
		thermoGroup.setName("thermoGroup");
		
		Image rearLayer = new Image(AssetsHandler.findRegion("thermo_rearlayer"));
		// Decoration layers are made untouchable so that hit() inside the group returns only the
		// three chooser images.
		rearLayer.setTouchable(Touchable.disabled);
		thermoGroup.addActor(rearLayer);
		
		//Add the chooser
		TextureAtlas.AtlasRegion texRegFeedGas = AssetsHandler.findRegion("thermo_feed_gas");
		Image imageFeedGas = new Image(texRegFeedGas);
		imageFeedGas.setName("thermo_gas");
		// Atlas offsets are measured from the bottom of the unpacked image, so each part is laid
		// out from the rear layer's top: y = rear height + offsetY − region height. For example,
		// 300 + 40 − 60 puts the part's bottom at 280.
		imageFeedGas.setPosition(texRegFeedGas.offsetX, rearLayer.getHeight() + texRegFeedGas.offsetY - texRegFeedGas.getRegionHeight());
		// Chooser images start fully transparent and act as invisible hit zones; chooseState
		// paints the touched one white as a highlight.
		imageFeedGas.setColor(Color.CLEAR);
		thermoGroup.addActor(imageFeedGas);
		
		TextureAtlas.AtlasRegion texRegFeedBlob = AssetsHandler.findRegion("thermo_feed_blob");
		Image imageFeedBlob = new Image(texRegFeedBlob);
		imageFeedBlob.setName("thermo_blob");
		imageFeedBlob.setPosition(texRegFeedBlob.offsetX, rearLayer.getHeight() + texRegFeedBlob.offsetY - texRegFeedBlob.getRegionHeight());
		imageFeedBlob.setColor(Color.CLEAR);
		thermoGroup.addActor(imageFeedBlob);
		
		TextureAtlas.AtlasRegion texRegFeedSolid = AssetsHandler.findRegion("thermo_feed_solid");
		Image imageFeedSolid = new Image(texRegFeedSolid);
		imageFeedSolid.setName("thermo_solid");
		imageFeedSolid.setPosition(texRegFeedSolid.offsetX, rearLayer.getHeight() + texRegFeedSolid.offsetY - texRegFeedSolid.getRegionHeight());
		imageFeedSolid.setColor(Color.CLEAR);
		thermoGroup.addActor(imageFeedSolid);
		
	    thermoGroup.addListener(new ClickListener() {
			
	    	// The chooser image highlighted last, so the highlight can move when the finger drags
	    	// onto another option.
	    	private Actor mPreActor = null;
	    	
	    	// Hits the group at the touch point, which is in the group's coordinates, moves the
	    	// highlight, and switches state only when a new option is entered and the character is
	    	// not already in that state. Dragging across the thermometer switches as each option
	    	// is entered. While frozen, nothing changes.
	    	private void chooseState (InputEvent event, float x, float y) {
	    		Group thermoGroup = (Group) event.getListenerActor();
				Actor hitActor = thermoGroup.hit(x, y, true);
				if (!mFrozenGame) {
					if (mPreActor != null && mPreActor != hitActor) {
						mPreActor.setColor(Color.CLEAR);
					} 
					if (hitActor != null && hitActor != mPreActor) {
						hitActor.setColor(Color.WHITE);
						
						if ("thermo_gas".equals(hitActor.getName()) && !mMainCharacter.isGas()) {
							switchToGas(thermoGroup);	
						} else if ("thermo_blob".equals(hitActor.getName()) && !mMainCharacter.isBlob()) {
							switchToBlob(thermoGroup);
						} else if ("thermo_solid".equals(hitActor.getName()) && !mMainCharacter.isSolid()) {
							switchToSolid(thermoGroup);
						}
					}
					mPreActor = hitActor;
				}
	    	}
	    	
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				chooseState (event, x, y);
				// Returning true claims the touch, so the group also receives the drag and
				// touch-up events.
				return true;
			}
			
			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				chooseState (event, x, y);
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				// Lifting the finger clears the highlight and forgets the last option, so touching
				// the same option again counts as a new entry.
				if (mPreActor != null) {
					mPreActor.setColor(Color.CLEAR);
					mPreActor = null;
				}
			}
		});
		
	    //Solid mask
	    TextureAtlas.AtlasRegion texRegThermoMercSolid = AssetsHandler.findRegion("thermo_merc_solid");
		Image imageThermoMercSolid = new Image(texRegThermoMercSolid);
		imageThermoMercSolid.setName("thermo_merc_solid");
		imageThermoMercSolid.setTouchable(Touchable.disabled);
		imageThermoMercSolid.setPosition(texRegThermoMercSolid.offsetX, rearLayer.getHeight() + texRegThermoMercSolid.offsetY - texRegThermoMercSolid.getRegionHeight());
		thermoGroup.addActor(imageThermoMercSolid);
		
		//Water mask
		TextureAtlas.AtlasRegion texRegThermoMercBlob = AssetsHandler.findRegion("thermo_merc_blob");
		Image imageThermoMercBlob = new Image(texRegThermoMercBlob);
		imageThermoMercBlob.setName("thermo_merc_blob");
		imageThermoMercBlob.setTouchable(Touchable.disabled);
		imageThermoMercBlob.setPosition(texRegThermoMercBlob.offsetX, rearLayer.getHeight() + texRegThermoMercBlob.offsetY - texRegThermoMercBlob.getRegionHeight());
		thermoGroup.addActor(imageThermoMercBlob);
		
		//Gas mask
		TextureAtlas.AtlasRegion texRegThermoMercGas = AssetsHandler.findRegion("thermo_merc_gas");
		Image imageThermoMercGas = new Image(texRegThermoMercGas);
		imageThermoMercGas.setName("thermo_merc_gas");
		imageThermoMercGas.setTouchable(Touchable.disabled);
		imageThermoMercGas.setPosition(texRegThermoMercGas.offsetX, rearLayer.getHeight() + texRegThermoMercGas.offsetY - texRegThermoMercGas.getRegionHeight());
		thermoGroup.addActor(imageThermoMercGas);
		// Of the mercury masks only gas starts transparent, which matches the blob readout shown
		// by thermo_iso at start. The switch methods fade the gas and blob masks to show each
		// state.
		imageThermoMercGas.setColor(new Color(1,1,1,0));
		
		//Tube
		TextureAtlas.AtlasRegion texRegThermoTube = AssetsHandler.findRegion("thermo_tube");
		Image imageThermoTube = new Image(texRegThermoTube);
		imageThermoTube.setTouchable(Touchable.disabled);
		imageThermoTube.setPosition(texRegThermoTube.offsetX, rearLayer.getHeight() + texRegThermoTube.offsetY - texRegThermoTube.getRegionHeight());
		thermoGroup.addActor(imageThermoTube);
		
		//Thermometer State
		TextureAtlas.AtlasRegion texRegThermoIso = AssetsHandler.findRegion("thermo_iso_blob");
		// thermo_iso starts with the blob image; switchToGas, switchToBlob and switchToSolid
		// replace its drawable.
		Image imageThermoIso = new Image(texRegThermoIso);
		imageThermoIso.setName("thermo_iso");
		imageThermoIso.setTouchable(Touchable.disabled);
		imageThermoIso.setPosition(texRegThermoIso.offsetX, rearLayer.getHeight() + texRegThermoIso.offsetY - texRegThermoIso.getRegionHeight());
		thermoGroup.addActor(imageThermoIso);
		
		// The thermometer is flush with the right edge and 400 dp above the bottom.
		float thermoX = mStageHUD.getWidth() - rearLayer.getWidth(); 
		float thermoY = Tools.dipToPixel(400);
		thermoGroup.setPosition(thermoX, thermoY);
		mStageHUD.addActor(thermoGroup);
		
        //create the overlayer that servers as the transition between levels
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStageHUD.getWidth(), mStageHUD.getHeight(), new Color(0, 0, 0, 1f));
        // The black overlay fades out over 0.75 s and then removes itself. It is added last, so it
        // covers everything else on the HUD while fading.
        overlayerActor.addAction(Actions.sequence(Actions.fadeOut(0.75f), Actions.removeActor()));
        mStageHUD.addActor(overlayerActor);
	}
	
	/**
	 * Works in passes. It first builds each element by type, holding joints back until every body
	 * exists. Then it switches off the trigger targets, switches on the buttons that start on, and
	 * adds the top and bottom bars. Reordering the passes would leave joints without bodies or
	 * turnables in the wrong state.
	 */
	private void createLevelElements() {
		List<LevelElement> components = mLevel.getComponents();
		
		//Joint elements
		List<LevelJointElement> jointElms = new ArrayList<LevelJointElement>();

		for (int i = 0; i < components.size(); i++) {
			
			LevelElement levelElm = components.get(i);
			
			if (levelElm.getElementType().isBlob()) {
				float x = Tools.toGameWorldScale(levelElm.x);
				float y = Tools.toGameWorldScale(levelElm.y);
				mMainCharacter = new MainCharacter(mWorld, mCamera, new Vector2(x,y));
				mStageLevel.addActor(mMainCharacter);
			} 
			
			else if (levelElm.getElementType().isCooler()) {
				createCooler(levelElm);
			}
			
			else if (levelElm.getElementType().isMagnet()) {
				createMagnet(levelElm);
			}
			
			else if (levelElm.getElementType().isCheckpoint()) {
				createCheckpoint(levelElm);
			}
			
			else if (levelElm.getElementType().isToxicWater()) {
				createToxicWater(levelElm);
			} 
			
			else if (levelElm.getElementType().isRobot()) {
				createRobot(levelElm);
			} 
			
			else if (levelElm.getElementType().isLaser()) {
				LevelBodyElement levelBodyElm = (LevelBodyElement)levelElm;
				createLaser(levelBodyElm);
			} 
			
			else if (levelElm.getElementType().isEngine()) {
				createEngine(levelElm);
			} 
			
			else if (levelElm.getElementType().mCategory == ElementType.ElementCategory.JOINT) {
				LevelJointElement levelJointElm = (LevelJointElement)levelElm;
				jointElms.add(levelJointElm);
			} 
			
			else if (levelElm.getElementType().mCategory == ElementType.ElementCategory.TRIGGER) {
				LevelTriggerElement levelTriggerElm = (LevelTriggerElement)levelElm;
				if (levelElm.getElementType().isPushButton()) {
					createPushButton(levelTriggerElm);
				} else if (levelElm.getElementType().isSwitchButton()) {
					createSwitchButton(levelTriggerElm);
				} else if (levelElm.getElementType().isKeyButton()) {
					createKeyButton(levelTriggerElm);
				}
				// checkTurnables looks targets up in the level data, not among built bodies, so a
				// trigger may point at elements that appear later in the list.
				checkTurnables(levelTriggerElm);
			} 
			
			else if (levelElm.getElementType().mCategory == ElementType.ElementCategory.BODY) {
				
				// Elements with a desired size become tiled RepActor images with no physics body,
				// and they are not added to mLevelBodies.
				if (levelElm.desiredWidth > 0 || levelElm.desiredHeight > 0) { //Draw basica shapes
					
					float x = levelElm.x * Tools.GAMEWORLD_SCALE;
					float y = levelElm.y * Tools.GAMEWORLD_SCALE;
					
					TextureRegion texReg = AssetsHandler.findRegion(levelElm.getElementType().mKeyTexReg);
					RepActor rep = new RepActor(mCamera, texReg, x, y, levelElm.desiredWidth, levelElm.desiredHeight);
					mStageLevel.addActor(rep);
					
				} else if (!levelElm.getElementType().isComplex()) { 
					
					LevelBodyElement levelBodyElm = (LevelBodyElement)levelElm;
					BodyObject bObject = createBoxElement(levelBodyElm);
					mLevelBodies.add(bObject);
					
				} else if (levelElm.getElementType().isComplex()) {//Draw physical shape from Physics Editor is available
					
					LevelBodyElement levelBodyElm = (LevelBodyElement)levelElm;
					mLevelBodies.add(createComplexElement(levelBodyElm));
				} 

			}
			
			// Lit elements get a hidden "_on" image as a child of their actor; turnOn and turnOff
			// fade it. This needs a BodyObject with the same id, so lit elements must be among
			// those that register one.
			if (levelElm.getElementType().hasLight()) {
				TextureAtlas.AtlasRegion texRegOn = AssetsHandler.findRegion(levelElm.getElementType().mKey + "_on");
				GameActor gameActor = (GameActor)getBodyObjectById(levelElm.id).mActor;
				Image img = new Image(texRegOn);
				img.setName("lightOn");
				// The child image is placed relative to the actor's centre and shifted by the
				// atlas offsets in world units, so it overlays the base texture exactly.
				img.setPosition(-gameActor.getCenter().x + texRegOn.offsetX * Tools.GAMEWORLD_SCALE, -gameActor.getCenter().y + texRegOn.offsetY * Tools.GAMEWORLD_SCALE);
				img.setScale(Tools.GAMEWORLD_SCALE);
				img.setColor(1,1,1,0);
				gameActor.addActor(img);
			}
		}
		
		//Make joints
		for (LevelJointElement levelJointElm : jointElms) {
			// Joints are built only now because createJoint looks both bodies up in mLevelBodies.
			mLevelJoints.put(levelJointElm, createJoint(levelJointElm));
		}
		
		//Start turnables setting
		for (Long turnableId : mTurnableIds) {
			BodyObject bObj = getBodyObjectById(turnableId); 
			// Joints are not in mLevelBodies, so a null lookup identifies a joint target, and
			// turnOffJoint applies its off behaviour.
			if (bObj == null) { //Joint
				turnOffJoint(getLevelElement(turnableId));
			}
			else if (bObj.mActor instanceof CheckpointActor) {
				// Deactivating the flag body removes it from collisions, so the BLOB cannot
				// trigger a win until the checkpoint is turned on.
				bObj.mBody.setActive(false);
				((CheckpointActor)bObj.mActor).setTurnable();
			}
			else if (bObj.mActor instanceof CoolerActor) {
				bObj.mActive = false;
				((CoolerActor)bObj.mActor).turnOff();
			}
			else if (bObj.mActor instanceof MagnetActor) {
				bObj.mActive = false;
				((MagnetActor)bObj.mActor).turnOff();
			}
			else if (bObj.mActor.getName() != null && bObj.mActor.getName().contains("laser")) {
				((LaserActor) ((GameActor)bObj.mActor).getChildren().get(0)).turnOff();
			}
			else {
				bObj.mActive = false;
			}
		}
		
		//Start buttons setting
		for (Long id : mButtonsIdOn) {
			LevelTriggerElement lvlTriggerElm = (LevelTriggerElement) getLevelElement(id);
			// This runs after the turnables pass, so the targets of a button that starts on are
			// first switched off and then switched on, and their triggerCounter is raised once.
			turnOn(lvlTriggerElm, false);
		}
		
		createTopAndBottom();
	}
	
	private void createHelp() {
		// Only one of the two callers runs for a screen: the constructor when controls are already
		// known, or the checkControl callback when they were not.
		mHelpManager = new HelpManager(mStageHelp, mWorld);
		mHelpManager.createHelp(mLevel);
	}
	
	private void createSounds() {
		SoundsPlayer soundsPlayer = SoundsPlayer.getInstance();
		soundsPlayer.playFadeMusic(Tools.getThemeGameplayMusic());
	}

	/**
	 * Only joints, checkpoints, coolers, magnets and lasers start off; other targets, such as
	 * lights or switch buttons, keep their default state. Every id must exist in the level, or the
	 * lookup returns null.
	 */
	private void checkTurnables(LevelTriggerElement lvlTriggerElm) {
		List<Long> ids = lvlTriggerElm.mElementsIds;
		for (Long id : ids) {
			LevelElement lElm = getLevelElement(id);
			if (lElm.getElementType().mCategory == ElementType.ElementCategory.JOINT ||
					lElm.getElementType().isCheckpoint() ||
					lElm.getElementType().isCooler() ||
					lElm.getElementType().isMagnet() ||
					lElm.getElementType().isLaser()) {
				mTurnableIds.add(lElm.id);
			}
		}
	}

	/**
	 * Builds an axis-aligned box body the size of an atlas region, with the packer's trim offsets
	 * added to the position. The body is centred on the box. mInitPosition is the bottom-left
	 * corner in world units. No id or user data is set here; callers add them.
	 */
	private BodyObject createShape(String pShape, BodyDef.BodyType pBodyType, float pX, float pY, float pAngle, boolean pIsSensor) {
		BodyObject bodyObject = new BodyObject();
		
		TextureAtlas.AtlasRegion texReg = AssetsHandler.findRegion(pShape);
		float x = pX + texReg.offsetX; //offset of the packerImages
		float y = pY + texReg.offsetY; //offset of the packerImages
		float w = texReg.getRegionWidth();
		float h = texReg.getRegionHeight();
		
		//Body
		PolygonShape boxShape = new PolygonShape();
		// Half extents in world units: a 64 × 32 px region gives 32 and 16 px times
		// GAMEWORLD_SCALE.
		float centerX = w * Tools.GAMEWORLD_SCALE / 2;
		float centerY = h * Tools.GAMEWORLD_SCALE / 2;
		boxShape.setAsBox(centerX, centerY);
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = pBodyType;
		boxBodyDef.position.x = Tools.toGameWorldScale(x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * pAngle;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);		
		
		//Fixture
		FixtureDef fd = new FixtureDef();
		fd.isSensor = pIsSensor;
		fd.shape = boxShape;		
		bodyObject.mBody.createFixture(fd);
		
		// Box2D copies the shape into the fixture, so the native shape can be freed right away.
		boxShape.dispose();
		
		bodyObject.mInitPosition = new Vector2(Tools.toGameWorldScale(x),Tools.toGameWorldScale(y));
		
		bodyObject.mActor = new GameActor(texReg);
		mStageLevel.addActor(bodyObject.mActor);
		
		return bodyObject;
	}
	
	private BodyObject createBoxElement(LevelBodyElement pBodyElm) {
		
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pBodyElm.id;
		
		// Copies the atlas region so that flipping this element does not flip every other user of
		// the shared region. Each axis is flipped only when requested and not already flipped.
		TextureRegion texReg = new TextureRegion(AssetsHandler.findRegion(pBodyElm.getElementType().mKeyTexReg));
		texReg.flip(pBodyElm.flipX && !texReg.isFlipX(), pBodyElm.flipY && !texReg.isFlipY());
		
		float w = texReg.getRegionWidth();
		float h = texReg.getRegionHeight();
		
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w * Tools.GAMEWORLD_SCALE / 2;
		float centerY = h * Tools.GAMEWORLD_SCALE / 2;
		boxPoly.setAsBox(centerX, centerY);
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = pBodyElm.bodyType;
		boxBodyDef.position.x = Tools.toGameWorldScale(pBodyElm.x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(pBodyElm.y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * pBodyElm.angle;
		boxBodyDef.fixedRotation = pBodyElm.fixedRotation;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		bodyObject.mBody.setUserData(pBodyElm.getElementType().mKey);
		// A cloneTime of -1 or less means no cloning. A spawner's body is retagged CLONE_ZONE_X,
		// which replaces the element key as user data, and its bottom-left corner is kept for the
		// spawn-zone query in updateComponents. Clones come back through this method and get the
		// same tag.
		if (pBodyElm.cloneTime > -1) {
			bodyObject.mBody.setUserData("CLONE_ZONE_X");
			bodyObject.mInitPosition = new Vector2(Tools.toGameWorldScale(pBodyElm.x), Tools.toGameWorldScale(pBodyElm.y));
		}
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.density = pBodyElm.density;
		fd.friction = pBodyElm.friction;
		fd.restitution = pBodyElm.restitution;
		// Non-colliding elements become sensors: they still report contacts but do not push
		// anything.
		fd.isSensor = !pBodyElm.collider;
		fd.filter.categoryBits = (short)pBodyElm.getElementType().mCategoryBits; 
		fd.filter.maskBits = (short)pBodyElm.getElementType().mMaskBits;
		bodyObject.mBody.createFixture(fd);
		
		boxPoly.dispose();
		
		bodyObject.mActor = new GameActor(texReg);
		mStageLevel.addActor(bodyObject.mActor);
		
		return bodyObject;
	}
	
	/**
	 * Uses the Physics Editor loader. Its outlines are scaled by the texture width in world units,
	 * and a negative scale mirrors them when the texture is flipped. Body and actor share the
	 * loader's origin, so the drawn image lines up with the outline.
	 */
	private BodyObject createComplexElement(LevelBodyElement pBodyElm) {
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pBodyElm.id;
		
		TextureRegion texReg = new TextureRegion(AssetsHandler.findRegion(pBodyElm.getElementType().mKeyTexReg));
		texReg.flip(pBodyElm.flipX && !texReg.isFlipX(), pBodyElm.flipY && !texReg.isFlipY());
		
		int scaleX = !texReg.isFlipX()?1:-1;
		int scaleY = !texReg.isFlipY()?1:-1;
		
		float scale = texReg.getRegionWidth() * Tools.GAMEWORLD_SCALE;
		Vector2 origin = AssetsHandler.bodyEditorLoader.getOrigin(pBodyElm.getElementType().mKeyFixture, scale).cpy();
		
		BodyDef bd = new BodyDef();
		bd.type = pBodyElm.bodyType;
		// The element's x and y give the bottom-left corner, and adding the loader origin turns
		// that into the body origin.
		bd.position.x = origin.x + Tools.toGameWorldScale(pBodyElm.x); 
		bd.position.y = origin.y + Tools.toGameWorldScale(pBodyElm.y);
		bd.angle = MathUtils.degreesToRadians * pBodyElm.angle;
		bd.fixedRotation = pBodyElm.fixedRotation;
		
		FixtureDef fd = new FixtureDef();
		fd.density = pBodyElm.density;
		fd.friction = pBodyElm.friction;
		fd.restitution = pBodyElm.restitution;
		fd.isSensor = !pBodyElm.collider;
		fd.filter.categoryBits = (short)pBodyElm.getElementType().mCategoryBits; 
		fd.filter.maskBits = (short)pBodyElm.getElementType().mMaskBits;
		
		bodyObject.mBody = mWorld.createBody(bd);
		bodyObject.mBody.setAngularDamping(pBodyElm.angularDamping);
		bodyObject.mBody.setUserData(pBodyElm.getElementType().mKey);
		AssetsHandler.bodyEditorLoader.attachFixture(bodyObject.mBody, pBodyElm.getElementType().mKeyFixture, fd, scaleX * scale, scaleY * scale);
		
		bodyObject.mActor = new GameActor(texReg, origin);
		mStageLevel.addActor(bodyObject.mActor);

		return bodyObject;
	}

	private Joint createJoint(LevelJointElement pLevelJointElm) {
		// A missing second body makes the joint attach to a new static 1 × 1 sensor anchor at the
		// joint centre, as if pinned to the world.
		Body bodyA = getBodyById(pLevelJointElm.compAId);
		Body bodyB = getBodyById(pLevelJointElm.compBId);
		
		Sprite jointSprite = new Sprite(AssetsHandler.findRegion(pLevelJointElm.getElementType().mKeyTexReg));
		// The joint anchor is the centre of the joint's sprite in world units.
		float x = Tools.toGameWorldScale(pLevelJointElm.x) + jointSprite.getWidth() * Tools.GAMEWORLD_SCALE / 2;
		float y = Tools.toGameWorldScale(pLevelJointElm.y) + jointSprite.getHeight() * Tools.GAMEWORLD_SCALE / 2;
		
		if (bodyB == null) {
			PolygonShape anchorShape = new PolygonShape();
			anchorShape.setAsBox(0.5f,0.5f);
			
			BodyDef anchorBodyDef = new BodyDef();
			anchorBodyDef.type = BodyDef.BodyType.StaticBody;
			anchorBodyDef.position.x = x;
			anchorBodyDef.position.y = y;
			Body anchorBody = mWorld.createBody(anchorBodyDef);
			
			FixtureDef fd = new FixtureDef();
			fd.shape = anchorShape;
			fd.isSensor = true;
			anchorBody.createFixture(fd);
			
			anchorShape.dispose();
			
			bodyB = anchorBody;
		}
		
		// Stays null when jointType is none of the three handled kinds; mLevelJoints then maps
		// that element to null.
		Joint joint = null;
		
		if (pLevelJointElm.jointType == LevelJointElement.JointType.ANGULAR) {
			
			RevoluteJointDef revJointDef = new RevoluteJointDef();
			revJointDef.initialize(bodyA, bodyB, new Vector2(x, y));
			revJointDef.enableLimit = pLevelJointElm.limit;
			revJointDef.enableMotor = pLevelJointElm.motor;
			revJointDef.lowerAngle = pLevelJointElm.limitLower * MathUtils.degreesToRadians;
			revJointDef.upperAngle = pLevelJointElm.limitUpper * MathUtils.degreesToRadians;
			revJointDef.maxMotorTorque = pLevelJointElm.motorForce;
			revJointDef.motorSpeed = pLevelJointElm.motorSpeed;
			joint = mWorld.createJoint(revJointDef);
		} 
		
		else if (pLevelJointElm.jointType == LevelJointElement.JointType.LINEAR) {
			//compute the angle of inclination of the prismatic joint.
	        float ax = MathUtils.cosDeg(-90 + pLevelJointElm.angle);
	        // The axis is the angle minus 90°: angle 0 gives (0, −1), pointing down, and angle 90
	        // gives (1, 0).
	        float ay = MathUtils.sinDeg(-90 + pLevelJointElm.angle);
			
			PrismaticJointDef priJointDef = new PrismaticJointDef();
			priJointDef.initialize(bodyA, bodyB, new Vector2(x, y), new Vector2(ax, ay));
			priJointDef.enableLimit = pLevelJointElm.limit;
			priJointDef.enableMotor = pLevelJointElm.motor;
			// The translation limits are used as world units with no scale conversion, unlike the
			// positions.
			priJointDef.lowerTranslation = pLevelJointElm.limitLower;
			priJointDef.upperTranslation = pLevelJointElm.limitUpper;
			priJointDef.maxMotorForce = pLevelJointElm.motorForce;
			priJointDef.motorSpeed = pLevelJointElm.motorSpeed;
			joint = mWorld.createJoint(priJointDef);
		} 
		
		else if (pLevelJointElm.jointType == LevelJointElement.JointType.PULLEY) {
			
			Vector2 anchorA = bodyA.getWorldCenter();
	        Vector2 anchorB = bodyB.getWorldCenter();

	        // Each ground anchor sits straight above its body's centre at the joint's height; the
	        // ratio 1 makes both sides move equally.
	        Vector2 groundAnchorA = new Vector2(anchorA.x, y);
	        Vector2 groundAnchorB = new Vector2(anchorB.x, y);
	        
	        PulleyJointDef pulleyJointDef = new PulleyJointDef();
	        pulleyJointDef.initialize(bodyA, bodyB, groundAnchorA, groundAnchorB, anchorA, anchorB, 1.0f);
	        
	        joint = mWorld.createJoint(pulleyJointDef);
	        
		}
		return joint;
	}
	
	/**
	 * Builds two sensor bodies: a dynamic "_over" plate that carries the element id and a static
	 * base tagged "PUSH_BUTTON_BASE_" + id, which turnOn and turnOff use to swap the base texture.
	 * The plate comes first in mLevelBodies, so id lookups return the plate.
	 */
	private void createPushButton (LevelTriggerElement pElm) {
		
		String strShapeOver = pElm.getElementType().mKey + "_over";
		BodyObject bodyOver = createShape(strShapeOver, BodyDef.BodyType.DynamicBody, pElm.x, pElm.y, pElm.angle, true);
		bodyOver.mId = pElm.id;
		mLevelBodies.add(bodyOver);
		
		String strShapeBase = pElm.getElementType().mKey + "_base";
		BodyObject bodyBase = createShape(strShapeBase, BodyDef.BodyType.StaticBody, pElm.x, pElm.y, pElm.angle, true);
		bodyBase.mBody.setUserData("PUSH_BUTTON_BASE_" + pElm.id);
		mLevelBodies.add(bodyBase);
		
		float ax = MathUtils.cosDeg(-90 + pElm.angle);
        float ay = MathUtils.sinDeg(-90 + pElm.angle);
		
		PrismaticJointDef jointDef = new PrismaticJointDef();
		jointDef.initialize(bodyOver.mBody, bodyBase.mBody, bodyOver.mBody.getWorldCenter(), new Vector2(ax, ay));
		// The motor pushes the plate back toward the upper limit of 0, and it can sink 0.2 units
		// down the axis.
		jointDef.motorSpeed = 0.5f;
		jointDef.maxMotorForce = 100f;
		jointDef.enableMotor = true;
		jointDef.upperTranslation = 0f;
		jointDef.lowerTranslation = -0.2f;
		jointDef.enableLimit = true;
		pElm.mButtonJoint = (PrismaticJoint)mWorld.createJoint(jointDef);
		
		if (pElm.initStateOn) {
			mButtonsIdOn.add(pElm.id);	
		}
	}
	
	/**
	 * A static sensor with a texture and nothing else. Toggling happens in updateComponents when
	 * the character pushes down over it.
	 */
	private void createSwitchButton (LevelTriggerElement pElm) {
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pElm.id;
		
		//Work
		TextureAtlas.AtlasRegion texRegRed = AssetsHandler.findRegion(pElm.getElementType().mKeyTexReg);
		
		float x = pElm.x;
		float y = pElm.y;
		float angle = pElm.angle;
		
		float w = texRegRed.getRegionWidth();
		float h = texRegRed.getRegionHeight();
		
		//Body
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w * Tools.GAMEWORLD_SCALE / 2;
		float centerY = h * Tools.GAMEWORLD_SCALE / 2;
		boxPoly.setAsBox(centerX, centerY);
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = BodyDef.BodyType.StaticBody;
		boxBodyDef.position.x = Tools.toGameWorldScale(x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * angle;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		
		//Fixture
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.isSensor = true;
		bodyObject.mBody.createFixture(fd);
	
		boxPoly.dispose();
		
		bodyObject.mInitPosition = new Vector2(Tools.toGameWorldScale(x),Tools.toGameWorldScale(y));
		
		bodyObject.mActor = new GameActor(texRegRed);
		mStageLevel.addActor(bodyObject.mActor);
		
		mLevelBodies.add(bodyObject);
		
		if (pElm.initStateOn) {
			mButtonsIdOn.add(pElm.id);	
		}
	}
	
	/**
	 * Like a switch button, plus a hidden "lightOn" child that turnOn fades in when a key of the
	 * matching colour is delivered.
	 */
	private void createKeyButton (LevelTriggerElement pElm) {
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pElm.id;
		
		//Work
		TextureAtlas.AtlasRegion texReg = AssetsHandler.findRegion(pElm.getElementType().mKeyTexReg);
		
		float x = pElm.x;
		float y = pElm.y;
		float angle = pElm.angle;
		
		float w = texReg.getRegionWidth();
		float h = texReg.getRegionHeight();
		
		//Body
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w * Tools.GAMEWORLD_SCALE / 2;
		float centerY = h * Tools.GAMEWORLD_SCALE / 2;
		boxPoly.setAsBox(centerX, centerY);
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = BodyDef.BodyType.StaticBody;
		boxBodyDef.position.x = Tools.toGameWorldScale(x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * angle;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		
		//Fixture
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.isSensor = true;
		bodyObject.mBody.createFixture(fd);
	
		boxPoly.dispose();

		bodyObject.mInitPosition = new Vector2(Tools.toGameWorldScale(x),Tools.toGameWorldScale(y));
		
		//Draw
		GameActor gameActor = new GameActor(texReg);
		
		TextureAtlas.AtlasRegion texRegOn = AssetsHandler.findRegion(pElm.getElementType().mKeyTexReg + "_on");
		Image imgOn = new Image(texRegOn);
		imgOn.setName("lightOn");
		imgOn.setPosition(-gameActor.getCenter().x + texRegOn.offsetX * Tools.GAMEWORLD_SCALE, -gameActor.getCenter().y + texRegOn.offsetY * Tools.GAMEWORLD_SCALE);
		imgOn.setScale(Tools.GAMEWORLD_SCALE);
		imgOn.setColor(1,1,1,0);
		
		gameActor.addActor(imgOn);
		bodyObject.mActor = gameActor;
		
		mStageLevel.addActor(bodyObject.mActor);
		mLevelBodies.add(bodyObject);
		
		if (pElm.initStateOn) {
			mButtonsIdOn.add(pElm.id);	
		}
	}
	
	/**
	 * The cooler's wind is a static 5 × 20 sensor tagged WIND, registered as a WIND force area.
	 * Its centre is moved half the wind height along the cooler's rotated up direction, so the
	 * wind column starts at the cooler and extends outward from it.
	 */
	private void createCooler (LevelElement pElm) {
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pElm.id;
		
		//Actor
		CoolerActor coolerActor = new CoolerActor();
		float centerX = coolerActor.getOriginalWidth() / 2;
		float centerY = coolerActor.getOriginalHeight() / 2;
		Vector2 origin = new Vector2(centerX, centerY);
		Vector2 position = new Vector2(Tools.toGameWorldScale(pElm.x), Tools.toGameWorldScale(pElm.y));
		// Added before its body exists; the body is assigned below, before anything reads the
		// list.
		mLevelBodies.add(bodyObject);
		
		//Wind 
		PolygonShape boxPoly = new PolygonShape();
		float width = 5f;
		float height = 20;
		boxPoly.setAsBox(width / 2, height / 2);
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = BodyDef.BodyType.StaticBody;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		bodyObject.mBody.setUserData("WIND");
		
		// Pos = position + center + effect 
		float dX = MathUtils.sinDeg(-pElm.angle) * (height/2);
		float dY = MathUtils.cosDeg(-pElm.angle) * (height/2);
		
		bodyObject.mBody.setTransform(position.x + origin.x + dX, position.y + origin.y + dY, pElm.angle * MathUtils.degreesToRadians);
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.density = 1f;
		fd.isSensor = true;
		bodyObject.mBody.createFixture(fd);
		
		boxPoly.dispose();
		
		coolerActor.setRotation(pElm.angle);
		coolerActor.setCenter(new Vector2(origin.x + dX, origin.y + dY));
		
		bodyObject.mActor = coolerActor;
		mStageLevel.addActor(bodyObject.mActor);
		
		mForceAreasManager.addArea(bodyObject, ForceArea.ForceType.WIND);
	}
	
	/**
	 * A magnet has a 5 × 20 sensor field tagged MAGNET, registered as a force area, and a solid
	 * wall fixture on the same body. Its body type, density and friction come from the level data,
	 * and it is placed with the same rotated offset as a cooler.
	 */
	private void createMagnet (LevelElement pElm) {
		
		LevelBodyElement bodyElm = (LevelBodyElement)pElm;
		
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pElm.id;
		
		mLevelBodies.add(bodyObject);
		
		PolygonShape boxPoly = new PolygonShape();
		float width = 5f;
		float height = 20;
		boxPoly.setAsBox(width / 2, height / 2);
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = bodyElm.bodyType;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		bodyObject.mBody.setUserData("MAGNET");
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.density = bodyElm.density;
		fd.friction = bodyElm.friction;
		fd.restitution = bodyElm.restitution;
		fd.isSensor = true;
		bodyObject.mBody.createFixture(fd);
		
		boxPoly.dispose();
		
		// Wall
		PolygonShape boxPoly2 = new PolygonShape();
		// The wall is 5 wide and 2 tall, centred 9 below the body centre, so it spans −10 to −8
		// and lines the bottom edge of the 20-tall field.
		boxPoly2.setAsBox(width / 2, height / 20, new Vector2(0, -(height/2 - 1)), 0);
		
		FixtureDef fd2 = new FixtureDef();
		fd2.shape = boxPoly2;
		fd2.friction = 0.25f;
		fd2.density = 0;
		bodyObject.mBody.createFixture(fd2);
		
		boxPoly2.dispose();
		
		TextureRegion texReg = new TextureRegion(AssetsHandler.findRegion(pElm.getElementType().mKeyTexReg));
		float centerX = texReg.getRegionWidth() / 2 * Tools.GAMEWORLD_SCALE;
		float centerY = texReg.getRegionHeight() / 2 * Tools.GAMEWORLD_SCALE;
		Vector2 origin = new Vector2(centerX, centerY);
		Vector2 position = new Vector2(Tools.toGameWorldScale(pElm.x), Tools.toGameWorldScale(pElm.y));
		
		// Pos = position + center + effect 
		float dX = MathUtils.sinDeg(-pElm.angle) * (height/2);
		float dY = MathUtils.cosDeg(-pElm.angle) * (height/2);
		
		bodyObject.mBody.setTransform(position.x + origin.x + dX, position.y + origin.y + dY, pElm.angle * MathUtils.degreesToRadians);
		
		MagnetActor magnetActor = new MagnetActor();
		// The actor's origin is the same offset applied to the body, so actor and field rotate
		// about the same point.
		magnetActor.setOrigin(dX, dY);
		bodyObject.mActor = magnetActor;
		mStageLevel.addActor(bodyObject.mActor);
		
		mForceAreasManager.addArea(bodyObject, ForceArea.ForceType.MAGNET);
	}
	
	private void createCheckpoint(LevelElement pLevelElm) {
		CheckpointActor spriteActor = new CheckpointActor(pLevelElm.elementTypeKey);
		
		TextureAtlas.AtlasRegion texReg = AssetsHandler.findRegion(pLevelElm.getElementType().mKeyTexReg);
		float w = texReg.getRegionWidth() * Tools.GAMEWORLD_SCALE;
		float h = texReg.getRegionHeight() * Tools.GAMEWORLD_SCALE;
		
		// Both the actor and the body are centred on the element's texture, with the bottom-left
		// at the level x, y.
		spriteActor.setPosition(w / 2 + Tools.toGameWorldScale(pLevelElm.x), h / 2 + Tools.toGameWorldScale(pLevelElm.y));
		mStageLevel.addActor(spriteActor);
		
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w / 2;
		float centerY = h / 2;
		// The win sensor is 1.5 units narrower on each side than the texture, so the BLOB must
		// reach the flag itself.
		boxPoly.setAsBox(centerX - 1.5f, centerY);
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = BodyDef.BodyType.StaticBody;
		boxBodyDef.position.x = Tools.toGameWorldScale(pLevelElm.x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(pLevelElm.y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * pLevelElm.angle;
		
		Body bodyFlag = mWorld.createBody(boxBodyDef);
		bodyFlag.setUserData("FLAG");
		
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pLevelElm.id;
		bodyObject.mBody = bodyFlag;
		bodyObject.mActor = spriteActor;
		
		mLevelBodies.add(bodyObject);
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.isSensor = true;
		bodyFlag.createFixture(fd);
		boxPoly.dispose();
	}
	
	private void createToxicWater (LevelElement pBodyElm) {
		
		float x = Tools.toGameWorldScale(pBodyElm.x);
		float y = Tools.toGameWorldScale(pBodyElm.y);
		// The actor is built from the level's desired size and the body is sized from the actor,
		// so both agree.
		ToxicWaterActor water = new ToxicWaterActor(mCamera , x, y, pBodyElm.desiredWidth, pBodyElm.desiredHeight);
		mStageLevel.addActor(water);
		
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pBodyElm.id;
		bodyObject.mActor = water;
		
		float w = water.getWidth();
		// The sensor's top sits dipToPixel(1.35) below the drawn top. WATER both kills the BLOB
		// through isLoserElement and acts as a force area.
		float h = water.getHeight() - Tools.dipToPixel(1.35f);
		
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w / 2;
		float centerY = h / 2;
		boxPoly.setAsBox(centerX, centerY);
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = BodyDef.BodyType.StaticBody;
		boxBodyDef.position.x = Tools.toGameWorldScale(pBodyElm.x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(pBodyElm.y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * pBodyElm.angle;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		bodyObject.mBody.setUserData("WATER");
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.isSensor = true;
		bodyObject.mBody.createFixture(fd);
		boxPoly.dispose();
		
		mLevelBodies.add(bodyObject);
		
		mForceAreasManager.addArea(bodyObject, ForceArea.ForceType.WATER);
		
	}
	
	/**
	 * Robots are boxes tagged ROBOT, which is deadly to the BLOB. When a REVERSE-limit prismatic
	 * joint has a robot as body A, updateMovingJoints flips the robot's actor each time it
	 * reverses.
	 */
	private void createRobot (LevelElement pLevelElm) {
		LevelBodyElement bodyElm = (LevelBodyElement) pLevelElm;
		
		RobotType robotType = RobotType.getByName(pLevelElm.getElementType().mKey); 
		RobotActor robotActor = new RobotActor(robotType);
		if (bodyElm.flipX)
			robotActor.flipX();
		
		TextureAtlas.AtlasRegion texReg = AssetsHandler.findRegion(pLevelElm.getElementType().mKeyTexReg);
		float w = texReg.getRegionWidth() * Tools.GAMEWORLD_SCALE;
		float h = texReg.getRegionHeight() * Tools.GAMEWORLD_SCALE;
		
		robotActor.setPosition(w / 2 + Tools.toGameWorldScale(pLevelElm.x), h / 2 + Tools.toGameWorldScale(pLevelElm.y));
		// The vertical origin sits at half height.
		robotActor.setOriginY(h / 2);
		mStageLevel.addActor(robotActor);
		
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w / 2;
		float centerY = h / 2;
		boxPoly.setAsBox(centerX, centerY);
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = bodyElm.bodyType;
		boxBodyDef.position.x = Tools.toGameWorldScale(pLevelElm.x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(pLevelElm.y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * pLevelElm.angle;
		boxBodyDef.fixedRotation = bodyElm.fixedRotation;
		
		Body body = mWorld.createBody(boxBodyDef);
		body.setUserData("ROBOT");
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pLevelElm.id;
		bodyObject.mBody = body;
		bodyObject.mActor = robotActor;
		mLevelBodies.add(bodyObject);
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.density = bodyElm.density;
		fd.friction = bodyElm.friction;
		fd.restitution = bodyElm.restitution;
		fd.isSensor = !bodyElm.collider;
		fd.filter.categoryBits = (short)bodyElm.getElementType().mCategoryBits; 
		fd.filter.maskBits = (short)bodyElm.getElementType().mMaskBits;
		body.createFixture(fd);
		
		boxPoly.dispose();
	}
	
	/**
	 * Builds a laser support box and a GameActor named "laser". The LaserActor is its first child,
	 * which the turnable setup, turnOn and turnOff all reach by index 0, and a support overlay is
	 * drawn on top of it. The second callback loses the game; the first only scares the character.
	 */
	private void createLaser (LevelBodyElement pBodyElm) {
		
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pBodyElm.id;
		
		TextureRegion texReg = new TextureRegion(AssetsHandler.findRegion(pBodyElm.getElementType().mKeyTexReg));
		texReg.flip(pBodyElm.flipX && !texReg.isFlipX(), pBodyElm.flipY && !texReg.isFlipY());
		
		float w = texReg.getRegionWidth();
		float h = texReg.getRegionHeight();
		
		PolygonShape boxPoly = new PolygonShape();
		float centerX = w * Tools.GAMEWORLD_SCALE / 2;
		float centerY = h * Tools.GAMEWORLD_SCALE / 2;
		boxPoly.setAsBox(centerX, centerY);
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = pBodyElm.bodyType;
		boxBodyDef.position.x = Tools.toGameWorldScale(pBodyElm.x) + centerX;
		boxBodyDef.position.y = Tools.toGameWorldScale(pBodyElm.y) + centerY;
		boxBodyDef.angle = MathUtils.degreesToRadians * pBodyElm.angle;
		boxBodyDef.fixedRotation = pBodyElm.fixedRotation;
		bodyObject.mBody = mWorld.createBody(boxBodyDef);
		
		FixtureDef fd = new FixtureDef();
		fd.shape = boxPoly;
		fd.density = pBodyElm.density;
		fd.friction = pBodyElm.friction;
		fd.restitution = pBodyElm.restitution;
		fd.isSensor = !pBodyElm.collider;
		fd.filter.categoryBits = (short)pBodyElm.getElementType().mCategoryBits; 
		fd.filter.maskBits = (short)pBodyElm.getElementType().mMaskBits;
		bodyObject.mBody.createFixture(fd);
		
		boxPoly.dispose();
		
		GameActor gameActor = new GameActor(texReg);
		gameActor.setName("laser");
		bodyObject.mActor = gameActor;
		mStageLevel.addActor(bodyObject.mActor);
		
		mLevelBodies.add(bodyObject);	
		
		Color laserColor = Color.RED;
		
		// The beam colour comes from the element key: "blue" or "green" in it picks that colour,
		// and anything else is red.
		if (pBodyElm.getElementType().mKey.contains("blue")) {
			laserColor = Color.BLUE;
		} else if (pBodyElm.getElementType().mKey.contains("green")) {
			laserColor = Color.GREEN;
		}
		
		LaserActor laserActor = new LaserActor(mWorld, laserColor, new Callback<Void>() {

			@Override
			public void onCallback(Void pCallbackValue) {
				ExpressionsManager.getInstance().changeExpression(ExpressionsManager.ExpressionType.SCARE);
			}
		}, new Callback<Void>() {
			
			@Override
			public void onCallback(Void pCallbackValue) {
				lostGame(false);
			}
		});
		
		gameActor.addActor(laserActor);
		GameActor overActor = new GameActor(AssetsHandler.findRegion("lab_laser_support_over"));
		gameActor.addActor(overActor);
	}
	
	/**
	 * An animated Spine actor with a Physics Editor body. Unlike createComplexElement, no flipping
	 * is applied to the outline.
	 */
	private void createEngine (LevelElement pLevelElm) {
		LevelBodyElement bodyElm = (LevelBodyElement) pLevelElm;
		
		TextureAtlas.AtlasRegion texReg = AssetsHandler.findRegion(pLevelElm.getElementType().mKeyTexReg);
		float w = texReg.getRegionWidth() * Tools.GAMEWORLD_SCALE;
		float h = texReg.getRegionHeight() * Tools.GAMEWORLD_SCALE;
		
		TextureAtlas atlas = AssetsHandler.getAtlas("elements_lab.atlas");
		
		SpineActor engineActor = new SpineActor("spine/engine.json", "animation", Tools.toGameWorldScale(1), true, atlas);
		engineActor.setPosition(w / 2 + pLevelElm.x * Tools.GAMEWORLD_SCALE, h / 2 + pLevelElm.y * Tools.GAMEWORLD_SCALE);
		mStageLevel.addActor(engineActor);
		
		float scale = texReg.getRegionWidth() * Tools.GAMEWORLD_SCALE;
		Vector2 origin = AssetsHandler.bodyEditorLoader.getOrigin(bodyElm.getElementType().mKeyFixture, scale).cpy();
		
		BodyDef bd = new BodyDef();
		bd.type = bodyElm.bodyType;
		bd.position.x = origin.x + Tools.toGameWorldScale(bodyElm.x); 
		bd.position.y = origin.y + Tools.toGameWorldScale(bodyElm.y);
		bd.angle = MathUtils.degreesToRadians * bodyElm.angle;
		bd.fixedRotation = bodyElm.fixedRotation;
		
		FixtureDef fd = new FixtureDef();
		fd.density = bodyElm.density;
		fd.friction = bodyElm.friction;
		fd.restitution = bodyElm.restitution;
		fd.isSensor = !bodyElm.collider;
		fd.filter.categoryBits = (short)bodyElm.getElementType().mCategoryBits; 
		fd.filter.maskBits = (short)bodyElm.getElementType().mMaskBits;
		
		Body body = mWorld.createBody(bd);
		BodyObject bodyObject = new BodyObject();
		bodyObject.mId = pLevelElm.id;
		bodyObject.mBody = body;
		bodyObject.mActor = engineActor;
		mLevelBodies.add(bodyObject);
		
		AssetsHandler.bodyEditorLoader.attachFixture(body, bodyElm.getElementType().mKeyFixture, fd, scale, scale);
		
	}
	
	/**
	 * Adds two strips the width of the level. The bodies sit at the origin and the shapes are
	 * offset by halfWidth, so they span x from 0 to the level width. The top is a solid bar
	 * centred at y 32.8. The bottom is a LEVEL_BOTTOM sensor at y −0.8, which ends the game when
	 * the BLOB falls into it.
	 */
	private void createTopAndBottom () {
		float halfWidth = mLevel.getWidth() * Tools.GAMEWORLD_SCALE / 2;
		PolygonShape boxPoly = new PolygonShape();
		
		FixtureDef fd = new FixtureDef();
		fd.filter.categoryBits = 2;
		fd.shape = boxPoly;
		
		BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = BodyDef.BodyType.StaticBody;
		boxPoly.setAsBox(halfWidth, 1f, new Vector2(halfWidth, 32.8f), 0);
		Body bodyTop = mWorld.createBody(boxBodyDef);
		bodyTop.createFixture(fd);
		
		// The fixture definition is reused, so the bottom strip keeps category bit 2; only the
		// sensor flag and the shape change.
		fd.isSensor = true;
		boxPoly.setAsBox(halfWidth, 1f, new Vector2(halfWidth, -0.8f), 0);
		Body bodyBottom = mWorld.createBody(boxBodyDef);
		bodyBottom.createFixture(fd);

		bodyBottom.setUserData("LEVEL_BOTTOM");
		
		boxPoly.dispose();
	}
	
	/**
	 * Linear scans of mLevelBodies that return the first match or null. Clones share their
	 * spawner's id, so id lookups still return the original.
	 */
	private Body getBodyById (long pId) {
		for (BodyObject bodyObject : mLevelBodies) {
			if (bodyObject.mId == pId)
				return bodyObject.mBody;
		}
		return null;
	}
	
	private BodyObject getBodyObjectById (long pId) {
		for (BodyObject bodyObject : mLevelBodies) {
			if (bodyObject.mId == pId)
				return bodyObject;
		}
		return null;
	}
		
	/**
	 * Every entry must have mBody set, since its user data is read for the comparison.
	 */
	private BodyObject getBodyObjectByUserData (String pUserData) {
		for (BodyObject bodyObject : mLevelBodies) {
			if (pUserData.equals(bodyObject.mBody.getUserData()))
				return bodyObject;
		}
		return null;
	}
	
	/**
	 * Never returns null: unknown bodies get a throwaway wrapper with only mBody set, which is not
	 * added to the list.
	 */
	private BodyObject getBodyObjectByBody (Body pBody) {
		for (BodyObject bodyObject : mLevelBodies) {
			if (pBody.equals(bodyObject.mBody))
				return bodyObject;
		}
		BodyObject bObject = new BodyObject();
		bObject.mBody = pBody;
		return bObject;
	}
	
	private LevelElement getLevelElement (long pId) {
		for (LevelElement lElm : mLevel.getComponents()) {
			if (lElm.id == pId)
				return lElm;
		}
		return null;
	}
	
	/**
	 * Runs every frame for each component; only joints with the REVERSE action limit are affected.
	 * A joint tagged ON_NOW skips one update, because right after turnOnJoint its speed is near
	 * zero and the speed test would reverse it at once.
	 */
	private void updateMovingJoints (LevelElement pLevelElm) {
		
		if (pLevelElm instanceof LevelJointElement) {
			LevelJointElement lvlJointElm = (LevelJointElement) pLevelElm;
			
			if (lvlJointElm.actionLimit == LevelJointElement.ActionLimit.REVERSE) {
				Joint joint = mLevelJoints.get(pLevelElm);
				
				if ("ON_NOW".equals(joint.getUserData())) {
					joint.setUserData(null);
				} else {
					if (joint instanceof PrismaticJoint) {
						PrismaticJoint priJoint = (PrismaticJoint) joint;
						// For prismatic joints the speed threshold scales with motor force: a
						// force of 2000 gives 0.1, so the joint reverses once it moves at 10% or
						// less of motor speed, as when it is stalled.
						float percLimit = lvlJointElm.motorForce / 10000 * 0.5f;
						boolean speedLimit = Math.abs(priJoint.getMotorSpeed()) > 0 && Math.abs(priJoint.getJointSpeed()) <= Math.abs(priJoint.getMotorSpeed()) * percLimit;
						// && binds tighter than ||, so this reads as: moving down and at or below
						// the lower limit, or moving up and at or above the upper limit.
						boolean distanceLimit = priJoint.getMotorSpeed() < 0 && priJoint.getJointTranslation() <= priJoint.getLowerLimit() || priJoint.getMotorSpeed() > 0 && priJoint.getJointTranslation() >= priJoint.getUpperLimit(); 
						if (speedLimit || distanceLimit) {
							priJoint.setMotorSpeed(-priJoint.getMotorSpeed());
							if ("ROBOT".equals(joint.getBodyA().getUserData())) {
								BodyObject bodyObject = getBodyObjectByBody(joint.getBodyA());
								RobotActor robotActor = (RobotActor)bodyObject.mActor;
								robotActor.flipX();
							}
						}
					} else if (joint instanceof RevoluteJoint) {
						RevoluteJoint revJoint = (RevoluteJoint) joint;
						// For revolute joints the threshold is fixed at half the motor speed.
						boolean speedLimit = Math.abs(revJoint.getMotorSpeed()) > 0 && Math.abs(revJoint.getJointSpeed()) < Math.abs(revJoint.getMotorSpeed()) * 0.5f;
						boolean distanceLimit = revJoint.getMotorSpeed() < 0 && revJoint.getJointAngle() <= revJoint.getLowerLimit() || revJoint.getMotorSpeed() > 0 && revJoint.getJointAngle() >= revJoint.getUpperLimit(); 
						if (speedLimit || distanceLimit) {
							revJoint.setMotorSpeed(-revJoint.getMotorSpeed());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the real frame time from Gdx.graphics, not the parameter, and runs at most 5 fixed
	 * steps. Time beyond 5 steps is dropped, because the full step count was already subtracted.
	 * Example: leftover 0.005 plus 0.030 s gives 2 steps of 1/60, about 0.0017 s left, and a ratio
	 * of about 0.1.
	 */
	public void process(final float dt) {

		if (useFixedTimeStep) 
	    {
	    	final int MAX_STEPS = 5;
	
	    	fixedTimestepAccumulator += Gdx.graphics.getRawDeltaTime();
	    	final int nSteps = MathUtils.floor( fixedTimestepAccumulator / FIXED_TIMESTEP );
	 
	    	if ( nSteps > 0 ) 
	    	{
	    		fixedTimestepAccumulator -= nSteps * FIXED_TIMESTEP;
	    	}
	 
	    	fixedTimestepAccumulatorRatio = fixedTimestepAccumulator / FIXED_TIMESTEP;
	 
	    	final int nStepsClamped = Math.min( nSteps, MAX_STEPS );
	    	for (int i = 0; i < nStepsClamped; ++i) 
	    	{
	    		// Before the last step, actors are snapped to the current body poses; smoothStates
	    		// then blends between those and the poses after that step.
	    		if (i == nStepsClamped-1) 
	    		{
	        		resetSmoothStates();
	    		}	    	  
	    		singleStep( FIXED_TIMESTEP );
	    	}
	    	
	    	// Needed because automatic force clearing is off. Clearing after the loop keeps
	    	// per-frame forces active for every step in the frame.
	    	mWorld.clearForces();
	    	
	    	smoothStates();
	 
	    } 
	    else 
	    {
	    	resetSmoothStates();
	    	singleStep( FIXED_TIMESTEP );
	    	mWorld.clearForces();
	    }
	}

	private void singleStep(float dt) {
		// The character's sensor state is refreshed before each step, so it uses the contact
		// counters as they stood after the last step.
		mMainCharacter.updateSensors();
		mWorld.step(dt, velocityIterations, positionIterations);
	}
	
	/**
	 * Blends each actor toward its body by the leftover ratio: with ratio 0.25, body x 10 and
	 * actor x 8, the actor moves to 0.25·10 + 0.75·8 = 8.5. Rotation is blended the same way, in
	 * degrees. On frames with no step, this keeps easing actors toward the body.
	 */
	private void smoothStates() {
		final float oneMinusRatio = 1.f - fixedTimestepAccumulatorRatio;
		
		for(BodyObject bodyObject : mLevelBodies) {
			final Vector2 position = bodyObject.mBody.getPosition();
			float xPos = fixedTimestepAccumulatorRatio * position.x + bodyObject.mActor.getX() * oneMinusRatio;
			float yPos = fixedTimestepAccumulatorRatio * position.y + bodyObject.mActor.getY() * oneMinusRatio;
			float rot = bodyObject.mBody.getAngle() * MathUtils.radiansToDegrees * fixedTimestepAccumulatorRatio + bodyObject.mActor.getRotation() * oneMinusRatio;
			
			bodyObject.mActor.setPosition(xPos, yPos);
			bodyObject.mActor.setRotation(rot);
	    }
	}
	
	private void resetSmoothStates() {
		for(BodyObject bodyObject : mLevelBodies) {
			bodyObject.mActor.setPosition(bodyObject.mBody.getPosition().x, bodyObject.mBody.getPosition().y);
			bodyObject.mActor.setRotation(bodyObject.mBody.getAngle() * MathUtils.radiansToDegrees);
	    }
	}
	
	@Override
	public void render(float delta) {
		// clear the screen
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		if (!mPaused) {
			// The character's centre is converted to screen coordinates before it is passed, with
			// the control type, to ControlManager.resolve.
			float characterX = mStageLevel.stageToScreenCoordinates(mMainCharacter.mStateOfMatter.getCenterPoint()).x;
			ActionResponse actionResponse = ControlManager.getInstance().resolve(mControlType, characterX);
					
			if (mMainCharacter != null)
				mMainCharacter.moveAction(actionResponse);
			
			// A frozen game stops physics, but the stages keep acting so the win or death
			// animation can play.
			if (!mFrozenGame) {
				process(delta);
			}
			
			mStageBackground.act(delta);
			mStageLevel.act(delta);
			mStageHelp.act(delta);

		} 
		
		// The HUD acts even while paused, so the pause, lose and win modals can animate and take
		// input.
		mStageHUD.act(delta);
		
		mStageBackground.draw();
		mStageLevel.draw();
		// While paused the HUD is drawn over the help layer, so the pause modal stays on top;
		// otherwise help is drawn over the HUD.
		if (mPaused) {
			mStageHelp.draw();
			mStageHUD.draw();	
		} else {
			mStageHUD.draw();
			mStageHelp.draw();	
		}
		
		// Camera, trigger polling and force areas update only while not paused, after drawing, so
		// their effects show next frame.
		if (!mPaused) {
			updateCamera();
			updateComponents();
			mForceAreasManager.updateForces();
		}
		
		SoundsPlayer.getInstance().updateTween(delta);
		
		// Keeps the game paused every frame until the controls-modal callback sets a control type
		// and clears mPaused.
		if (mControlType == null) {
			mPaused = true;
		} 
		
		if (Configuration.testMode) {
			mDebugRenderer.render(mWorld, mCamera.combined);
		}
	}
	
	private void updateComponents () {
		for (final LevelElement lvlElm : mLevel.getComponents()) {
			
			updateMovingJoints(lvlElm);
			
			if (lvlElm instanceof LevelBodyElement) {
				final LevelBodyElement lvlBodyElm = (LevelBodyElement) lvlElm;
				final BodyObject bodyObject = getBodyObjectById(lvlElm.id);
				
				// Clone spawners: each frame the spawn rectangle from mInitPosition is queried.
				// Any CLONE_ZONE_X fixture in it resets the timer; once the zone has been empty
				// for cloneTime seconds, a new box is built. With cloneTime 3, a clone appears
				// 3000 ms after the last one leaves, and a new box then sits in the zone, holding
				// the timer.
				if (lvlBodyElm.cloneTime > -1) {//Clones at this position time by time
					if (lvlBodyElm.lastTouchTime == 0) {
						lvlBodyElm.lastTouchTime = System.currentTimeMillis();
					}
					lvlBodyElm.hit = false;
					QueryCallback qCallback = new QueryCallback() {

						@Override
						public boolean reportFixture(Fixture fixture) {
							Body body = fixture.getBody();
							lvlBodyElm.hit = "CLONE_ZONE_X".equals(body.getUserData());
							// Returning false ends the query at the first CLONE_ZONE_X fixture;
							// hit is reset before each query so an earlier result does not linger.
							return !lvlBodyElm.hit;
						}
					};
					
					
					float x = bodyObject.mInitPosition.x;
					float y = bodyObject.mInitPosition.y;
					float sw = bodyObject.mActor.getWidth();
					float sh = bodyObject.mActor.getHeight();
					
					Vector2 v0 = new Vector2(x, y);
					Vector2 v1 = new Vector2(x + sw, y + sh);
					mWorld.QueryAABB(qCallback, v0.x, v0.y, v1.x, v1.y);
					
					if (lvlBodyElm.hit) {
						lvlBodyElm.lastTouchTime = System.currentTimeMillis();
					}
					
					if (System.currentTimeMillis() - lvlBodyElm.lastTouchTime >= (lvlBodyElm.cloneTime * 1000)) {
						
						mLevelBodies.add(createBoxElement(lvlBodyElm));
					} 
					
				}
				
				// Elements flagged to have no friction while moving get friction 0 on every
				// current contact that involves them whenever their horizontal speed exceeds 1.
				if (!lvlBodyElm.frictionAtMovement && Math.abs(bodyObject.mBody.getLinearVelocity().x) > 1) { //Avoid friction when it is moving
					for(Contact contact : mWorld.getContactList()) {
						Body bodyA = contact.getFixtureA().getBody();
						Body bodyB = contact.getFixtureB().getBody();
						if (bodyObject.mBody.equals(bodyA) || bodyObject.mBody.equals(bodyB)) {
							contact.setFriction(0);
						}
					}
				}
			} 
			
			else if (lvlElm instanceof LevelTriggerElement) {
				LevelTriggerElement lvlTriggerElm = (LevelTriggerElement) lvlElm;
				final BodyObject bodyObject = getBodyObjectById(lvlElm.id);
				final ButtonQueryCallback qCallback = new ButtonQueryCallback(lvlTriggerElm.getElementType());
				
				// These offsets shrink the button's box to a detection strip. The corners, taken
				// relative to the centre, are rotated by the element angle and then moved to the
				// centre.
				float OFFSET_LEFT_X = 0.8f;
				float OFFSET_LEFT_Y = 1.7f;
				float OFFSET_RIGHT_X = 0.7f;
				float OFFSET_RIGHT_Y = 0.1f;
				
				float x = bodyObject.mInitPosition.x;
				float y = bodyObject.mInitPosition.y;
				float halfW = bodyObject.mActor.getWidth() / 2;
				float halfH = bodyObject.mActor.getHeight() / 2;
				
				Vector2 v0 = new Vector2(OFFSET_LEFT_X - halfW, OFFSET_LEFT_Y - halfH);
				v0.rotate(lvlElm.angle).add(x + halfW, y + halfH);
				Vector2 v1 = new Vector2(halfW - OFFSET_RIGHT_X, halfH - OFFSET_RIGHT_Y);
				v1.rotate(lvlElm.angle).add(x + halfW, y + halfH);
				
				// Rotation can swap the corners: with halfW 2, halfH 1 and 180°, v0 becomes (1.2,
				// −0.7) and v1 (−1.3, −0.9). Taking the minimum and maximum restores a valid AABB.
				float lowerX = v0.x < v1.x ? v0.x : v1.x;
				float lowerY = v0.y < v1.y ? v0.y : v1.y;
				float upperX = v0.x > v1.x ? v0.x : v1.x;
				float upperY = v0.y > v1.y ? v0.y : v1.y;
				
				mWorld.QueryAABB(qCallback, lowerX, lowerY, upperX, upperY);
				
				// Push buttons react only on change. A normally-off button turns its targets on
				// while pressed and off on release; a button with initStateOn does the reverse.
				if (lvlTriggerElm.getElementType().isPushButton()) {
					if (qCallback.mHit) {
						if (!lvlTriggerElm.triggered) {
							lvlTriggerElm.triggered = true;
							lvlTriggerElm.triggerOn();
							if (!lvlTriggerElm.initStateOn) {
								turnOn(lvlTriggerElm);
							} else {
								turnOff(lvlTriggerElm);
							}
						}
					} else if (lvlTriggerElm.triggered) {
						lvlTriggerElm.triggered = false;
						lvlTriggerElm.triggerOff();
						if (!lvlTriggerElm.initStateOn) {
							turnOff(lvlTriggerElm);
						} else {
							turnOn(lvlTriggerElm);
						}
					}
				} else if (lvlTriggerElm.getElementType().isSwitchButton()) {
					// A switch toggles once per push-down press while the character is over it;
					// holding the push does not toggle again.
					if (qCallback.mHit) {
						if (!mPushDownOneTime && mMainCharacter.isPushingDown()) {
							mPushDownOneTime = true;
							makeSwitchButton(lvlElm);
						} else if (!mMainCharacter.isPushingDown()) {
							mPushDownOneTime = false;
						}
					}
				} else if (lvlTriggerElm.getElementType().isKeyButton()) {
					// A key button accepts the held collectable only when both names share a
					// colour: red, blue, green or yellow. The key's actor is then hidden and
					// dropped from the character, and the targets switch according to initStateOn.
					if (qCallback.mHit && mMainCharacter.hasInnerBody()) {
						String keyType = lvlTriggerElm.getElementType().mKey;
						String innerData = (String)mMainCharacter.mInnerBody.getUserData();
						if ((keyType.contains("red") && innerData.contains("red")) ||
								(keyType.contains("blue") && innerData.contains("blue")) ||
								(keyType.contains("green") && innerData.contains("green")) ||
								(keyType.contains("yellow") && innerData.contains("yellow"))) {
							if (!lvlTriggerElm.initStateOn) {
								turnOn(lvlTriggerElm);
							} else {
								turnOff(lvlTriggerElm);
							}
							getBodyObjectByBody(mMainCharacter.mInnerBody).mActor.setVisible(false);
							mMainCharacter.removeInnerBody();
						}
					}	
				} 
			}
		}
	}
	
	/**
	 * Flips the switch's triggered state and applies it. turnOn and turnOff also call this for
	 * switch buttons that another trigger targets, so one trigger can toggle a chain of switches.
	 */
	private void makeSwitchButton (LevelElement lvlElm) {
		LevelTriggerElement lvlTriggerElm = (LevelTriggerElement) lvlElm;
		lvlTriggerElm.triggered = !lvlTriggerElm.triggered; 
		if (lvlTriggerElm.triggered) {
			turnOn(lvlTriggerElm);
		} else {
			turnOff(lvlTriggerElm);
		}
	}
	
	private void turnOn (LevelTriggerElement pElm) {
		turnOn(pElm, true);
	}
	
	/**
	 * First updates the trigger's own look: the push-button base texture, the switch texture or
	 * the key light. Then it raises each target's triggerCounter and switches the target on.
	 * pUseSound is false only at level setup, so buttons that start on make no sound.
	 */
	private void turnOn (LevelTriggerElement pElm, boolean pUseSound) {
		
		if (pElm.getElementType().isPushButton()) {
			String strShapeBase = pElm.getElementType().mKey + "_base_on";
			TextureRegion texRegOn = AssetsHandler.findRegion(strShapeBase);
			BodyObject bodyObj = getBodyObjectByUserData("PUSH_BUTTON_BASE_" + pElm.id);
			((GameActor)bodyObj.mActor).setTextureRegion(texRegOn);
		} 
		
		else if (pElm.getElementType().isSwitchButton()) {
			String strTexOn = pElm.getElementType().mKey + "_on";
			TextureRegion texRegOn =  AssetsHandler.findRegion(strTexOn);
			BodyObject bodyObj = getBodyObjectById(pElm.id);
			((GameActor)bodyObj.mActor).setTextureRegion(texRegOn);
		} 
		
		else if (pElm.getElementType().isKeyButton()) {
			BodyObject bodyObj = getBodyObjectById(pElm.id);
			Image img = (Image)((GameActor)bodyObj.mActor).findActor("lightOn");
			img.addAction(Actions.fadeIn(0.5f));
		}
		
		List<Long> elmIds = pElm.mElementsIds;
		for (Long elmId : elmIds) {
			LevelElement lElm = getLevelElement(elmId);
			lElm.triggerCounter++;
			if (lElm instanceof LevelJointElement) {
				turnOnJoint(lElm);
			} 
			
			else if (lElm instanceof LevelBodyElement) {
				// Lit elements only fade their light here and skip the cooler, laser, magnet and
				// checkpoint branches; the gate-light sound below is a separate check.
				if (lElm.getElementType().hasLight()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					Image img = (Image)((GameActor)bodyObj.mActor).findActor("lightOn");
					img.addAction(Actions.fadeIn(0.5f));
				} 
				
				else if (lElm.getElementType().isCooler()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					bodyObj.mActive = true;
					CoolerActor coolerActor = ((CoolerActor)bodyObj.mActor);
					coolerActor.turnOn();
					if (pUseSound)
						FxHelper.fanOn();
				}
				
				else if (lElm.getElementType().isLaser()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					Group g = (Group)bodyObj.mActor;
					LaserActor laserActor = ((LaserActor)g.getChildren().get(0));
					laserActor.turnOn();
					
					if (pUseSound)
						FxHelper.laserOn();
				}
				
				else if (lElm.getElementType().isMagnet()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					bodyObj.mActive = true;
					MagnetActor magnetActor = ((MagnetActor)bodyObj.mActor);
					magnetActor.turnOn();
					
					if (pUseSound)
						FxHelper.magnetOn();
					
				}
				
				else if (lElm.getElementType().isCheckpoint()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					// Reactivating the flag body lets the BLOB touch it and win.
					bodyObj.mBody.setActive(true);
					CheckpointActor checkpointActor = (CheckpointActor)bodyObj.mActor;
					checkpointActor.turnOn();
					
					if (pUseSound)
						FxHelper.checkpointOn();

					if (mHelpManager != null) {
						mHelpManager.turnOnCheckpoint();
					}
				}
				
				if (lElm.getElementType().isGateLight()) {
					if (pUseSound)
						FxHelper.openDoor();
				}
				
			} 
			
			else if (lElm instanceof LevelTriggerElement) {
				if (lElm.getElementType().isSwitchButton()) {
					makeSwitchButton(lElm);
				} 
			}
			
		}
	}
	
	/**
	 * Mirrors turnOn. Each target's triggerCounter is lowered, and for push buttons a target stays
	 * on while its counter is above 0. With two push buttons on one door, pressing both gives 2,
	 * releasing one gives 1 and the door stays open, and releasing the other gives 0 and closes
	 * it. Sounds here do not depend on a flag.
	 */
	private void turnOff(LevelTriggerElement pElm) {
		
		if (pElm.getElementType().isPushButton()) {
			String strShapeBase = pElm.getElementType().mKey + "_base";
			TextureRegion texRegOff =  AssetsHandler.findRegion(strShapeBase);
			BodyObject bodyObj = getBodyObjectByUserData("PUSH_BUTTON_BASE_" + pElm.id);
			((GameActor)bodyObj.mActor).setTextureRegion(texRegOff);
		} 
		
		else if (pElm.getElementType().isSwitchButton())  {
			String strTexOff = pElm.getElementType().mKey;
			TextureRegion texRegOff =  AssetsHandler.findRegion(strTexOff);
			BodyObject bodyObj = getBodyObjectById(pElm.id);
			((GameActor)bodyObj.mActor).setTextureRegion(texRegOff);
		}
		
		else if (pElm.getElementType().isKeyButton()) {
			BodyObject bodyObj = getBodyObjectById(pElm.id);
			Image img = (Image)((GameActor)bodyObj.mActor).findActor("lightOn");
			img.addAction(Actions.fadeOut(0.5f));
		}
		
		List<Long> elmIds = pElm.mElementsIds;
		for (Long elmId : elmIds) {
			LevelElement lElm = getLevelElement(elmId);
			lElm.triggerCounter--;
			if (pElm.getElementType().isPushButton() && lElm.triggerCounter > 0) {
				continue;
			}
			
			if (lElm instanceof LevelJointElement) {
				turnOffJoint(lElm);
			} 
			
			else if (lElm instanceof LevelBodyElement) {
				if (lElm.getElementType().hasLight()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					Image img = (Image)((GameActor)bodyObj.mActor).findActor("lightOn");
					img.addAction(Actions.fadeOut(0.5f));
				} 
				
				else if (lElm.getElementType().isCooler()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					bodyObj.mActive = false;
					CoolerActor coolerActor = ((CoolerActor)bodyObj.mActor);
					coolerActor.turnOff();
					FxHelper.fanOff();
				}
				
				else if (lElm.getElementType().isLaser()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					Group g = (Group)bodyObj.mActor;
					LaserActor laserActor = ((LaserActor)g.getChildren().get(0));
					laserActor.turnOff();
					FxHelper.laserOff();
				}
				
				else if (lElm.getElementType().isMagnet()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					bodyObj.mActive = false;
					MagnetActor magnetActor = ((MagnetActor)bodyObj.mActor);
					magnetActor.turnOff();
					FxHelper.magnetOff();
				}
				
				else if (lElm.getElementType().isCheckpoint()) {
					BodyObject bodyObj = getBodyObjectById(lElm.id);
					bodyObj.mBody.setActive(false);
					CheckpointActor checkpointActor = (CheckpointActor)bodyObj.mActor;
					checkpointActor.turnOff();
					
				}
				
				if (lElm.getElementType().isGateLight()) {
					FxHelper.closeDoor();
				}
				
			} 
			
			else if (lElm instanceof LevelTriggerElement) {
				if (lElm.getElementType().isSwitchButton()) {
					makeSwitchButton(lElm);
				} 
			}
		}
		
	}
	
	/**
	 * Enables the motor and restores the speed that a STOP turn-off saved as Float user data, or
	 * otherwise the element's speed. The ON_NOW tag replaces the saved value and makes
	 * updateMovingJoints skip one update.
	 */
	private void turnOnJoint (LevelElement pLevelElm) {
		LevelJointElement lJointElm = (LevelJointElement) pLevelElm;
		Joint joint = mLevelJoints.get(pLevelElm);
		if (joint instanceof RevoluteJoint) {
			RevoluteJoint revJoint = (RevoluteJoint) joint;
			revJoint.enableMotor(true);
			
			Object userData = revJoint.getUserData();
			
			if (userData instanceof Float) {
				revJoint.setMotorSpeed((Float)userData);
			} else {
				revJoint.setMotorSpeed(lJointElm.motorSpeed);
			}
		} 
		
		else if (joint instanceof PrismaticJoint) {
			PrismaticJoint priJoint = (PrismaticJoint) joint;
			priJoint.enableMotor(true);
			
			Object userData = priJoint.getUserData();
			
			if (userData instanceof Float) {
				priJoint.setMotorSpeed((Float)userData);
			} else {
				priJoint.setMotorSpeed(lJointElm.motorSpeed);
			}
		}
		
		joint.setUserData("ON_NOW");
	}
	
	/**
	 * MUTE disables the motor so the joint moves freely. STOP saves the current speed for
	 * turnOnJoint and sets speed 0 with the motor still on, so it brakes up to its max force or
	 * torque. REVERSE drives the joint at the negated element speed.
	 */
	private void turnOffJoint (LevelElement pLevelElm) {
		LevelJointElement lJointElm = (LevelJointElement) pLevelElm;
		Joint joint = mLevelJoints.get(pLevelElm);
		if (joint instanceof RevoluteJoint) {
			RevoluteJoint revJoint = (RevoluteJoint) joint;
			if (lJointElm.actionOff == LevelJointElement.ActionOff.MUTE) {
				revJoint.enableMotor(false);
			} else if (lJointElm.actionOff == LevelJointElement.ActionOff.STOP) {
				revJoint.setUserData(revJoint.getMotorSpeed());
				revJoint.setMotorSpeed(0f);
			} else if (lJointElm.actionOff == LevelJointElement.ActionOff.REVERSE) {
				revJoint.setMotorSpeed(-lJointElm.motorSpeed);
			}
		} 
		
		else if (joint instanceof PrismaticJoint) {
			PrismaticJoint priJoint = (PrismaticJoint) joint;
			if (lJointElm.actionOff == LevelJointElement.ActionOff.MUTE) {
				priJoint.enableMotor(false);
			} else if (lJointElm.actionOff == LevelJointElement.ActionOff.STOP) {
				priJoint.setUserData(priJoint.getMotorSpeed());
				priJoint.setMotorSpeed(0f);
			} else if (lJointElm.actionOff == LevelJointElement.ActionOff.REVERSE) {
				priJoint.setMotorSpeed(-lJointElm.motorSpeed);
			}
		}
	}
	
	/**
	 * Follows the character horizontally only. If the level is wider than the view, the centre is
	 * clamped so the view stays inside it: with view 40 and level 100, x 5 becomes 20 and x 95
	 * becomes 80. Otherwise the camera is centred on the level. After the first snap it eases 10%
	 * of the gap per frame.
	 */
	private void updateCamera() {
		if (mMainCharacter != null) {
			float centerX = mMainCharacter.mStateOfMatter.getCenterPoint().x; //Camera fixed to character
			float lWidth = Tools.toGameWorldScale(mLevel.getWidth());
			float viewWidth = mCamera.viewportWidth;
			
			if (lWidth - viewWidth > 0) {
				if (centerX < viewWidth / 2) { 
					centerX = viewWidth / 2;
				}
				if (centerX > lWidth - viewWidth / 2) { 
					centerX = lWidth - viewWidth / 2;
				}
			} else {
				if (lWidth < Tools.GAMEWORLD_WIDTH) {
					lWidth = Tools.GAMEWORLD_WIDTH;
				}
				// Works out to lWidth / 2; since lWidth was raised to at least the view width,
				// narrow levels are shown from x 0.
				centerX = viewWidth / 2 - (viewWidth - lWidth) / 2;
			}
			
			if (mCamera.position.x == Tools.GAMEWORLD_WIDTH / 2) {
				mCamera.position.x = centerX;	
			} else { //Smooth camera movement
				float lerp = 0.1f;
				Vector3 position = mCamera.position;
				position.x += (centerX - position.x) * lerp;
			}
			
		}
	}
	
	/**
	 * True when either body is a BLOB and either body has one of the deadly tags: clove, spike,
	 * spiked box, water or robot.
	 */
	private boolean isLoserElement(Body pBodyA, Body pBodyB) {
		return ("BLOB".equals(pBodyA.getUserData()) || "BLOB".equals(pBodyB.getUserData())) &&
				( 	"cloves".equals(pBodyA.getUserData()) || "cloves".equals(pBodyB.getUserData()) ||
					"lab_spike".equals(pBodyA.getUserData()) || "lab_spike".equals(pBodyB.getUserData()) ||
					"forest_box_spiked".equals(pBodyA.getUserData()) || "forest_box_spiked".equals(pBodyB.getUserData()) ||
					"WATER".equals(pBodyA.getUserData()) || "WATER".equals(pBodyB.getUserData()) ||
					"ROBOT".equals(pBodyA.getUserData()) || "ROBOT".equals(pBodyB.getUserData()));
	}
	
	/**
	 * Returns the non-BLOB body of a pair when its user data names a collectable, and null
	 * otherwise, including when neither body is a BLOB. User data is expected to be a String or
	 * null.
	 */
	private Body isInnerElement(Body pBodyA, Body pBodyB) {
		final Body innerBody;
		if ("BLOB".equals(pBodyA.getUserData())) {
			innerBody = pBodyB;
		} else if ("BLOB".equals(pBodyB.getUserData())){
			innerBody = pBodyA;
		} else {
			return null;
		}
		
		String innerData = (String)innerBody.getUserData();

		if (innerData != null && (innerData.contains("plant") || innerData.contains("key"))) { 
			return innerBody;
		}

		return null;
	}
	
	private void pauseGamePlay() {
		// Pausing is allowed only while running. The modal's callback clears mPaused and hides ads
		// when the player resumes from it.
		if (!mPaused && !mFrozenGame) {
			mPaused = true;
			ScreenManager.getInstance().showAds(true);
			ModalsHelper.showPauseModal(mStageHUD, new Callback<Void>() {
				
				@Override
				public void onCallback(Void pCallbackValue) {
					mPaused = false;
					ScreenManager.getInstance().showAds(false);
				}
			});
		} 
	}
	
	private void resumeGamePlay () {
		// mPaused is cleared only in the callback after the pause modal is hidden, so the game
		// stays still while the modal animates away.
		ModalsHelper.hidePauseModal(mStageHUD, new Callback<Void>() {
			@Override
			public void onCallback(Void pCallbackValue) {
				mPaused = false;
				ScreenManager.getInstance().showAds(false);
			}
		});
	}
	
	/**
	 * Runs once per screen. A crush uses DEATH2 with the crushed voice. Any other loss picks an
	 * expression whose ordinal lies between DEATH1 and DEATH3, inclusive. Only when that animation
	 * completes is the game paused and the lose modal shown.
	 */
	private void lostGame (boolean pIsCrushed) {
		if (!mFrozenGame) {
			mFrozenGame = true;
			
			ExpressionsManager.ExpressionType expressionType = ExpressionsManager.ExpressionType.DEATH2;
			if (!pIsCrushed) {
				int deathOrdinal = MathUtils.random(ExpressionsManager.ExpressionType.DEATH1.ordinal(), ExpressionsManager.ExpressionType.DEATH3.ordinal());
				expressionType = ExpressionsManager.ExpressionType.values()[deathOrdinal];
				FxHelper.voxDying();
			} else {
				FxHelper.voxCrushed();
			}

			ExpressionsManager.getInstance().changeExpression(expressionType, new AnimationState.AnimationStateListener() {
				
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
					mPaused = true;
					ModalsHelper.showLoseModal(mStageHUD, mLevel);
					ScreenManager.getInstance().showAds(true);
				}
			});
		}
	}
	
	private void winGame () {
		if (!mFrozenGame) {
			mFrozenGame = true;
			
			// The win animation's "sound-yeah" event plays the voice in time with the animation;
			// the result modal waits for completion.
			ExpressionsManager.getInstance().changeExpression(ExpressionsManager.ExpressionType.WIN, new AnimationState.AnimationStateListener() {
				
				@Override
				public void start(int trackIndex) {
					
				}
				
				@Override
				public void event(int trackIndex, Event event) {
					String eventName = event.getData().getName();
					if ("sound-yeah".equals(eventName)) {
						FxHelper.voxYeah();
					}
					
				}
				
				@Override
				public void end(int trackIndex) {
					
				}
				
				@Override
				public void complete(int trackIndex, int loopCount) {
					mPaused = true;
					// The plant result is null when the level has no plant and FALSE when the
					// plant was not collected. It becomes TRUE when the carried collectable is a
					// plant, which is also saved as "save_" plus its user data.
					Boolean b = mLevel.hasPlant() ? Boolean.FALSE : null;
					if (mMainCharacter.hasInnerBody()) { //Plant has been scored!!
						String innerUserData = (String)mMainCharacter.mInnerBody.getUserData();
						if (innerUserData.contains("plant")) {
							b = Boolean.TRUE;
							String prefName = "save_" + innerUserData;
							Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
							prefs.putBoolean(prefName, true);
							prefs.flush();
						}
					}
					Tools.saveLevelCompleted(mLevel.getNumber());
					ModalsHelper.showWinModal(mStageHUD, mLevel, b);
					ScreenManager.getInstance().showAds(true);
				}
			});
			
		}
	}
	
	/**
	 * With no control scheme chosen, shows the controls modal. Its callback builds help, stores
	 * the chosen type and clears the pause that render kept forcing.
	 */
	private void checkControl () {
		mControlType = ControlManager.getInstance().getControlType();
		if (mControlType == null) {
			ModalsHelper.showControlsModal(mStageHUD, false, new Callback<Void>() {
				
				@Override
				public void onCallback(Void pCallbackValue) {
					createHelp();
					mControlType = ControlManager.getInstance().getControlType();
					mPaused = false;
				}
			});
		}
	}
	
	private void switchToGas (Group thermoGroup) {
		// The thermometer changes only when MainCharacter reports that the switch happened, so a
		// refused switch leaves the readout as it was.
		boolean change = mMainCharacter.switchToGas();
		if (change) {
			Image imageIso = (Image)thermoGroup.findActor("thermo_iso");
			imageIso.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("thermo_iso_gas")));
			thermoGroup.findActor("thermo_merc_gas").addAction(Actions.fadeIn(.3f));
			thermoGroup.findActor("thermo_merc_blob").addAction(Actions.fadeIn(.3f));
			FxHelper.airState();
		}
	}
	
	private void switchToBlob (Group thermoGroup) {
		boolean change = mMainCharacter.switchToBlob();
		if (change) {
			Image imageIso = (Image)thermoGroup.findActor("thermo_iso");
			imageIso.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("thermo_iso_blob")));
			thermoGroup.findActor("thermo_merc_gas").addAction(Actions.fadeOut(.3f));
			thermoGroup.findActor("thermo_merc_blob").addAction(Actions.fadeIn(.3f));
			FxHelper.waterState();
		}
	}
	
	private void switchToSolid (Group thermoGroup) {
		boolean change = mMainCharacter.switchToSolid();
		if (change) {
			Image imageIso = (Image)thermoGroup.findActor("thermo_iso");
			imageIso.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("thermo_iso_solid")));
			thermoGroup.findActor("thermo_merc_gas").addAction(Actions.fadeOut(.3f));
			thermoGroup.findActor("thermo_merc_blob").addAction(Actions.fadeOut(.3f));
			FxHelper.iceState();
		}
	}

	@Override
	public void resize(int width, int height) { }

	@Override
	public void show() { }

	@Override
	public void hide() {
		// Leaving the screen cancels the idle face animation and hides ads.
		ExpressionsManager.getInstance().cancelIdleExpression();
		ScreenManager.getInstance().showAds(false);
	}

	@Override
	public void pause() {
		// On mobile, an application pause opens the pause modal; on desktop, losing focus leaves
		// the game running.
		if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
			pauseGamePlay();
		}
		
	}

	@Override
	public void resume() {
		// Coming back from an interstitial ad clears the flag and moves on to the next level.
		if (ScreenManager.getInstance().resumeFromInterAd) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			ScreenManager.getInstance().goToNextLevel();
		}
	}

	/**
	 * Level actors that implement Disposable are released before the world, the stages and the
	 * debug renderer.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void dispose() {
		for (Actor actor : mStageLevel.getActors()) {
			if (actor instanceof Disposable)
				((Disposable) actor).dispose();
		}
		mWorld.dispose();
		mStageLevel.dispose();
		mStageBackground.dispose();
		mStageHUD.dispose();
		mStageHelp.dispose();
		mDebugRenderer.dispose();

	}
}
