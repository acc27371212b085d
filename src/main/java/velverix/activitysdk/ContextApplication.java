/*
 * Saves the process's Application and its application context in static fields when Android
 * creates the app, so SDK code without a Context can reach them; both stay null until onCreate has
 * run.
 */
package velverix.activitysdk;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's Application class (named in the manifest); keeps the application for code that has
 * no context of its own.
 */
public class ContextApplication extends Application {

	public static Context appContext = null;
	public static Application appApplication = null;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			appContext = getApplicationContext();
			appApplication = this;
		} catch (Exception e) {

		}
	}
}
