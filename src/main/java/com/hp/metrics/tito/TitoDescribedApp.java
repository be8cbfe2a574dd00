package com.hp.metrics.tito;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/*
 * Application subclass that keeps the application context
 * and gives access to its PackageManager.
 * 
 */

public class TitoDescribedApp extends Application {
	private Context context;
	
	/**
	 * context stays null until this method runs, and both getters depend on it.
	 */
	public void onCreate(){
		context = getApplicationContext();
	}
	
	// the application context stored in onCreate
	public Context getCustomAppContext(){
		return context;
	}
	
	// the PackageManager of the stored context
	public PackageManager getAppPackageManager()  {
	  	return context.getPackageManager();
	}

}
