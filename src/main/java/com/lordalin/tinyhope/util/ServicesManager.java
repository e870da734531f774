/*
 * Holds the shared IPlatformUtils that the platform side assigns and NotificationService reads.
 */
package com.lordalin.tinyhope.util;

public class ServicesManager {
	private static ServicesManager instance=null;
	public IPlatformUtils platformUtils;
	
	public static ServicesManager getInstance() {
		if(instance==null){
			instance=new ServicesManager();
		}
		
		return instance;
	}
	
}
