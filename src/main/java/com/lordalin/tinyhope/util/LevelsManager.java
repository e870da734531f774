/*
 * Loads every level once and hands levels out by number while tracking a current index. initialize
 * must run before any other method, since mLevels stays null until then.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.XmlReader;
import com.lordalin.tinyhope.model.Level;

import java.io.IOException;
import java.util.ArrayList;

public class LevelsManager {

	private static ArrayList<Level> mLevels;
	
	/**
	 * Zero-based, so the level number is this index plus one.
	 */
	private static int currentLevelIndex;
	
	public static void initialize(){
		FileHandle fLevels = Gdx.files.internal("levels/levels.xml");
		try {
			mLevels = new ArrayList<Level>();
			XmlReader reader = new XmlReader();
			XmlReader.Element elmLevels = reader.parse(fLevels);

			for(int i = 0; i < elmLevels.getChildCount(); i++){
				XmlReader.Element elmLevel = elmLevels.getChild(i);
				// Each child of the root names a file through its src attribute. That .lev file
				// under levels/ holds the level as JSON, and levels are numbered from 1 in
				// document order.
				String levelSrc = elmLevel.get("src") + ".lev";
				//levels/[levelSrc]
				FileHandle fLevel = Gdx.files.internal("levels/" + levelSrc);
				Json json = new Json();
				Level level = json.fromJson(Level.class, fLevel.readString());
				level.setNumber(i+1);
				mLevels.add(level);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static Level getLevelByNumber(int number){
		currentLevelIndex = number-1;
		Level level = mLevels.get(currentLevelIndex);
		// The same Level object is handed out each time, so reset is called to restart it. A
		// number outside 1 to the level count throws IndexOutOfBoundsException from the list.
		level.reset();
		return level;
	}
	
	public static Level getCurrentLevel(){
		Level level = mLevels.get(currentLevelIndex);
		level.reset();
		return level;
	}
	
	public static Level getNextLevel(){
		Level level = null;
		// At the last level, null is returned and the index stays where it is.
		if(currentLevelIndex+1 < getCountLevels()){
			currentLevelIndex++;
			level = mLevels.get(currentLevelIndex);
			level.reset();
		} 
		
		return level;
	}
	
	public static int getCountLevels(){
		return mLevels.size();
	}
	
	
	public static String getScenarioKeyName(){
		String keyName = "scenario_forest";
		
		// Levels 1 to 36 use the forest scenario and later ones use the lab. For example, index 36
		// is level 37 and gives scenario_lab.
		if(currentLevelIndex+1 > 36){
			keyName = "scenario_lab";
		}
		
		return keyName;
	}
}
