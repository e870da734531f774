/*
 * Keeps a stack of screens over one Game. Push shows a new screen above the current one, change
 * replaces the top screen and disposes the old one, and pop disposes the top and shows the one
 * beneath. push and change do nothing until initialize has supplied the Game.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.lordalin.tinyhope.GamePlayScreen;
import com.lordalin.tinyhope.TinyHopeGame;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.screens.StoryEndScreen;

import java.util.Stack;

public class ScreenManager {
	private static ScreenManager instance=null;

	public boolean resumeFromInterAd;	
	private Game mGame;
	private Stack<Screen> mScreens = new Stack<Screen>();
	
	public static ScreenManager getInstance() {
		if(instance==null){
			instance=new ScreenManager();
		}
		
		return instance;
	}
	
	public void initialize(Game pGame){
		mGame=pGame;
	}
	
	public void pushScreen(Screen pScreen){
		if(mGame!=null){
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);
		}
	}
	
	/**
	 * Set a new screen and dispose the prevoius one.
	 */
	public void changeScreen(Screen pScreen){
		if(mGame!=null){
			Screen prevScreen=null;
			if(!mScreens.empty()) {	prevScreen=mScreens.pop();	}
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);			
			// Disposal comes after setScreen, so the Game hides the old screen before it is
			// disposed.
			if(prevScreen!=null){	prevScreen.dispose();	}
		}
	}

	public void popScreen(){
		Screen prevScreen=null;
		if(!mScreens.empty()) {	prevScreen=mScreens.pop();	}
		// Popping the last screen sets no new screen.
		if(!mScreens.empty()) {	mGame.setScreen(mScreens.peek());	}
		if(prevScreen!=null){	prevScreen.dispose();	}
	}
	
	public void dispose(){
		while(!mScreens.empty()){
			Screen screen = mScreens.pop();
			screen.dispose();			
		}
		
		// Clears the singleton, so the next getInstance builds a fresh manager that needs
		// initialize again.
		instance=null;
	}

	public Game getGame() {
		return mGame;
	}
	
	public void showAds(boolean pShow){
		((TinyHopeGame)mGame).showAds(pShow);
	}
	
	public boolean showInterAd(){
		// The flag is raised before the ad is requested; it is read outside this class.
		resumeFromInterAd=true;
		return ((TinyHopeGame)mGame).showInterAd();
	}
	
	public void goToNextLevel(){
		Level nextLevel=LevelsManager.getNextLevel();
		
		// In the free version, a next level beyond two pages goes back to the screen below. With
		// LEVELS_PER_PAGE at 18, that means levels numbered above 36.
		if (!Configuration.fullVersion && nextLevel != null && nextLevel.getNumber() > Tools.LEVELS_PER_PAGE * 2) {
			popScreen();
		} else if(nextLevel==null){
			changeScreen(new StoryEndScreen());
		} else {
			changeScreen(new GamePlayScreen(nextLevel));
		}
	}

}
