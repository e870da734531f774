/*
 * Shared static values for resolution scaling, world size and level paging, plus helpers for
 * angles, theme music, random quote text, level-completion preferences, MD5 hex digests and
 * interstitial ad pacing.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.lordalin.tinyhope.enums.Provider;

import java.security.MessageDigest;

public class Tools {
	
	public static final int GAME_PLAYED_RATE_MODAL = 3;
	public static final int MAX_RATE_MODAL_APPEARANCES = 2;
	public static float LOWDEF_DENSITY = 0.5f;
	public static float HIDEF_DENSITY = 1.0f;
	/**
	 * Computed when the class loads, so it reads Gdx.graphics at that moment. A height of 720
	 * gives 1.0 and a 1200x800 baseline, while a height of 480 gives 0.5 and 600x400.
	 */
	public static float usedDensity = Gdx.graphics.getHeight() > 480 ? HIDEF_DENSITY : LOWDEF_DENSITY;
    public static float BASELINE_WIDTH = 1200f * usedDensity;

    public static float BASELINE_HEIGHT = 800f * usedDensity;
    public static float ASPECT_RATIO = BASELINE_WIDTH / BASELINE_HEIGHT;

    public static float GAMEWORLD_HEIGHT = 32f;
    /**
     * The aspect ratio is 1.5 at either density, so the world is always 48 by 32.
     */
    public static float GAMEWORLD_WIDTH = GAMEWORLD_HEIGHT * ASPECT_RATIO;

    /** World to box ratio */
    public static float GAMEWORLD_SCALE = GAMEWORLD_HEIGHT / BASELINE_HEIGHT;
    /**
     * At density 1, GAMEWORLD_SCALE is 32/800 = 0.04, so this is 25.
     */
    public static float REALWORLD_SCALE = 1 / GAMEWORLD_SCALE;
    
    public static int LEVELS_PER_LINE = 6;
    public static int LEVELS_PER_PAGE = LEVELS_PER_LINE * 3;
    
    public static float dipToPixel (float pValue) {
            return usedDensity * pValue;
    }
    
    public static float toGameWorldScale(float pValue) {
            // The result does not depend on density: 100 gives 100*0.04=4 at density 1, and
            // 50*0.08=4 at density 0.5.
            return (pValue * usedDensity) * GAMEWORLD_SCALE;
    }       

    /** Maps pValue from the range [pMin, pMax] to [0, 1]. */
    public static float scaleValue (float pMin, float pMax, float pValue) {
            // Example: scaleValue(10, 20, 15) = 0.5. Equal bounds divide by zero and give an
            // infinite or NaN float.
            float scaleFactor = pMax - pMin;
            
            return (pValue - pMin) / scaleFactor;
    }

    public static float getAngle(Vector3 pVector, Vector3 pVCenter) {
		// Measures the angle clockwise from straight up, in the range [0, 2π). A point directly
		// right gives 0-π/2, whose absolute value is π/2. A point directly left gives π-π/2=π/2,
		// so the result is 2π-π/2=3π/2.
		float angle = MathUtils.atan2(pVector.y-pVCenter.y, pVector.x-pVCenter.x) - MathUtils.PI/2;

		if (angle <= 0) {
			angle = Math.abs(angle);
		} else {
			angle = MathUtils.PI2 - angle;
		}

		return angle;
    }

    public static float getAngle(Vector2 pVector, Vector2 pVCenter) {
		float angle = MathUtils.atan2(pVector.y-pVCenter.y, pVector.x-pVCenter.x) - MathUtils.PI/2;

		if (angle <= 0) {
			angle = Math.abs(angle);
		} else {
			angle = MathUtils.PI2 - angle;
		}

		return angle;
    }

    public static Music getThemeGameplayMusic(){
		Music music=null;

		// Levels up to two pages (36) use the forest theme; later levels use the lab theme.
		if (LevelsManager.getCurrentLevel().getNumber() <= Tools.LEVELS_PER_PAGE * 2) {
			music = AssetsHandler.assetManager.get("mfx/forest_theme.mp3", Music.class);
		} else {
			music = AssetsHandler.assetManager.get("mfx/lab_theme.mp3", Music.class);
		}
		
		return music;
	}
    
    public static String getQuoteOrAdvice() {
    	String key="";
    	// There is a 10% chance of a quote from keys 1 to 5, and otherwise an advice from keys 1
    	// to 60, with both bounds inclusive.
    	boolean isQuote = MathUtils.randomBoolean(0.1f);
    	if(isQuote) {
    		key="water_quote_"+MathUtils.random(1,5);
    	} else {
    		key="water_advice_"+MathUtils.random(1,60);
    	}
    	return LanguagesManager.getInstance().getString(key).toLowerCase();
    }
    
    public static String getQuoteForBound(BitmapFont pFont, float pMaxWidth, float pMaxHeight) {
    	BitmapFont.TextBounds tBounds = new BitmapFont.TextBounds();
    	String quote;
    	// Draws new text until its wrapped height fits, so it keeps looping while no candidate
    	// fits.
    	do {
    		quote = getQuoteOrAdvice();
    		tBounds = pFont.getWrappedBounds(quote, pMaxWidth, tBounds);
    	} while (tBounds.height>pMaxHeight);
    	return quote;
    }
    
	public static void saveLevelCompleted(int pNumber){
		String lvlName=Constants.PREF_LEVEL_MADE+pNumber;
		Preferences prefs=Gdx.app.getPreferences(Constants.PREFS_NAME);
		prefs.putBoolean(lvlName, true);
		// Also records the last completed number. isLevelCompleted checks only that the key
		// exists, not its value.
		prefs.putInteger(Constants.PREF_LAST_LEVEL_MADE, pNumber);
		prefs.flush();
	}
	
	public static boolean isLevelCompleted(int pNumber){
		String lvlName=Constants.PREF_LEVEL_MADE+pNumber;
		Preferences prefs=Gdx.app.getPreferences(Constants.PREFS_NAME);
		
		return prefs.contains(lvlName);
	}
	
	public static String getProviderUri() {
		return (Configuration.fullVersion) ? Configuration.provider.uriFull : Configuration.provider.uriFree;
	}
	
	public static boolean isGooglePlay() {
		return Configuration.provider==Provider.GOOGLE_PLAY;
	}
	
	public static String MD5(String text) {
		String s = null;
        try {  
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	// ISO-8859-1 maps each character to one byte, so text.length() equals the byte count.
        	// Any exception is swallowed, and the method then returns null.
        	md.update(text.getBytes("iso-8859-1"), 0, text.length());
        	byte[] md5 = md.digest();
        	
        	s = convertToHex(md5);
        } catch (Exception e) {}
        return s;
      }

      private static String convertToHex(byte[] data) {
      	StringBuffer buf = new StringBuffer();

      	for (int i = 0; i < data.length; i++) {
      		// Each byte is written as its high nibble then its low nibble in lowercase hex,
      		// because the do-while runs twice. For example, 0x3F becomes "3f".
      		int halfbyte = (data[i] >>> 4) & 0x0F;
      		int two_halfs = 0;
      		do {
      			if ((0 <= halfbyte) && (halfbyte <= 9))
      				buf.append((char) ('0' + halfbyte));
      			else
      				buf.append((char) ('a' + (halfbyte - 10)));
      			halfbyte = data[i] & 0x0F;
      		} while(two_halfs++ < 1);
      	}
      	return buf.toString();
      }
      
      public static int interAdsCounter = 1;
      
      public static boolean showInterAds(){
    	  boolean result = false;
    	  
    	  // The counter starts at 1, so in the free version calls 3, 6, 9 and so on return true.
    	  // The counter advances on every call, in the full version too.
    	  if(!Configuration.fullVersion && (interAdsCounter%3==0)){
    		  result=true;
    	  }
    	  
    	  interAdsCounter++;
    	  return result;
      }
}
