/*
 * Plays sound effects by taking loaded sounds from AssetsHandler.assetManager and passing them to
 * the SoundsPlayer singleton. Game code calls the one-shot methods directly. beginContact instead
 * inspects the String user data of two colliding bodies and picks box or ball sounds from their
 * tags and velocities. Every path used here must be loaded into the asset manager before its
 * method runs.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.physics.box2d.Body;

public class FxHelper {
	
	private static void playSound(String pSrc){
		Sound sound = AssetsHandler.assetManager.get(pSrc, Sound.class);
		SoundsPlayer.getInstance().playSound(sound);
	}

	public static void beginContact(Body pBodyA, Body pBodyB){
		// Body user data must be a String or null, or the cast throws. Nothing plays when either
		// one is null.
		String sBodyA = (String) pBodyA.getUserData();
		String sBodyB = (String) pBodyB.getUserData();
		
		if(sBodyA!=null && sBodyB!=null){
			// Body A is checked for the box tag first, so when both bodies are boxes only A is
			// treated as the box. Both box checks run, so one contact can play a hit sound and a
			// drag sound.
			if(sBodyA.contains("box")){
				hitBox(pBodyA, pBodyB);
				draggingBox(pBodyA, pBodyB);
			} else if(sBodyB.contains("box")){
				hitBox(pBodyB, pBodyA);
				draggingBox(pBodyB, pBodyA);
			}
			
			// The ball check is independent of the box check, so contact between a box and a
			// rubber ball can trigger both.
			if(sBodyA.contains("rubber_ball")){
				bouncyBall(pBodyA, pBodyB);
			} else if(sBodyB.contains("rubber_ball")){
				bouncyBall(pBodyB, pBodyA);
			}
		}
	}
	
	/**
	 * Plays the drag sound when the box slides along a platform faster than 5 horizontally with
	 * angular speed under 0.1 either way.
	 */
	private static boolean draggingBox(Body pBoxBody, Body pOtherBody){
		boolean dragging = false;
		
		String userData = (String)pOtherBody.getUserData();
		if(userData.contains("platform")){
			if(Math.abs(pBoxBody.getLinearVelocity().x) > 5 && Math.abs(pBoxBody.getAngularVelocity()) < 0.1f){
				playSound("sfx/box_dragging.mp3");
				dragging = true;
			}
		}
		
		return dragging;
	}
	
	private static boolean hitBox(Body pBoxBody, Body pOtherBody){
		boolean isHit = false;
		
		String userData = (String)pOtherBody.getUserData();
		// When the other body is tagged WATER, the water sound plays but false is returned.
		// Otherwise a vertical speed above 6 either way plays the floor sound and returns true.
		if(userData.contains("WATER")){
			playSound("sfx/box_hit_water.mp3");
		}else if(Math.abs(pBoxBody.getLinearVelocity().y) > 6){
			playSound("sfx/box_hit_floor.mp3");
			isHit = true;
		}
		
		return isHit;
	}
	
	private static void bouncyBall(Body pBallBody, Body pOtherBody){
		
		// Only bounces with a vertical speed above 3 either way are heard.
		if(Math.abs(pBallBody.getLinearVelocity().y) > 3){
			playSound("sfx/ball_bouncing.mp3");
		}		
	}
	
	public static void airState(){
		playSound("sfx/air_state.mp3");
	}
	
	public static void waterState(){
		playSound("sfx/water_state.mp3");
	}
	
	public static void iceState(){
		playSound("sfx/ice_state.mp3");
	}
	
	public static void openDoor(){
		playSound("sfx/door_open.mp3");
	}
	
	public static void closeDoor(){
		playSound("sfx/door_close.mp3");
	}
	
	public static void fanOn(){
		playSound("sfx/fan_on.mp3");
	}
	
	public static void fanOff(){
		playSound("sfx/fan_off.mp3");
	}
	
	public static void magnetOn(){
		playSound("sfx/magnet_on.mp3");
	}
	
	public static void magnetOff(){
		playSound("sfx/magnet_off.mp3");
	}
	
	public static void laserOn(){
		playSound("sfx/laser_on.mp3");
	}
	
	public static void laserOff(){
		playSound("sfx/laser_off.mp3");
	}
	
	public static void checkpointOn(){
		playSound("sfx/checkpoint_on.mp3");
	}

	public static void idleRobot(){
		String[] idles = {"sfx/idle_robot_1.mp3", "sfx/idle_robot_2.mp3", "sfx/idle_robot_3.mp3"};
		// MathUtils.random(int) includes its bound, so random(2) picks index 0, 1 or 2 and each of
		// the three idle sounds can play.
		int i = MathUtils.random(idles.length-1);
		playSound(idles[i]);		
	}
	
	public static void waterSplash(){
		playSound("sfx/water_splash.mp3");
	}
	
	public static void voxMocking(){
		playSound("sfx/vox_mocking.mp3");
	}

	public static void voxSnoreIn(){
		playSound("sfx/vox_snore_in.mp3");
	}
	
	public static void voxSnoreOut(){
		playSound("sfx/vox_snore_out.mp3");
	}
	
	public static void voxDenying(){
		playSound("sfx/vox_denying.mp3");
	}
	
	public static void voxScary(){
		playSound("sfx/vox_scary.mp3");
	}
	
	public static void voxDying(){
		playSound("sfx/vox_dying.mp3");
	}
	
	public static void voxPushing(){
		playSound("sfx/vox_pushing.mp3");
	}
	
	public static void voxCrushed(){
		playSound("sfx/vox_crushed.mp3");
	}
	
	public static void voxYeah(){
		playSound("sfx/vox_yeah.mp3");
	}
}
