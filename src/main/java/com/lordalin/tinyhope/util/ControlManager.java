/*
 * Turns raw input into an ActionResponse for the player, using one of three schemes picked by a
 * saved preference. The singleton must be registered as an input processor. Its key and touch
 * callbacks only record state: the last arrow key pressed and the pointers held down. resolve
 * later reads that state, together with polled pointer positions or accelerometer data. The
 * control type is read from and written to the preferences file named by Constants.PREFS_NAME.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.lordalin.tinyhope.enums.ActionResponse;

import java.util.ArrayList;

public class ControlManager extends InputAdapter{
	
	/**
	 * El tipo de control 
	 */
	public enum ControlType{
		Touch, 
		Accelerometer,
		Keys
	}
	
	/**
	 * Created lazily by getInstance. dispose only drops this reference, so the next getInstance
	 * starts with no touches and no key recorded.
	 */
	private static ControlManager instance = null;
	
	/**
	 * Pointer ids currently down, added in touchDown and removed in touchUp. Its size picks the
	 * branch in both resolveTouch and resolveAccelerometer.
	 */
	private ArrayList<Integer> mTouchIndex = new ArrayList<Integer>();
	
	/**
	 * Last arrow key pressed; it is cleared by the release of any key.
	 */
	private ActionResponse mKeysResponse = null;
	
	public static ControlManager getInstance(){
		if(instance == null){
			instance = new ControlManager();
		}
		
		return instance;
	}
	
	public static void dispose(){
		instance = null;
	}
	
	public static String PREF_CONTROL_TYPE = "control_type";
		
	private ControlType getDefaultControl(){
		// Desktop defaults to Keys. On any other platform there is no default and null is
		// returned, so resolve matches no branch and returns null.
		return Gdx.app.getType()==Application.ApplicationType.Desktop?ControlType.Keys:null;
	}
	
	public ControlType getControlType(){
		Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
		String strControl = prefs.getString(PREF_CONTROL_TYPE);
		
		// An empty string means nothing was saved. A saved value must be an exact constant name,
		// since valueOf throws IllegalArgumentException otherwise.
		return !"".equals(strControl)?ControlType.valueOf(strControl): getDefaultControl();
	}
	
	public void saveControlType(ControlType pControlType){
		Preferences prefs = Gdx.app.getPreferences(Constants.PREFS_NAME);
		// Stores the constant name, the form getControlType reads back. flush writes it out so it
		// persists.
		prefs.putString(PREF_CONTROL_TYPE, pControlType.toString());
		prefs.flush();
	}
	
	/**
	 * pCharacterX is used only by the one-finger touch case, where it is compared with the raw
	 * pointer x in screen pixels. Touch and Keys force val to 1, while the accelerometer sets its
	 * own magnitude.
	 */
	public ActionResponse resolve(ControlType pControlType, float pCharacterX){
		ActionResponse actionResponse = null;
		if(pControlType == ControlType.Touch){
			actionResponse = resolveTouch(pCharacterX);
			if(actionResponse!=null){
				actionResponse.val = 1f;
			}
		}else if(pControlType == ControlType.Accelerometer){
			actionResponse = resolveAccelerometer();
		
		} else if(pControlType == ControlType.Keys){
			if(mKeysResponse!=null){
				mKeysResponse.val = 1f;
			}
			actionResponse = mKeysResponse;
			
		}
		return actionResponse;
	}
		
	private ActionResponse resolveTouch(float pCharacterX){
	
		ActionResponse actionResponse = null;
		// With two or more fingers, each finger is classed by screen half. All on one side gives
		// that side; fingers on both sides give DOWN and stop the loop.
		if(mTouchIndex.size()>=2){
			float centerX = Gdx.graphics.getWidth()/2;
			for(int i = 0; i < mTouchIndex.size(); i++){
				ActionResponse iTouchResp;
				if(Gdx.input.getX(mTouchIndex.get(i))>centerX){
					iTouchResp = ActionResponse.RIGHT;
				} else{
					iTouchResp = ActionResponse.LEFT;
				}
				
				if(actionResponse==null){
					actionResponse = iTouchResp;
				} else if(actionResponse!=iTouchResp){
					actionResponse = ActionResponse.DOWN;
					break;
				}
			}			
		}else if(mTouchIndex.size()==1){//si hay un dedo
			//si toca el extremo izq. o der. es LEFT o RIGHT
			float quarterPct = 0.2f;
			// With a width of 800, touches left of 160 give LEFT and touches right of 640 give
			// RIGHT. Between them, the finger's side relative to the character decides, and a
			// finger exactly at pCharacterX counts as LEFT.
			float quarterLeft = Gdx.graphics.getWidth()*quarterPct;
			float quarterRight = Gdx.graphics.getWidth()*(1-quarterPct);
			float pointerX = Gdx.input.getX(mTouchIndex.get(0));
			
			if(pointerX < quarterLeft){
				actionResponse = ActionResponse.LEFT;
			} else if(pointerX > quarterRight){
				actionResponse = ActionResponse.RIGHT;
			} else{
				if(pointerX>pCharacterX){
					actionResponse = ActionResponse.RIGHT;
				}else{
					actionResponse = ActionResponse.LEFT;
				}
			}
		} else{ //si ninguno de los casos
			actionResponse = null;
		}
		
		return actionResponse;
	}
	
	private ActionResponse resolveAccelerometer(){
		ActionResponse actionResponse = null;
		// Any finger on the screen means DOWN in this mode, with val left as it was.
		if(mTouchIndex.size()>=1){
			actionResponse = ActionResponse.DOWN;
		} else{
			// The sign is flipped when the screen rotation is 270 degrees, so tilting the same
			// physical way still gives the same direction.
			float rotInverse = Gdx.input.getRotation()==270?-1:1;
			float accelY = Gdx.input.getAccelerometerY()*rotInverse;
			// Readings within ±0.5 return null. Otherwise the magnitude is divided by 3 and capped
			// at 1: a reading of 1.5 gives RIGHT with val 0.5, and a reading of 4.5 gives val 1.
			if(accelY>0.5f){
				actionResponse = ActionResponse.RIGHT;
				accelY = accelY/3;
				actionResponse.val = accelY>1?1:accelY;
			} else if(accelY < -0.5f){
				actionResponse = ActionResponse.LEFT;
				accelY = -accelY/3;
				actionResponse.val = accelY>1?1:accelY;
			}
		}
		
		return actionResponse;
	}		
	
	@Override
	public boolean keyDown(int keycode) {
		if(keycode == Input.Keys.LEFT){
			mKeysResponse = ActionResponse.LEFT;
		} else if(keycode == Input.Keys.RIGHT){
			mKeysResponse = ActionResponse.RIGHT;
		} else if(keycode == Input.Keys.DOWN){
			mKeysResponse = ActionResponse.DOWN;
		}
		// Returning false leaves the event unhandled, so later input processors still see it. Keys
		// other than the three arrows leave mKeysResponse unchanged.
		return false;
	}
	
	@Override
	public boolean keyUp(int keycode) {
		// Releasing any key clears the response, even while another arrow key is still held.
		mKeysResponse = null;
		return false;
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		mTouchIndex.add(pointer);
		return false;
	}
	
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		// Boxing the id makes remove drop that value rather than the element at that index.
		mTouchIndex.remove(Integer.valueOf(pointer));
		return false;
	}
}
