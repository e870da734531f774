/*
 * Runs the in-game tutorial for a few levels as a small state machine per level. createHelp places
 * hint signs, thumb and tap actors on a separate help stage and adds static Box2D sensor bodies to
 * the physics world, each tagged with a string user data value. The public entry points
 * beginContacts, endContacts, turnOnCheckpoint and collectBody receive physics contacts and game
 * events and dispatch on the current level number. Each level handler acts only when the expected
 * bodies meet at the expected value of the shared mHelpStep counter; it then swaps which hints are
 * shown and advances the step. Actors made in one step are found again in later steps by the names
 * given at creation, and createSign builds every text bubble from a nine-patch box, an arrow and a
 * wrapped label.
 */
package com.lordalin.tinyhope.util;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.screens.SpineActor;
import com.lordalin.tinyhope.screens.TapActor;
import com.lordalin.tinyhope.screens.ThumbActor;
import com.lordalin.tinyhope.util.ControlManager.ControlType;

/**
 * Tracks one tutorial at a time: mLevel and mHelpStep are replaced on every createHelp call, so
 * only the most recent level's hints and progress are followed.
 */
public class HelpManager {
	/**
	 * Stage that owns every help actor. Later steps find actors through its root by name, so the
	 * names set at creation must stay unique and must match the strings used in the lookups.
	 */
	private Stage mStageHelp;
	/**
	 * World that receives the sensor bodies. Bodies are created here but no reference to them is
	 * kept, so nothing in this class removes them again.
	 */
	private World mWorld;
	private Level mLevel;
	
	/**
	 * Progress within the current level's tutorial. Each handler acts only at specific values and
	 * increments the counter, so events that arrive out of order are ignored. Level 7 also resets
	 * it to 0 and parks it at 10.
	 */
	private int mHelpStep;
	/**
	 * Half of the extra stage width beyond Tools.BASELINE_WIDTH. It shifts signs that point at
	 * level features, so they stay above the same spot on a wider stage. Example: a stage 200
	 * pixels wider than the baseline gives an offset of 100.
	 */
	private float mXOffset;
	
	public HelpManager(Stage pStageHelp, World pWorld) {
		mStageHelp = pStageHelp;
		mWorld = pWorld;
		mXOffset = (mStageHelp.getWidth() - Tools.BASELINE_WIDTH) / 2;
	}
	
	/**
	 * Must run before any event entry point, because those read mLevel.getNumber(). It resets the
	 * step to 0, then builds hints for levels 1, 2, 3, 7, 10 and 13. Any other level gets no
	 * actors and no sensors, and its events match no branch in the dispatchers.
	 */
	public void createHelp(Level pLevel) {
		mLevel = pLevel;
		mHelpStep = 0;
		
		if(mLevel.getNumber() == 1) {
			createHelpLevel1();
		}
		else if(mLevel.getNumber() == 2) {
			createHelpLevel2();
		}
		else if(mLevel.getNumber() == 3) {
			createHelpLevel3();
		}
		else if(mLevel.getNumber() == 7) {
			createHelpLevel7();
		}
		else if(mLevel.getNumber() == 10) {
			createHelpLevel10();
		}
		else if(mLevel.getNumber() == 13) {
			createHelpLevel13();
		}
	}
	
	private void createHelpLevel1() {			
		// Level 1 help depends on the input mode. Touch gets thumbs and signs, and accelerometer
		// gets an animated phone. Any other control type gets no help and no sensors at all.
		ControlType controlType = ControlManager.getInstance().getControlType();
		
		if(ControlType.Touch == controlType) {
			createHelpTouchLevel1();
		}
		else if(ControlType.Accelerometer == controlType) {
			createHelpAccelLevel1();
		}
	}
	
