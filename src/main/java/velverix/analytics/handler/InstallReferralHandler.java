/*
 * Handles install referrer broadcasts, acting only when the referrer differs from the one already
 * stored. A new referrer is saved as the "_ref" custom variable together with the installer
 * package, and a clickId value in the stored referrer becomes the child id, which registration
 * sends as childAppId. The same broadcast is then passed to the app's other receivers for that
 * action.
 */
package velverix.analytics.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.net.URLDecoder;
import java.util.List;

import velverix.activitysdk.ContextSdk;
import velverix.context.utility.Logger;

public class InstallReferralHandler extends BroadcastReceiver  {
	
	public void handleOnReceive(Context context, Intent intent) {		
		try {
			String campaignInfo = intent.getStringExtra("referrer");
			Logger.debug("Analytics Current Referrer info : " + campaignInfo);
			if (campaignInfo != null) {
				ContextSdk.setCustomVariable("_ref", campaignInfo, context);					
			}
			String installerPackageName = context.getPackageManager()
					.getInstallerPackageName(context.getPackageName()) ;
			// A missing or empty installer package is recorded as "self".
			if(installerPackageName != null && installerPackageName.length() > 0) { 
				ContextSdk.setCustomVariable("_installer", installerPackageName, context);	
			} else {
				ContextSdk.setCustomVariable("_installer", "self", context);
			}
			
		} catch (Exception ex) { }
		
		try {
			String referrer = ContextSdk.getReferrer(context);
			// The stored referrer is URL-decoded and split on "&"; for "utm_source=x&clickId=abc"
			// the child id becomes "abc". The first parameter containing "clickId" anywhere wins,
			// and one without "=" gives indexOf -1, so the whole parameter is used.
			referrer = URLDecoder.decode(referrer, "UTF-8");
			String[] params = referrer.split("&");
			for(String param : params) {
				if(param.contains("clickId")) {
					String clickId = param.substring(param.indexOf("=") + 1);
					ContextSdk.setChildId(clickId, context);
					break;
				}
			}
		} catch (Exception ex) { }
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isNewReferrer = false;
		try {
			String storedReferrer = (String) ContextSdk.getCustomVariable("_ref", context);				
			if (storedReferrer != null && storedReferrer.length() > 0) {
				
				String campaignInfo = intent.getStringExtra("referrer");
				// The comparison ignores case; a missing extra or the same referrer counts as not
				// new, so nothing is stored or forwarded.
				if (campaignInfo != null && campaignInfo.length() > 0 && !campaignInfo.equalsIgnoreCase(storedReferrer)) {
					isNewReferrer = true;
				} else {
					isNewReferrer = false;
				}
			} else {
				// With nothing stored yet, any broadcast counts as new, even one without a
				// referrer extra.
				isNewReferrer = true;					
				
			}			
		} catch (Exception ex) {}
		
		if(isNewReferrer) {	
			this.handleOnReceive(context, intent);			
			
			// Pass the broadcast on to the app's other install referrer receivers
			try {
				PackageManager pm = context.getPackageManager();
				Intent referrerIntent = new Intent("com.android.vending.INSTALL_REFERRER");
				List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(referrerIntent, 0);
				for (ResolveInfo resolveInfo : resolveInfos) {
					String actionName = intent.getAction();
					// Only receivers in this package are called, only for the referrer action, and
					// never this class, which would call itself again.
					if (resolveInfo.activityInfo.packageName.equals(context.getPackageName())
							&& "com.android.vending.INSTALL_REFERRER".equals(actionName)
							&& !getClass().getName().equals(resolveInfo.activityInfo.name)) {
						try {
							Logger.debug("Analytics Passing install referrer to : " + resolveInfo.activityInfo.name);
							// Each receiver is built through its no-argument constructor; any
							// failure is swallowed so the remaining receivers are still called.
							BroadcastReceiver receiverObj =  (BroadcastReceiver)Class.forName(resolveInfo.activityInfo.name).newInstance();
							receiverObj.onReceive(context, intent);	
							
						} catch (Throwable th) {}
					}
				}
			} catch (Exception ex) {}
		}		
	}
}
