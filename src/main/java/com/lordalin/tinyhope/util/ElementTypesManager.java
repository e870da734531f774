/*
 * Keeps the element type definitions read from data/elements.xml in a singleton whose constructor
 * loads them, and looks them up by key. Each element child becomes one ElementType, in file order.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.lordalin.tinyhope.model.ElementType;

import java.io.IOException;

public class ElementTypesManager {
	
	private static ElementTypesManager instance = null;
	
	public Array<ElementType> mElementTypes = new Array<ElementType>();
	
	private ElementTypesManager(){
		loadElements();
	}
	
	public static ElementTypesManager getInstance(){
		if(instance == null){
			instance = new ElementTypesManager();
		}

		return instance;
	}
	
	public void loadElements(){
		// Clearing first makes a repeat call replace the list. If parsing fails, the error is
		// printed and the list holds only the types added before the failure.
		mElementTypes.clear();
		FileHandle fElementTypes = Gdx.files.internal("data/elements.xml");
		try {
			XmlReader reader = new XmlReader();
			XmlReader.Element xml = reader.parse(fElementTypes);
			Array<XmlReader.Element> arrayElementTypes = xml.getChildrenByName("element");
			
			for(XmlReader.Element elmElementType : arrayElementTypes){
				
				ElementType elmType = new ElementType();
				elmType.mKey = elmElementType.get("key");
				elmType.mKeyTexReg = elmElementType.get("keyTexReg");
				// Missing optional attributes fall back to category BODY, an empty fixture key,
				// category bits 0x0001 and mask bits -1, which has every bit set.
				elmType.mCategory = ElementType.ElementCategory.valueOf(elmElementType.get("category", ElementType.ElementCategory.BODY.toString()));
				elmType.mKeyFixture = elmElementType.get("keyFixture","");
				elmType.mCategoryBits = elmElementType.getInt("categoryBits", 0x0001);
				elmType.mMaskBits = elmElementType.getInt("maskBits", -1);
				mElementTypes.add(elmType);
			}
						
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ElementType getElementType(String pKey){
		ElementType elmType = null;
		
		// Linear search that returns the first type whose key matches, or null when none does.
		for(ElementType type : mElementTypes){
			if(type.mKey.equals(pKey)){
				elmType = type;
				break;
			}
		}
		
		return elmType;
	}
}
