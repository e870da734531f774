/*
 * Draws a Spine skeleton for a RobotType as a scene2d Group, looping that type's main animation
 * and drawing it beneath any child actors. act advances the animation and counts down an
 * idle-sound timer that all robots share. draw copies the actor's position, origin and rotation
 * onto the skeleton, poses it and renders it. flipX toggles the skeleton's horizontal mirroring
 * directly.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.tinyhope.enums.RobotType;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.FxHelper;
import com.lordalin.tinyhope.util.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class RobotActor extends Group {
	/**
	 * This field is static, so every robot shares one countdown, and each robot's act call takes
	 * one off it. With three robots on stage it falls by three per frame. It starts at a whole
	 * number from 250 to 500, which lets the exact == 0 test in act match.
	 */
	private static float mlastSoundCounter = MathUtils.random(250, 500);

	private SkeletonRenderer mSkeletonRenderer;
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;

	public RobotActor(RobotType pRobotType) {
		// Loading Atlas
		TextureAtlas atlas = AssetsHandler.getAtlas("robots.atlas");

		// Loading json
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
		// Attachment and bone sizes are multiplied by the game-world scale for a size of 1 when
		// the JSON is read.
		skeletonJson.setScale(Tools.toGameWorldScale(1f));
		mSkeletonRenderer = new SkeletonRenderer();

		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("spine/" + pRobotType.mDataFilename));
		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();
		AnimationStateData animStateData = new AnimationStateData(skeletonData);
		mAnimationState = new AnimationState(animStateData);

		// Setting loop animation
		mAnimationState.setAnimation(0, pRobotType.mMainAnimation, true);

	}

	@Override
	public void act(float delta) {
		// The animation advances by the frame time from Gdx.graphics, not by the delta passed in.
		mAnimationState.update(Gdx.graphics.getDeltaTime());

		// Playing idle sound
		if (mlastSoundCounter == 0) {
			FxHelper.idleRobot();
			// After a sound, the wait restarts at 600 to 1200 act calls.
			mlastSoundCounter = MathUtils.random(600, 1200);
		} else {
			mlastSoundCounter--;
		}

		super.act(delta);
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		// The skeleton is placed at the actor position minus its origin, and the root bone takes
		// the actor's rotation.
		float x = getX() - getOriginX();
		float y = getY() - getOriginY();

		// Updating position
		Bone root = mSpineSkeleton.getRootBone();
		root.setRotation(getRotation());
		mSpineSkeleton.setX(x);
		mSpineSkeleton.setY(y);

		// apply sets the bones' local pose, and updateWorldTransform turns that pose into the
		// world transforms the renderer reads. Swapping the two would draw a pose one frame
		// behind.
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();

		mSkeletonRenderer.draw(batch, mSpineSkeleton);
		// Children are drawn after the skeleton, so they appear on top of the robot.
		super.draw(batch, parentAlpha);
	}

	public void flipX() {
		mSpineSkeleton.setFlipX(!mSpineSkeleton.getFlipX());
	}
}