	/**
	 * Only the right thumb rises at once. The left thumb waits below the screen at y -400 until
	 * beginContactsTouchLevel1 raises it. Both use the same 430 dip distance, so lowering by 430
	 * later returns each thumb to its start.
	 */
	private void createHelpTouchLevel1() {		
		LanguagesManager langManager = LanguagesManager.getInstance();
		
		// Thumb right action
		final ThumbActor thumbRight = new ThumbActor();
		thumbRight.setName("thumbRight");
		thumbRight.setPosition(mStageHelp.getWidth() - Tools.dipToPixel(160), Tools.dipToPixel(-400));
		// sequence runs its actions one after another, so the thumb first rises from y -400 to y
		// 30 dip over 1.5 s, and turnOn is called only when it arrives.
		thumbRight.addAction(sequence(
				moveBy(0, Tools.dipToPixel(430), 1.5f, Interpolation.sineOut),
				run(new Runnable() {
					public void run() {
						thumbRight.turnOn();
					}
				})));
		mStageHelp.addActor(thumbRight);
		
		// Thumb left action
		final ThumbActor thumbLeft = new ThumbActor(true);
		thumbLeft.setName("thumbLeft");
		thumbLeft.setPosition(Tools.dipToPixel(150), Tools.dipToPixel(-400));
		mStageHelp.addActor(thumbLeft);
		
		// Right sign
		Group gSignRight = createSign(
				langManager.getString("help_right"), Tools.dipToPixel(20), Tools.dipToPixel(15));
		gSignRight.setName("signRight");
		gSignRight.setPosition(Tools.dipToPixel(800), Tools.dipToPixel(450));
		// Starts fully transparent so that the 0.5 s fadeIn animates alpha from 0 to 1. The
		// group's alpha also applies to the arrow and label inside it.
		gSignRight.setColor(Color.CLEAR);
		gSignRight.addAction(fadeIn(0.5f));
		// Each cycle waits 2 s, then bobs the sign up and down by 25 dip twice at 0.4 s per move,
		// 3.6 s in all. Every up move is matched by a down move, so the sign never drifts over
		// repeated cycles.
		gSignRight.addAction(forever(sequence(
				delay(2),
				repeat(2, sequence(moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
						moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
		
		// Position right sign arrow
		Image imgSignRightArrow = (Image)gSignRight.findActor("arrow");
		// Hangs the arrow under the box. Its right edge sits 30 dip left of x = 350 dip, and y =
		// -height + 1 places it below the box with one pixel of overlap.
		imgSignRightArrow.setPosition(
				Tools.dipToPixel(350) - imgSignRightArrow.getWidth() - Tools.dipToPixel(30), 
				-imgSignRightArrow.getHeight() + 1);
		
		mStageHelp.addActor(gSignRight);
		
		// Create Help_1_Right Sensor
		PolygonShape boxPolyRight = new PolygonShape();
		// setAsBox takes half-extents, so this makes a strip 20 units wide and as tall as the
		// world, set against the right edge from GAMEWORLD_WIDTH - 20 to GAMEWORLD_WIDTH.
		boxPolyRight.setAsBox(10, Tools.GAMEWORLD_HEIGHT / 2.0f, 
				new Vector2(Tools.GAMEWORLD_WIDTH - 10, Tools.GAMEWORLD_HEIGHT / 2.0f), 0);
		
		BodyDef bodyRightBodyDef = new BodyDef();
		bodyRightBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodyRight = mWorld.createBody(bodyRightBodyDef);		
		// The contact handlers recognise this sensor only by this exact string, so it must match
		// the literals in both level 1 contact handlers.
		bodyRight.setUserData("HELP_1_RIGHT");
		
		FixtureDef fdRight = new FixtureDef();
		fdRight.shape = boxPolyRight;
		// A sensor fixture reports contacts without producing a collision response, so the blob is
		// detected at the edge without being blocked.
		fdRight.isSensor = true;
		bodyRight.createFixture(fdRight);
		
		// The fixture keeps its own copy of the shape, so the native shape can be freed once
		// createFixture returns.
		boxPolyRight.dispose();
		
		// Help Left Sensor
		PolygonShape boxPolyLeft = new PolygonShape();
		// Mirror of the right strip, spanning x 0 to 20 along the left edge.
		boxPolyLeft.setAsBox(10, Tools.GAMEWORLD_HEIGHT / 2.0f, 
				new Vector2(10, Tools.GAMEWORLD_HEIGHT / 2.0f), 0);
		
		BodyDef bodyLeftBodyDef = new BodyDef();
		bodyLeftBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodyLeft = mWorld.createBody(bodyLeftBodyDef);		
		bodyLeft.setUserData("HELP_1_LEFT");
		
		FixtureDef fdLeft = new FixtureDef();
		fdLeft.shape = boxPolyLeft;
		fdLeft.isSensor = true;
		bodyLeft.createFixture(fdLeft);
		
		boxPolyLeft.dispose();
	}

	/**
	 * Uses the same two edge sensors as the touch variant; only the visual cue differs. The phone
	 * animation starts 180 dip below the stage centre and moves 180 dip above it once the right
	 * edge is reached.
	 */
	private void createHelpAccelLevel1() {
		// Create gyro action
		TextureAtlas atlas = AssetsHandler.getAtlas("help.atlas");
		SpineActor gyroActor = new SpineActor("spine/help_gyro.json", "action_2", 
				Tools.dipToPixel(0.75f), true, new TextureAtlas[]{atlas});
		gyroActor.setName("cellphone");
		gyroActor.setPosition(
				mStageHelp.getWidth() / 2.0f, 
				mStageHelp.getHeight() / 2.0f - Tools.dipToPixel(180));
		mStageHelp.addActor(gyroActor);
		
		// Create Help_1_Right Sensor
		PolygonShape boxPolyRight = new PolygonShape();
		boxPolyRight.setAsBox(10, Tools.GAMEWORLD_HEIGHT / 2.0f, 
				new Vector2(Tools.GAMEWORLD_WIDTH - 10, Tools.GAMEWORLD_HEIGHT / 2.0f), 0);
		
		BodyDef bodyRightBodyDef = new BodyDef();
		bodyRightBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodyRight = mWorld.createBody(bodyRightBodyDef);		
		bodyRight.setUserData("HELP_1_RIGHT");
		
		FixtureDef fdRight = new FixtureDef();
		fdRight.shape = boxPolyRight;
		fdRight.isSensor = true;
		bodyRight.createFixture(fdRight);
		
		boxPolyRight.dispose();
		
		// Help Left Sensor
		PolygonShape boxPolyLeft = new PolygonShape();
		boxPolyLeft.setAsBox(10, Tools.GAMEWORLD_HEIGHT / 2.0f, 
				new Vector2(10, Tools.GAMEWORLD_HEIGHT / 2.0f), 0);
		
		BodyDef bodyLeftBodyDef = new BodyDef();
		bodyLeftBodyDef.type = BodyDef.BodyType.StaticBody;
		
		Body bodyLeft = mWorld.createBody(bodyLeftBodyDef);		
		bodyLeft.setUserData("HELP_1_LEFT");
		
		FixtureDef fdLeft = new FixtureDef();
		fdLeft.shape = boxPolyLeft;
		fdLeft.isSensor = true;
		bodyLeft.createFixture(fdLeft);
		
		boxPolyLeft.dispose();
	}

	/**
	 * Builds three hints and two sensors: a sign over the goal, plus a sign and tap marker near
	 * the right edge for the gas state. The matching solid sign and tap are created only later, in
	 * beginContactsLevel2, once the gas sensor is reached.
	 */
	private void createHelpLevel2() {
		LanguagesManager langManager = LanguagesManager.getInstance();
		
		// Create sign over blob
		Group gSignMark = createSign(
				langManager.getString("help_gethere"), Tools.dipToPixel(20), Tools.dipToPixel(15));
		gSignMark.setName("signMark");
		// Shifted by mXOffset because it points at a spot in the level, not at a screen edge.
		gSignMark.setPosition(mXOffset + Tools.dipToPixel(200), Tools.dipToPixel(550));
		gSignMark.setColor(Color.CLEAR);
		gSignMark.addAction(fadeIn(0.5f));
		gSignMark.addAction(forever(sequence(delay(2), repeat(2,
				sequence(moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
						moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
		
		Image imgSignMarkArrow = (Image)gSignMark.findActor("arrow");
		// The arrow's right edge sits 30 dip inside the box's right edge. getWidth returns the box
		// size, because createSign sizes the group to the box alone.
		imgSignMarkArrow.setPosition(
				gSignMark.getWidth() - imgSignMarkArrow.getWidth() - Tools.dipToPixel(30), 
				-imgSignMarkArrow.getHeight() + 1);
		
		mStageHelp.addActor(gSignMark);
				
		// Create gas/solid state action
		Group gSignGas = createSign(langManager.getString("help_cloud"), Tools.dipToPixel(250), 
				Tools.dipToPixel(20), Tools.dipToPixel(15));
		gSignGas.setName("signGas");
		gSignGas.setColor(Color.CLEAR);
		gSignGas.addAction(fadeIn(0.5f));
		// Bobs horizontally instead of vertically, moving toward and away from the side where the
		// arrow sits.
		gSignGas.addAction(forever(sequence(delay(2), repeat(2,
				sequence(moveBy(Tools.dipToPixel(25), 0, 0.4f, Interpolation.sineOut), 
						moveBy(Tools.dipToPixel(-25), 0, 0.4f, Interpolation.sineOut))))));
	
		Image imgSignStateArrow = (Image)gSignGas.findActor("arrow");
		// Rotation turns about the actor's origin, which is (0,0) unless set. A 90-degree turn
		// lays the arrow's height along negative x. The x below then spans signWidth - 1 to
		// signWidth + arrowHeight - 1, just right of the box with one pixel of overlap.
		imgSignStateArrow.setRotation(90);
		imgSignStateArrow.setPosition(
				gSignGas.getWidth() + imgSignStateArrow.getHeight() - 1, Tools.dipToPixel(30));
		
		// Positioned only after the sign's size is known, so the box's right edge lands 220 dip
		// from the stage's right edge.
		gSignGas.setPosition(
				mStageHelp.getWidth() - gSignGas.getWidth() - Tools.dipToPixel(220), 
				Tools.dipToPixel(600));
		mStageHelp.addActor(gSignGas);
		
		// Tap marker drawn near the right screen edge, at the height of the gas sign, 30 dip in
		// from the edge.
		TapActor tapGas = new TapActor();
		tapGas.setName("tapGas");
		tapGas.setPosition(
				mStageHelp.getWidth() - Tools.dipToPixel(30), Tools.dipToPixel(682));
		mStageHelp.addActor(tapGas);
		
		// Create Help_2_Gas Sensor
		PolygonShape boxPolyGas = new PolygonShape();
		// Half-extents 5 by 4 around (6, 23) cover world x 1 to 11 and y 19 to 27.
		boxPolyGas.setAsBox(5, 4, new Vector2(6, 23), 0);
		
		BodyDef bodyGasBodyDef = new BodyDef();
		bodyGasBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodyGas = mWorld.createBody(bodyGasBodyDef);		
		bodyGas.setUserData("HELP_2_GAS");
		
		FixtureDef fdGas = new FixtureDef();
		fdGas.shape = boxPolyGas;
		fdGas.isSensor = true;
		bodyGas.createFixture(fdGas);
		
		boxPolyGas.dispose();
		
		// Create Help_2_Solid Sensor
		PolygonShape boxPolySolid = new PolygonShape();
		// Same size as the gas sensor but centred at x 27, so it covers x 22 to 32 at the same
		// height.
		boxPolySolid.setAsBox(5, 4, new Vector2(27, 23), 0);
		
		BodyDef bodySolidBodyDef = new BodyDef();
		bodySolidBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodySolid = mWorld.createBody(bodySolidBodyDef);		
		bodySolid.setUserData("HELP_2_SOLID");
		
		FixtureDef fdSolid = new FixtureDef();
		fdSolid.shape = boxPolySolid;
		fdSolid.isSensor = true;
		bodySolid.createFixture(fdSolid);
		
		boxPolySolid.dispose();
	}
	
	/**
	 * The sign points at a pressure spot. Its sensor fires for any body whose string user data
	 * contains "box", not for the blob.
	 */
	private void createHelpLevel3() {
		LanguagesManager langManager = LanguagesManager.getInstance();
		
		// Create press button sign
		Group gSignPress = createSign(langManager.getString("help_pressbutton"), Tools.dipToPixel(20), 
				Tools.dipToPixel(15));
		gSignPress.setName("signPress");
		gSignPress.setPosition(mXOffset + Tools.dipToPixel(190), Tools.dipToPixel(260));
		gSignPress.setColor(Color.CLEAR);
		gSignPress.addAction(fadeIn(0.5f));
		gSignPress.addAction(forever(sequence(delay(2), repeat(2, 
				sequence(moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
						moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
		
		Image imgSignPressArrow = (Image)gSignPress.findActor("arrow");
		// For this sign the arrow hangs 30 dip from the box's left edge, not from the right.
		imgSignPressArrow.setPosition(Tools.dipToPixel(30), -imgSignPressArrow.getHeight() + 1);
		
		mStageHelp.addActor(gSignPress);
		
		// Create Help_3_Press Sensor
		PolygonShape boxPolyMark = new PolygonShape();
		// Half-extents 6 by 4 around (12, 11) cover world x 6 to 18 and y 7 to 15.
		boxPolyMark.setAsBox(6, 4, new Vector2(12, 11), 0);
		
		BodyDef bodyMarkBodyDef = new BodyDef();
		bodyMarkBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodyMark = mWorld.createBody(bodyMarkBodyDef);		
		bodyMark.setUserData("HELP_3_PRESS");
		
		FixtureDef fdMark = new FixtureDef();
		fdMark.shape = boxPolyMark;
		fdMark.isSensor = true;
		bodyMark.createFixture(fdMark);
		
		boxPolyMark.dispose();
	}
	
	/**
	 * The thumbs are created 400 dip below the screen and stay there until the blob reaches the
	 * switch sensor. endContactsLevel7 rebuilds this switch sign with an identical layout, so
	 * changes here should be made in both places.
	 */
	private void createHelpLevel7() {
		LanguagesManager langManager = LanguagesManager.getInstance();
		
		// Create switch button sign
		Group gSignSwitch = createSign(langManager.getString("help_switchbutton"), Tools.dipToPixel(20), 
				Tools.dipToPixel(15));
		gSignSwitch.setName("signSwitch");
		gSignSwitch.setPosition(mXOffset + Tools.dipToPixel(840), Tools.dipToPixel(240));
		gSignSwitch.setColor(Color.CLEAR);
		gSignSwitch.addAction(fadeIn(0.5f));
		gSignSwitch.addAction(forever(sequence(delay(2), repeat(2, 
				sequence(moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
						moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
		
		Image imgSignSwitchArrow = (Image)gSignSwitch.findActor("arrow");
		imgSignSwitchArrow.setPosition(Tools.dipToPixel(30), -imgSignSwitchArrow.getHeight() + 1);
		
		mStageHelp.addActor(gSignSwitch);
		
		// Create Help_4_Switch Sensor
		PolygonShape boxPolyMark = new PolygonShape();
		// Half-extents 4 by 4 around (36, 11) cover world x 32 to 40 and y 7 to 15.
		boxPolyMark.setAsBox(4, 4, new Vector2(36, 11), 0);
		
		BodyDef bodyMarkBodyDef = new BodyDef();
		bodyMarkBodyDef.type = BodyDef.BodyType.StaticBody;

		Body bodyMark = mWorld.createBody(bodyMarkBodyDef);		
		bodyMark.setUserData("HELP_4_SWITCH");
		
		FixtureDef fdMark = new FixtureDef();
		fdMark.shape = boxPolyMark;
		fdMark.isSensor = true;
		bodyMark.createFixture(fdMark);
		
		boxPolyMark.dispose();
		
		// Thumb right action
		final ThumbActor thumbRight = new ThumbActor();
		thumbRight.setName("thumbRight");
		// Unlike level 1, the thumbs sit near the screen corners: 30 dip from the right edge and
		// 25 dip from the left.
		thumbRight.setPosition(mStageHelp.getWidth() - Tools.dipToPixel(30), Tools.dipToPixel(-400));
		mStageHelp.addActor(thumbRight);
		
		// Thumb left action
		final ThumbActor thumbLeft = new ThumbActor(true);
		thumbLeft.setName("thumbLeft");
		thumbLeft.setPosition(Tools.dipToPixel(25), Tools.dipToPixel(-400));
		mStageHelp.addActor(thumbLeft);
	}

	/**
	 * The plant sign starts transparent and, unlike the other signs, gets no fadeIn here.
	 * beginContactsLevel10 fades it in when the blob reaches the plant sensor. Its bob action
	 * already runs while it is invisible.
	 */
	private void createHelpLevel10() {
		LanguagesManager langManager = LanguagesManager.getInstance();
			
		// Create plant sign
		Group gSignPlant = createSign(langManager.getString("help_plant"), Tools.dipToPixel(20), 
				Tools.dipToPixel(15));
		gSignPlant.setName("signPlant");
		// Centred horizontally, with its top edge 30 dip below the top of the stage.
		gSignPlant.setPosition(
				mStageHelp.getWidth() / 2.0f - gSignPlant.getWidth() / 2.0f, 
				mStageHelp.getHeight() - gSignPlant.getHeight() - Tools.dipToPixel(30));
		gSignPlant.setColor(Color.CLEAR);
		gSignPlant.addAction(forever(sequence(delay(2), repeat(2, 
				sequence(moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
						moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
		
		Image imgSignPlantArrow = (Image)gSignPlant.findActor("arrow");
		// The arrow is hidden, so the sign shows as a plain text box.
		imgSignPlantArrow.setVisible(false);
		
		mStageHelp.addActor(gSignPlant);
		
		// Thumb right action
		final ThumbActor thumbRight = new ThumbActor();
		thumbRight.setName("thumbRight");
		thumbRight.setPosition(mStageHelp.getWidth() - Tools.dipToPixel(30), Tools.dipToPixel(-400));
		mStageHelp.addActor(thumbRight);
		
		// Thumb left action
		final ThumbActor thumbLeft = new ThumbActor(true);
		thumbLeft.setName("thumbLeft");
		thumbLeft.setPosition(Tools.dipToPixel(25), Tools.dipToPixel(-400));
		mStageHelp.addActor(thumbLeft);
		
		// Create Help_10_Plant Sensor
		PolygonShape boxPolyMark = new PolygonShape();
		// Half-extents 4 by 4 around (35, 7.5) cover world x 31 to 39 and y 3.5 to 11.5.
		boxPolyMark.setAsBox(4, 4, new Vector2(35, 7.5f), 0);
		
		BodyDef bodyMarkBodyDef = new BodyDef();
		bodyMarkBodyDef.type = BodyDef.BodyType.StaticBody;
	
		Body bodyMark = mWorld.createBody(bodyMarkBodyDef);		
		bodyMark.setUserData("HELP_10_PLANT");
		
		FixtureDef fdMark = new FixtureDef();
		fdMark.shape = boxPolyMark;
		fdMark.isSensor = true;
		bodyMark.createFixture(fdMark);	
		
		boxPolyMark.dispose();
	}
	
	/**
	 * Unlike the other signs, this one is never set transparent, so it shows at once without a
	 * fade. Both thumbs rise and switch on at creation. Step 0 ends in collectBodyLevel13, and the
	 * key sensor counts only from step 1.
	 */
	private void createHelpLevel13() {
		LanguagesManager langManager = LanguagesManager.getInstance();
		
		// Create key sign
		Group gSignKey = createSign(langManager.getString("help_key"), Tools.dipToPixel(20), 
				Tools.dipToPixel(15));
		gSignKey.setName("signKey");
		gSignKey.setPosition(
				mStageHelp.getWidth() / 2.0f - gSignKey.getWidth() / 2.0f,
				Tools.dipToPixel(90));
		gSignKey.addAction(forever(sequence(delay(2), repeat(2, 
				sequence(moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
						moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
		
		Image imgSignKeyArrow = (Image)gSignKey.findActor("arrow");
		imgSignKeyArrow.setVisible(false);
		
		mStageHelp.addActor(gSignKey);
		
		// Thumb right action
		final ThumbActor thumbRight = new ThumbActor();
		thumbRight.setName("thumbRight");
		thumbRight.setPosition(mStageHelp.getWidth() - Tools.dipToPixel(30), Tools.dipToPixel(-400));
		thumbRight.addAction(sequence(
				moveBy(0, Tools.dipToPixel(400), 1.5f, Interpolation.sineOut),
				run(new Runnable() {
					public void run() {
						thumbRight.turnOn();
					}
				})));
		mStageHelp.addActor(thumbRight);
		
		// Thumb left action
		final ThumbActor thumbLeft = new ThumbActor(true);
		thumbLeft.setName("thumbLeft");
		thumbLeft.setPosition(Tools.dipToPixel(25), Tools.dipToPixel(-400));
		thumbLeft.addAction(sequence(
				moveBy(0, Tools.dipToPixel(400), 1.5f, Interpolation.sineOut),
				run(new Runnable() {
					public void run() {
						thumbLeft.turnOn();
					}
				})));
		mStageHelp.addActor(thumbLeft);
		
		// Create Help_13_Key Sensor
		PolygonShape boxPolyMark = new PolygonShape();
		// Half-extents 4 by 4 around (9, 8.5) cover world x 5 to 13 and y 4.5 to 12.5.
		boxPolyMark.setAsBox(4, 4, new Vector2(9, 8.5f), 0);
		
		BodyDef bodyMarkBodyDef = new BodyDef();
		bodyMarkBodyDef.type = BodyDef.BodyType.StaticBody;
	
		Body bodyMark = mWorld.createBody(bodyMarkBodyDef);		
		bodyMark.setUserData("HELP_13_KEY");
		
		FixtureDef fdMark = new FixtureDef();
		fdMark.shape = boxPolyMark;
		fdMark.isSensor = true;
		bodyMark.createFixture(fdMark);	
		
		boxPolyMark.dispose();
	}
	
	/**
	 * Entry point for the start of a physics contact. Bodies may arrive in either order, which is
	 * why each level handler tests both assignments of A and B.
	 */
	public void beginContacts(Body pBodyA, Body pBodyB) {
		if(mLevel.getNumber() == 1) {
			beginContactsLevel1(pBodyA, pBodyB);
		}
		else if(mLevel.getNumber() == 2) {
			beginContactsLevel2(pBodyA, pBodyB);
		}
		else if(mLevel.getNumber() == 3) {
			beginContactsLevel3(pBodyA, pBodyB);
		}
		else if(mLevel.getNumber() == 7) {
			beginContactsLevel7(pBodyA, pBodyB);
		}
		else if(mLevel.getNumber() == 10) {
			beginContactsLevel10(pBodyA, pBodyB);
		}
		else if(mLevel.getNumber() == 13) {
			beginContactsLevel13(pBodyA, pBodyB);
		}
	}

	private void beginContactsLevel1(Body pBodyA, Body pBodyB) {
		ControlType controlType = ControlManager.getInstance().getControlType();
		
		if(ControlType.Touch == controlType) {
			beginContactsTouchLevel1(pBodyA, pBodyB);
		}
		else if(ControlType.Accelerometer == controlType) {
			beginContactsAccelLevel1(pBodyA, pBodyB);
		}
	}
	
	/**
	 * Step 0 waits for the blob at the right edge and step 1 for the blob at the left edge. Step 2
	 * matches no branch, so the level 1 touch tutorial then stays finished.
	 */
	private void beginContactsTouchLevel1(Body pBodyA, Body pBodyB) {
		if(mHelpStep == 0) {
			// A contact counts only between the sensor and the body tagged "BLOB", in either
			// order; other bodies touching the strip are ignored.
			if(("HELP_1_RIGHT".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_1_RIGHT".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Hide right sign and thumb
				ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
				thumbRight.turnOff();
				// Lowering by the same 430 dip it rose returns the thumb to y -400. The right sign
				// only fades and stays on the stage as a transparent actor.
				thumbRight.addAction(moveBy(0, Tools.dipToPixel(-430), 1.5f, Interpolation.sineOut));
				Group gSignRight = (Group)mStageHelp.getRoot().findActor("signRight");
				gSignRight.addAction(fadeOut(0.5f));
				
				// Create left sign
				LanguagesManager langManager = LanguagesManager.getInstance();
				Group gSignLeft = createSign(
						langManager.getString("help_left"), Tools.dipToPixel(20), Tools.dipToPixel(15));
				gSignLeft.setName("signLeft");
				// Placed at a fixed 200 dip from the left, mirroring the right sign's placement at
				// 800 dip.
				gSignLeft.setPosition(Tools.dipToPixel(200), Tools.dipToPixel(450));
				gSignLeft.setColor(Color.CLEAR);
				gSignLeft.addAction(fadeIn(0.5f));
				gSignLeft.addAction(forever(sequence(
						delay(2),
						repeat(2, sequence(
								moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
								moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
				
				Image imgSignLeftArrow = (Image)gSignLeft.findActor("arrow");
				// The arrow hangs 30 dip from the box's left edge, toward the left side of the
				// screen.
				imgSignLeftArrow.setPosition(Tools.dipToPixel(30), -imgSignLeftArrow.getHeight() + 1);
				
				mStageHelp.addActor(gSignLeft);
				
				// Show left thumb
				final ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
				thumbLeft.addAction(sequence(
						moveBy(0, Tools.dipToPixel(430), 1.5f, Interpolation.sineOut),
						run(new Runnable() {
							public void run() {
								thumbLeft.turnOn();
							}
						})));
				mHelpStep++;
			}
		}
		else if(mHelpStep == 1) {
			// Checked only after step 0 has run, so touching the left strip first does nothing.
			if(("HELP_1_LEFT".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_1_LEFT".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Hide left sign and thumb
				ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
				thumbLeft.turnOff();
				thumbLeft.addAction(moveBy(0, Tools.dipToPixel(-430), 1.5f, Interpolation.sineOut));
				Group gSignLeft = (Group)mStageHelp.getRoot().findActor("signLeft");
				gSignLeft.addAction(fadeOut(0.5f));
				
				// Next help step
				mHelpStep++;
			}
		}
	}
	
	private void beginContactsAccelLevel1(Body pBodyA, Body pBodyB) {
		if(mHelpStep == 0) {
			if(("HELP_1_RIGHT".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_1_RIGHT".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Restart gyro flipped and moved up
				SpineActor gyroActor = (SpineActor)mStageHelp.getRoot().findActor("cellphone");
				// The actor is detached, reset and flipped, then added back. addActor appends it,
				// so it becomes the last child of the stage root.
				gyroActor.remove();
				gyroActor.reset();
				gyroActor.setFlipX(true);
				// Mirrors the first placement across the stage centre: h/2 + 180 dip here against
				// h/2 - 180 dip before, 360 dip apart.
				gyroActor.setY(mStageHelp.getHeight() / 2.0f + Tools.dipToPixel(180));
				mStageHelp.addActor(gyroActor);
				
				// Next help step
				mHelpStep++;
			}
		}
		else if(mHelpStep == 1) {
			if(("HELP_1_LEFT".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_1_LEFT".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Hide gyro
				SpineActor gyroActor = (SpineActor)mStageHelp.getRoot().findActor("cellphone");
				// Removing the actor ends the accelerometer tutorial. Step 2 matches no branch
				// afterwards.
				gyroActor.remove();
				
				// Next help step
				mHelpStep++;
			}
		}
	}
	
	/**
	 * Step 0 waits for the blob in the gas sensor and step 1 for the blob in the solid sensor.
	 * Step 2 ends the level 2 tutorial.
	 */
	private void beginContactsLevel2(Body pBodyA, Body pBodyB) {	
		if(mHelpStep == 0) {
			if(("HELP_2_GAS".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_2_GAS".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Hide mark sign
				Group gSignMark = (Group)mStageHelp.getRoot().findActor("signMark");
				// The goal sign fades but is not removed, so it stays on the stage fully
				// transparent.
				gSignMark.addAction(fadeOut(0.5f));
				
				// Hide gas tap
				mStageHelp.getRoot().findActor("tapGas").remove();
				
				// Hide gas solid sign
				Group gSignGas = (Group)mStageHelp.getRoot().findActor("signGas");
				// removeActor runs only after the fade completes, and from then on findActor no
				// longer sees the sign.
				gSignGas.addAction(sequence(fadeOut(0.5f), removeActor()));
				
				// Create solid sign
				LanguagesManager langManager = LanguagesManager.getInstance();
				Group gSignSolid = createSign(
						langManager.getString("help_ice"), Tools.dipToPixel(20), Tools.dipToPixel(15));
				gSignSolid.setName("signSolid");
				gSignSolid.setColor(Color.CLEAR);
				// Fades in from the transparent colour set just above.
				gSignSolid.addAction(fadeIn(0.5f));
				gSignSolid.addAction(forever(sequence(
						delay(2),
						repeat(2, sequence(
								moveBy(Tools.dipToPixel(25), 0, 0.4f, Interpolation.sineOut), 
								moveBy(Tools.dipToPixel(-25), 0, 0.4f, Interpolation.sineOut))))));
				
				Image imgSignStateArrow = (Image)gSignSolid.findActor("arrow");
				imgSignStateArrow.setRotation(90);
				imgSignStateArrow.setPosition(
						gSignSolid.getWidth() + imgSignStateArrow.getHeight() - 1, 
						Tools.dipToPixel(30));
				
				// Right-aligned like the gas sign, 220 dip from the stage edge, but 200 dip lower
				// at y 400.
				gSignSolid.setPosition(
						mStageHelp.getWidth() - gSignSolid.getWidth() - Tools.dipToPixel(220),
						Tools.dipToPixel(400));
				mStageHelp.addActor(gSignSolid);
			
				// Create solid tap
				TapActor tapSolid = new TapActor();
				tapSolid.setName("tapSolid");
				tapSolid.setPosition(
						mStageHelp.getWidth() - Tools.dipToPixel(30), Tools.dipToPixel(438));
				mStageHelp.addActor(tapSolid);
				
				// Go to next help step
				mHelpStep++;
			}
		}
		else if(mHelpStep == 1) {
			if(("HELP_2_SOLID".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_2_SOLID".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {

				// Hide solid tap
				Actor tapSolid = mStageHelp.getRoot().findActor("tapSolid");
				// Removed at once rather than faded, like the gas tap in step 0.
				mStageHelp.getRoot().removeActor(tapSolid);
				
				// Hide state
				Group gSignState = (Group)mStageHelp.getRoot().findActor("signSolid");
				gSignState.addAction(sequence(fadeOut(0.5f), removeActor()));
				
				mHelpStep++;
			}
		}
	}
	
	/**
	 * Solved by any body whose user data is a String containing "box", matched as a substring. The
	 * instanceof test guards the cast, so bodies with null or non-string user data are skipped.
	 */
	private void beginContactsLevel3(Body pBodyA, Body pBodyB) {
		boolean helpSolved = false;
		if(mHelpStep == 0) {
			if("HELP_3_PRESS".equals(pBodyA.getUserData()) && (pBodyB.getUserData() instanceof String)) {				
				if(((String)pBodyB.getUserData()).contains("box")) {
					helpSolved = true;
				}
			} 
			else if("HELP_3_PRESS".equals(pBodyB.getUserData()) && (pBodyA.getUserData() instanceof String)) {
				if(((String)pBodyA.getUserData()).contains("box")) {
					helpSolved = true;
				}
			}
			
			if(helpSolved) {
				// Hide press sign
				Group gSignPress = (Group)mStageHelp.getRoot().findActor("signPress");
				gSignPress.addAction(fadeOut(0.5f));
				
				// Go to next help step
				mHelpStep++;
			}
		}
	}
	
	/**
	 * Only step 0 reacts to a contact start. Steps 1 and 2 are driven by endContactsLevel7 when
	 * the blob leaves the switch.
	 */
	private void beginContactsLevel7(Body pBodyA, Body pBodyB) {
		if(mHelpStep == 0) {
			if(("HELP_4_SWITCH".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_4_SWITCH".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Hide switch sign
				Group gSignSwitch = (Group)mStageHelp.getRoot().findActor("signSwitch");
				// The sign is removed after fading, so endContactsLevel7 can later create a new
				// sign under the same name without a duplicate.
				gSignSwitch.addAction(sequence(fadeOut(0.5f), removeActor()));
				
				// Create sign instructions to switch
				LanguagesManager langManager = LanguagesManager.getInstance();
				Group gSignDoubleTouch = createSign(langManager.getString("help_switchfingers"), 
						Tools.dipToPixel(20), Tools.dipToPixel(15));
				gSignDoubleTouch.setName("signDoubleTouch");
				// Centred horizontally and 10 dip above the bottom of the stage.
				gSignDoubleTouch.setPosition(
						mStageHelp.getWidth() / 2.0f - gSignDoubleTouch.getWidth() / 2.0f,
						Tools.dipToPixel(10));
				gSignDoubleTouch.setColor(Color.CLEAR);
				gSignDoubleTouch.addAction(fadeIn(0.5f));
				gSignDoubleTouch.addAction(forever(sequence(
						delay(2),
						repeat(2, sequence(
								moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
								moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
				
				Image imgDoubleTouchArrow = (Image)gSignDoubleTouch.findActor("arrow");
				imgDoubleTouchArrow.setVisible(false);
				
				mStageHelp.addActor(gSignDoubleTouch);
				
				// Show thumbs
				final ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
				// Raises each thumb 400 dip from y -400 to y 0, then switches it on when the move
				// ends.
				thumbRight.addAction(sequence(
						moveBy(0, Tools.dipToPixel(400), 1.5f, Interpolation.sineOut),
						run(new Runnable() {
							public void run() {
								thumbRight.turnOn();
							}
						})));
				
				final ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
				thumbLeft.addAction(sequence(
						moveBy(0, Tools.dipToPixel(400), 1.5f, Interpolation.sineOut),
						run(new Runnable() {
							public void run() {
								thumbLeft.turnOn();
							}
						})));
				
				// Go to next help step
				mHelpStep++;
			}
		}
	}
	
	/**
	 * Step 0 waits for the blob at the plant sensor. Step 1 is then ended by collectBodyLevel10,
	 * not by a contact.
	 */
	private void beginContactsLevel10(Body pBodyA, Body pBodyB) {
		if(mHelpStep == 0) {
			if(("HELP_10_PLANT".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_10_PLANT".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Show plant sign
				Group gSignPlant = (Group)mStageHelp.getRoot().findActor("signPlant");
				// This is the first fade-in for this sign; createHelpLevel10 left it transparent.
				gSignPlant.addAction(fadeIn(0.5f));
				
				// Show thumbs
				final ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
				thumbRight.addAction(sequence(
						moveBy(0, Tools.dipToPixel(400), 1.5f, Interpolation.sineOut),
						run(new Runnable() {
							public void run() {
								thumbRight.turnOn();
							}
						})));
				
				final ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
				thumbLeft.addAction(sequence(
						moveBy(0, Tools.dipToPixel(400), 1.5f, Interpolation.sineOut),
						run(new Runnable() {
							public void run() {
								thumbLeft.turnOn();
							}
						})));
				
				// Go to next help step
				mHelpStep++;
			}
		}
	}
	
	/**
	 * Acts only at step 1, which collectBodyLevel13 sets after creating the "signDropKey" sign
	 * that this handler looks up.
	 */
	private void beginContactsLevel13(Body pBodyA, Body pBodyB) {
		boolean helpSolved = false;
		if(mHelpStep == 1) {
			if("HELP_13_KEY".equals(pBodyA.getUserData()) && (pBodyB.getUserData() instanceof String)) {				
				// Solved by any body whose string user data contains "key", in either body order.
				if(((String)pBodyB.getUserData()).contains("key")) {
					helpSolved = true;
				}
			} 
			else if("HELP_13_KEY".equals(pBodyB.getUserData()) && (pBodyA.getUserData() instanceof String)) {
				if(((String)pBodyA.getUserData()).contains("key")) {
					helpSolved = true;
				}
			}
			
			if(helpSolved) {
				// Hide drop key sign
				Group gSignDropKey = (Group)mStageHelp.getRoot().findActor("signDropKey");
				gSignDropKey.addAction(sequence(fadeOut(0.5f), removeActor()));
				
				// Go to next help step
				mHelpStep++;
			}
		}
	}
	
	/**
	 * Contact ends matter only in level 7; every other level ignores them.
	 */
	public void endContacts(Body pBodyA, Body pBodyB) {
		if(mLevel.getNumber() == 7) {
			endContactsLevel7(pBodyA, pBodyB);
		}
	}
	
	/**
	 * Step 1 hides the two-finger hints when the blob leaves the switch and moves to step 2.
	 */
	private void endContactsLevel7(Body pBodyA, Body pBodyB) {
		if(mHelpStep == 1) {
			if(("HELP_4_SWITCH".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_4_SWITCH".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				
				// Hide switch double touch
				Group gSignDoubleTouch = (Group)mStageHelp.getRoot().findActor("signDoubleTouch");
				gSignDoubleTouch.addAction(sequence(fadeOut(0.5f), removeActor()));
				
				// Hide thumbs
				ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
				thumbRight.turnOff();
				// Lowering by the 400 dip the thumbs rose returns them to y -400.
				thumbRight.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
				
				ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
				thumbLeft.turnOff();
				thumbLeft.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
				
				// Go to next help step
				mHelpStep++;
			}
		}
		else if(mHelpStep == 2) {
			// A contact start does nothing at step 2, so this branch runs when the blob leaves the
			// switch a second time. It restores the opening switch sign and returns to step 0, so
			// the whole cycle can repeat.
			if(("HELP_4_SWITCH".equals(pBodyA.getUserData()) && "BLOB".equals(pBodyB.getUserData())) || 
					("HELP_4_SWITCH".equals(pBodyB.getUserData()) && "BLOB".equals(pBodyA.getUserData()))) {
				// Create initial help instructions
				LanguagesManager langManager = LanguagesManager.getInstance();
				Group gSignSwitch = createSign(langManager.getString("help_switchbutton"), 
						Tools.dipToPixel(20), Tools.dipToPixel(15));
				gSignSwitch.setName("signSwitch");
				// Same position and layout as in createHelpLevel7, so the restored sign appears
				// exactly where the first one was.
				gSignSwitch.setPosition(mXOffset + Tools.dipToPixel(840), Tools.dipToPixel(240));
				gSignSwitch.setColor(Color.CLEAR);
				gSignSwitch.addAction(fadeIn(0.5f));
				gSignSwitch.addAction(forever(sequence(
						delay(2),
						repeat(2, sequence(
								moveBy(0, Tools.dipToPixel(25), 0.4f, Interpolation.sineOut), 
								moveBy(0, Tools.dipToPixel(-25), 0.4f, Interpolation.sineOut))))));
				
				Image imgSignSwitchArrow = (Image)gSignSwitch.findActor("arrow");
				imgSignSwitchArrow.setPosition(Tools.dipToPixel(30), -imgSignSwitchArrow.getHeight() + 1);
				
				mStageHelp.addActor(gSignSwitch);
				
				// Go to first help step
				mHelpStep = 0;
			}
		}
	}
	
	/**
	 * Checkpoints affect only the level 7 tutorial.
	 */
	public void turnOnCheckpoint() {
		if(mLevel.getNumber() == 7) {
			turnCheckpointLevel7();
		}
	}
	
	/**
	 * 10 is outside every step the level 7 contact handlers test, so after the first checkpoint
	 * they all stop acting. This guard also makes later checkpoints do nothing.
	 */
	private void turnCheckpointLevel7() {
		if(mHelpStep != 10) {
			// Hide switch double touch
			// It exists only from step 1, until its fade-out after the blob leaves the switch.
			Group gSignDoubleTouch = (Group)mStageHelp.getRoot().findActor("signDoubleTouch");
			if(gSignDoubleTouch != null) {
				gSignDoubleTouch.addAction(sequence(fadeOut(0.5f), removeActor()));
			}
			
			// Hide thumbs
			ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
			// moveBy is relative, so this lowers each thumb 400 dip from wherever it currently is.
			thumbRight.turnOff();
			thumbRight.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
			
			ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
			thumbLeft.turnOff();
			thumbLeft.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
			
			mHelpStep = 10;
		}
	}
	
	/**
	 * Called when a body is collected. It only matters in levels 10 and 13, and then only at the
	 * step each one expects.
	 */
	public void collectBody() {
		if(mLevel.getNumber() == 10) {
			collectBodyLevel10();
		}
		else if(mLevel.getNumber() == 13) {
			collectBodyLevel13();
		}
	}
	
	/**
	 * Acts only after the blob has reached the plant sensor. Step 2 then ends the level 10
	 * tutorial.
	 */
	private void collectBodyLevel10() {
		if(mHelpStep == 1) {
			// Hide plant sign
			Group gSignPlant = (Group)mStageHelp.getRoot().findActor("signPlant");
			gSignPlant.addAction(sequence(fadeOut(0.5f), removeActor()));
			
			// Hide thumbs
			ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
			thumbRight.turnOff();
			thumbRight.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
			
			ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
			thumbLeft.turnOff();
			thumbLeft.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
			
			mHelpStep++;
		}
	}
	
	/**
	 * The first collection in level 13 swaps the key sign and thumbs for the drop-key hint and
	 * moves to step 1, where the key sensor starts to count.
	 */
	private void collectBodyLevel13() {
		if(mHelpStep == 0) {
			// Hide initial help instructions
			Group gSignKey = (Group)mStageHelp.getRoot().findActor("signKey");
			gSignKey.addAction(sequence(fadeOut(0.5f), removeActor()));
			
			// Hide thumbs
			ThumbActor thumbRight = (ThumbActor)mStageHelp.getRoot().findActor("thumbRight");
			thumbRight.turnOff();
			thumbRight.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
			
			ThumbActor thumbLeft = (ThumbActor)mStageHelp.getRoot().findActor("thumbLeft");
			thumbLeft.turnOff();
			thumbLeft.addAction(moveBy(0, Tools.dipToPixel(-400), 1.5f, Interpolation.sineOut));
			
			// Show drop key help
			LanguagesManager langManager = LanguagesManager.getInstance();
			Group gSignDropKey = createSign(langManager.getString("help_dropkey"), 
					Tools.dipToPixel(300), Tools.dipToPixel(20), Tools.dipToPixel(15));
			gSignDropKey.setName("signDropKey");
			gSignDropKey.setColor(Color.CLEAR);
			gSignDropKey.addAction(fadeIn(0.5f));
			// Bobs horizontally, like the level 2 state signs.
			gSignDropKey.addAction(forever(sequence(
					delay(2),
					repeat(2, sequence(
							moveBy(Tools.dipToPixel(25), 0, 0.4f, Interpolation.sineOut), 
							moveBy(Tools.dipToPixel(-25), 0, 0.4f, Interpolation.sineOut))))));
			
			Image imgSignStateArrow = (Image)gSignDropKey.findActor("arrow");
			// Turned a quarter turn opposite to the level 2 arrow. It is offset left of the sign's
			// origin by the arrow's width minus 8 dip, and raised 70 dip.
			imgSignStateArrow.setRotation(-90);
			imgSignStateArrow.setPosition(
					-imgSignStateArrow.getWidth() + Tools.dipToPixel(8), Tools.dipToPixel(70));
			
			// Shifted by mXOffset, 250 dip in and 150 dip up, because it points at a spot in the
			// level.
			gSignDropKey.setPosition(
					mXOffset + Tools.dipToPixel(250),
					Tools.dipToPixel(150));
			
			mStageHelp.addActor(gSignDropKey);
			
			mHelpStep++;
		}
	}
	
	/**
	 * Uses a 300 dip wrap width, which every caller except the level 2 gas sign and the drop-key
	 * sign relies on.
	 */
	private Group createSign(String pText, float pPaddingX, float pPaddingY) {
		return createSign(pText, Tools.dipToPixel(300), pPaddingX, pPaddingY);
	}
	
	/**
	 * Measures the wrapped text first, then sizes the box around it with padding, and sizes the
	 * group to the box. Callers must position the arrow themselves, since it is left at (0,0).
	 */
	private Group createSign(String pText, float pMaxWidth, float pPaddingX, float pPaddingY) {
		Group gSign = new Group();
		// Adds 10 dip to each padding. With the usual (20, 15) the padding becomes 30 dip
		// horizontally and 25 dip vertically.
		float boxPadX = pPaddingX + Tools.dipToPixel(10);
		float boxPadY = pPaddingY + Tools.dipToPixel(10);
		
		BitmapFont bmpFont = AssetsHandler.getFont("huggable_clear_56.fnt");
		// The line metrics are set on the font before measuring, so the measured bounds and the
		// label use the same line spacing.
		bmpFont.getData().lineHeight = Tools.dipToPixel(55);
		bmpFont.getData().down = -Tools.dipToPixel(50);
		
		TextBounds tBounds = new TextBounds();
		// Fills tBounds with the size of the text wrapped at pMaxWidth. This size drives the
		// label, the box and the group.
		tBounds = bmpFont.getWrappedBounds(pText, pMaxWidth, tBounds);
		LabelStyle lblStyle = new LabelStyle(bmpFont, Color.WHITE);
		Label lbl = new Label(pText, lblStyle);
		lbl.setName("label");
		// The label is given exactly the measured size. With wrap on and center alignment, it
		// breaks lines at the same width that was measured.
		lbl.setSize(tBounds.width, tBounds.height);
		lbl.setAlignment(Align.center);
		lbl.setWrap(true);
	
		NinePatchDrawable nPatchDrawable = new NinePatchDrawable(
				new NinePatch(AssetsHandler.findRegion("help_sign"), 12, 12, 12, 12));
		Image imgSign = new Image(nPatchDrawable);
		// Example: text measuring 200 by 110 with (30, 25) padding gives a box of 260 by 160.
		imgSign.setSize(tBounds.width + 2.0f * boxPadX, tBounds.height + 2.0f * boxPadY);
		gSign.addActor(imgSign);
		
		Image imgSignArrow = new Image(AssetsHandler.findRegion("help_sign_arrow"));
		imgSignArrow.setName("arrow");
		// Added after the box so it is drawn over it, which hides the one-pixel overlap that
		// callers create. The name "arrow" is what every caller's findActor uses.
		gSign.addActor(imgSignArrow);
		
		lbl.setPosition(imgSign.getX() + boxPadX, imgSign.getY() + boxPadY);
		// The group takes the box's size and excludes the arrow, so callers can use getWidth and
		// getHeight to align the box itself.
		gSign.setSize(imgSign.getWidth(), imgSign.getHeight());
		// Added last so the text is drawn above both the box and the arrow.
		gSign.addActor(lbl);
		
		return gSign;
	}
}
