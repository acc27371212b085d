/*
 * Runs an Android background service that starts the SDK's modules and keeps device, Android and
 * user IDs cached in static fields backed by PreferenceStore. startContext saves the config and
 * starts the service. onStartCommand sets up logging and debug flags, then loadModules waits for
 * the connector callback. registerDevice then either runs a DeviceRegistrar task or calls
 * initModules, which creates each module once. The static instance and appContext are shared by
 * static and instance code, so the getters and stopAllModules act on whichever instance was stored
 * last, and shutdown comes from stopContext or from onDestroy when three preference flags show
 * idle.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import velverix.analytics.handler.AnalyticsConfig;
import velverix.analytics.handler.FeedbackReceiver;
import velverix.context.changes.ContextChangeHandler;
import velverix.context.counthandler.CountHandler;
import velverix.context.registration.DeviceRegistration;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;
import velverix.jni.connector.ConnectorCallback;
import velverix.jni.connector.ConnectorManager;
import velverix.logging.LogDispatcher;
import velverix.logging.LogWriter;
import velverix.logging.RotatingLogFile;
import velverix.logging.StorageHelper;
import velverix.logging.TagLogger;
import velverix.network.http.HttpClient;
import velverix.ruleengine.campaign.CampaignManager;
import velverix.ruleengine.pushmanager.PushRegistrar;

public class Api extends Service {

	/**
	 * Set false by onStartCommand, and by getInstance when an instance already exists; set true by
	 * stopIfIdle, stopContext, and getInstance right after it creates an instance.
	 */
	public static boolean isApiServiceStopped=true;
	/**
	 * Written by startContext, stopContext, onCreate and onStartCommand; the context used by
	 * setupLogging, initModules, registerDevice and isIdle.
	 */
	private static Context appContext = null;
	private static Api instance = null;
	/**
	 * An empty string means not yet resolved; getDeviceId and getAndroidId fill these from
	 * preferences or the system.
	 */
	public static String deviceIdVal = "";
	public static String androidIdVal = "";

	public static String userIdVal="";
	/**
	 * Written by the background task in getIsLimitedTracking, so a read only sees the result of a
	 * lookup that has already finished.
	 */
	private static boolean isLimitedTracking = false;
	public static boolean isPlayServiceWorking=true;
	/**
	 * Set true when a limited-tracking lookup finishes, whether or not it succeeded.
	 */
	public static boolean isLimitedTrackingFound=false;
	/**
	 * Each module stays null until initModules creates it, and the getters reach these through the
	 * static instance rather than this object.
	 */
	private DeviceRegistration deviceRegistration = null;
	private PushRegistrar pushManager = null;
	private CampaignManager ruleEngine = null;
	private CountHandler countHandler = null;
	private AnalyticsConfig analyticsHandler = null;
	private ContextChangeHandler contextChangeHandler = null;
	private static String logTag = "Api";

	public static boolean DEBUG = false;

	/**
	 * The preference keys must match those read by getSdkConfigInfo and onStartCommand; an
	 * exception drops the remaining writes without notice.
	 */
	private static void saveSdkConfig(final SdkConfig config, final Context context) {
		try {
			PreferenceStore.putBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
			PreferenceStore.putBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
			PreferenceStore.putBoolean("debugallowedstate", config.getDebuggingStateAllowed(), context);
			PreferenceStore.putString("gcmsenderid", config.getGcmSenderId(), context);
		} catch(Exception e) {

		}
	}

	/**
	 * Uses external storage when writable, otherwise the app's files directory, plus a log
	 * subfolder; the file rotates at 1024 * 1024 = 1,048,576 bytes, and the tag output is added
	 * only when the flag is true, which onStartCommand never passes.
	 */
	private void setupLogging(final boolean isTagLoggingAllowed) {
		try {
			final String logFileName = "appicesdk_" + (appContext.getPackageName()) + ".txt";
			String filePath = "";
			if (StorageHelper.isExternalStorageWritable()) {
				filePath = Environment.getExternalStorageDirectory().getPath() + System.getProperty("file.separator");
			} else {
				filePath = appContext.getFilesDir().getAbsolutePath() + System.getProperty("file.separator");
			}
			filePath = filePath + "appice_log_fld" + System.getProperty("file.separator");
			RotatingLogFile file = new RotatingLogFile(filePath, logFileName);
			file.setUseInternalStorage(!StorageHelper.isExternalStorageWritable());
			file.setMaxFileSize(1024L * 1024);
			LogWriter writer = new LogWriter();
			writer.addOutput(file);
			if (isTagLoggingAllowed) {
				try {
					writer.addOutput(new TagLogger("AppICE"));
				} catch (Exception ignored) {

				}
			}
			LogDispatcher.configure(writer, Log.DEBUG);
		} catch (Exception e) {

		}
	}

	/**
	 * Resolves the ID from the static cache, then the "sdkAndroidId" preference, then
	 * Settings.Secure.ANDROID_ID, and stores it back only when it is non-empty; the result can be
	 * empty, or null if the system returns null.
	 */
	public static String getAndroidId(final Context context) {
		try {
			if(androidIdVal == null || androidIdVal.length() <= 0) {
				String androidId = PreferenceStore.getString("sdkAndroidId", context);
				if (androidId != null && androidId.length() > 0) {
					androidIdVal = androidId;
				} else {
					if(androidIdVal == null || androidIdVal.length() <= 0) {
						try {
							androidIdVal = Settings.Secure.getString(context.getContentResolver(),
									Settings.Secure.ANDROID_ID);
						} catch(Exception e) {

						}
					}
					if(androidIdVal != null && androidIdVal.length() > 0) {
						PreferenceStore.putString("sdkAndroidId", androidIdVal, context);
					}
				}
			}
		} catch(Exception e) {

		}
		return androidIdVal;
	}

	/**
	 * A cached or stored value is returned at once, but otherwise the lookup runs in the
	 * background and this call returns the current field, still empty on a first run; the ID
	 * appears in the field and in preferences only after the task finishes.
	 */
	public static String getDeviceId(final Context context) {
		try {
			if(deviceIdVal == null || deviceIdVal.length() <= 0) {
				String deviceId = PreferenceStore.getString("sdkDeviceId", context);
				if (deviceId != null && deviceId.length() > 0) {
					deviceIdVal = deviceId;
				} else {
					AsyncTask<Void, Void, Void> fetchAdvertisingIdTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... voids) {
							try {
								// The advertising ID is preferred; any failure marks Play services
								// as not working and falls through to ANDROID_ID below.
								AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
								deviceIdVal = adInfo.getId();
								isPlayServiceWorking=true;
							} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException ex) {
								isPlayServiceWorking=false;
							} catch (Exception ex) {
								isPlayServiceWorking=false;
							}
							if (deviceIdVal == null || deviceIdVal.length() <= 0) {
								try {
									deviceIdVal = Settings.Secure.getString(context.getContentResolver(),
											Settings.Secure.ANDROID_ID);
								} catch (Exception e) {
								}
							}
							if (deviceIdVal != null && deviceIdVal.length() > 0) {
								PreferenceStore.putString("sdkDeviceId", deviceIdVal, context);
							}
							return null;
						}
					};
					// From API 11, the thread pool executor lets this task run alongside other
					// AsyncTasks instead of waiting in the serial queue.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						fetchAdvertisingIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						fetchAdvertisingIdTask.execute();
					}
				}
			}
		} catch(Exception e) {

		}
		return deviceIdVal;
	}

	/**
	 * With no instance, this constructs one directly and calls onStartCommand on it, which also
	 * stores it as the static instance; exceptions are swallowed, so callers must allow a null
	 * return.
	 */
	public static Api getInstance() {
		try {
			if (instance == null) {
				instance = new Api();
				instance.onStartCommand(null, 0, 0);
				isApiServiceStopped=true;
			} else {
				isApiServiceStopped=false;
			}
		} catch(Exception e) {

		}
		return instance;
	}

	/**
	 * Starts a fresh lookup and returns immediately with the value already in the field, so the
	 * first call returns false and later calls return the last finished result.
	 */
	public static boolean getIsLimitedTracking(final Context context) {
		try {

			AsyncTask<Void, Void, Void> fetchAdvertisingIdTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						isLimitedTracking = adInfo.isLimitAdTrackingEnabled();
					} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException ex) {
					} catch (Exception ex) {
					}
					isLimitedTrackingFound = true;
					return null;
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				fetchAdvertisingIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				fetchAdvertisingIdTask.execute();
			}
		} catch(Exception e) {

		}
		return isLimitedTracking;
	}

	/**
	 * An exception part way leaves the remaining settings at SdkConfig defaults rather than
	 * failing.
	 */
	public static SdkConfig getSdkConfigInfo(final Context context) {
		SdkConfig config = new SdkConfig();
		try {
			config.setAnalyticsTrackingAllowedState(PreferenceStore.getBoolean("analyticsallowedstate", context));
			config.setRuleEngineEventStateAllowed(PreferenceStore.getBoolean("ruleallowedstate", context));
			config.setDebuggingStateAllowed(PreferenceStore.getBoolean("debugallowedstate", context));
			config.setGcmSenderId(PreferenceStore.getString("gcmsenderid", context));
		} catch(Exception e) {

		}
		return config;
	}


	/**
	 * When the preference is absent the cache stays empty, so each later call reads the preference
	 * again until a user ID is stored.
	 */
	public static String getUserId(final Context context) {
		try {
			if(userIdVal == null || userIdVal.length() <= 0) {
				String userid = PreferenceStore.getString("deviceServerUserId", context);
				if (userid != null && userid.length() > 0) {
					userIdVal = userid;
				} else {
					userIdVal="";
				}
			}
		} catch(Exception e) {}
		return userIdVal;
	}

	/**
	 * Restarts the SDK with the stored config only when no service of this class in this package
	 * is running.
	 */
	public static void handlePhoneRestartState(final Context context) {
		try {
			if(isServiceRunning(Api.class.getName(), context) == false) {
				startContext(context, getSdkConfigInfo(context));
			}
		} catch(Exception e) {}
	}


	/**
	 * Returns false when the flag was never stored or the read fails.
	 */
	public static boolean isDeviceRegistered(final Context context) {
		boolean deviceRegComplete=false;
		try {
			deviceRegComplete=PreferenceStore.getBoolean("deviceFirstRegister", context);
		} catch(Exception e) {

		}
		return deviceRegComplete;
	}


	/**
	 * Integer.MAX_VALUE asks for every running service; a match needs both the class name and this
	 * app's package, and any exception yields false.
	 */
	public static boolean isServiceRunning(final String serviceName,final Context context) {
		try {
			String myPackage = context.getApplicationContext().getPackageName();
			ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceName.equals(service.service.getClassName()) == true && myPackage.equals(service.service.getPackageName()) == true) {
					return true;
				}
			}
		} catch(Exception e) {

		}
		return false;
	}


	/**
	 * The modules are stopped only when isIdle sees all three flags false; getInstance here finds
	 * the existing instance and sets isApiServiceStopped back to false.
	 */
	private void stopIfIdle() {
		try {
			if (instance != null) {
				isApiServiceStopped=true;
				boolean idle = getInstance().isIdle();
				if (idle) {
					stopAllModules();
				}
			}
		} catch(Exception e) {

		}
	}

	/**
	 * Each module call has its own try, so a null or failing module does not block the rest;
	 * clearing instance last makes the next getInstance build a new one.
	 */
	private void stopAllModules() {
		try {
			getInstance().getAnalyticsHandler().stop();
		} catch(Exception e) {

		}
		try {
			getInstance().getDeviceRegistrar().stop();
		} catch(Exception e) {

		}
		try {
			getInstance().getContextChangeHandler().stop();
		} catch(Exception e) {

		}
		try {
			getInstance().getPushManager().init();
		} catch(Exception e) {

		}
		try {
			getInstance().getCountHandler().stop();
		} catch(Exception e) {

		}
		try {
			getInstance().getRuleEngine().onStop();
		} catch(Exception e) {

		}
		try {
			stopSelf();
			instance = null;
		} catch(Exception e) {

		}
	}

	/**
	 * Each value is written only when it is missing, so stored values survive; "_installer" takes
	 * the installer package name, or "self" when the system reports none.
	 */
	public static void setDefaultInstallRef(final Context context) {
		try {
			String ref = (String)(ContextSdk.getCustomVariable("_ref", context));
			if(ref == null || ref.length() <= 0) {
				ContextSdk.setCustomVariable("_ref", "self", context);
			}
		} catch(Exception e) {

		}
		try {
			String installer = (String)(ContextSdk.getCustomVariable("_installer", context));
			if(installer == null || installer.length() <= 0) {
				installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				if(installer != null && installer.length() > 0) {
					ContextSdk.setCustomVariable("_installer", installer, context);
				} else {
					ContextSdk.setCustomVariable("_installer", "self", context);
				}
			}
		} catch(Exception e) {

		}
	}

	/**
	 * A null config keeps the previously stored settings, and the feedback form is shown only up
	 * to KitKat; setting isDevRunActive true keeps isIdle false while the SDK runs.
	 */
	public static void startContext(final Context context, final SdkConfig appConfig) {
		appContext = context;
		try {
			if(appConfig != null) {
				saveSdkConfig(appConfig, context);
			}
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				FeedbackReceiver.showFeedbackForm(context);
			}
			context.startService(new Intent(context, Api.class));
			setDefaultInstallRef(context);
			PreferenceStore.putBoolean("isDevRunActive", true, context);
		} catch(Exception e) {

		}
	}

	/**
	 * Clearing isDevRunActive first lets a later isIdle return true; with a null context, nothing
	 * beyond the stopped flag changes.
	 */
	public static void stopContext(final Context context) {
		try {
			isApiServiceStopped=true;
			appContext = context;
			if (appContext != null) {
				PreferenceStore.putBoolean("isDevRunActive", false, appContext);
				getInstance().stopAllModules();
			}
		} catch(Exception e) {

		}
	}

	/**
	 * Each module is created and started only while its field is null, so repeated calls start no
	 * duplicates; the modules share one try, so a failure skips every module after it.
	 */
	public void initModules() {
		try {
			// Starts the background device ID lookup early, so the ID may be available by the time
			// modules use it.
			getDeviceId(appContext);
		} catch(Exception e) {}
		try {
			if (deviceRegistration == null) {
				deviceRegistration = new DeviceRegistration(appContext);
				deviceRegistration.setSkipDelay(false);
				deviceRegistration.start();
			}
			if (pushManager == null) {
				pushManager = PushRegistrar.getInstance(appContext);
				pushManager.setForceRegister(false);
				pushManager.register(false);
			}
			if (countHandler == null) {
				countHandler = new CountHandler(appContext);
				countHandler.setSkipDelay(false);
				countHandler.start();
			}
			if (ruleEngine == null) {
				ruleEngine = new CampaignManager(appContext);
				ruleEngine.setSkipDelay(false);
				ruleEngine.start();
			}
			if (analyticsHandler == null) {
				analyticsHandler = new AnalyticsConfig(appContext);
				analyticsHandler.setSkipDelay(false);
				analyticsHandler.start();
			}
			if(contextChangeHandler == null) {
				contextChangeHandler = new ContextChangeHandler(appContext);
				contextChangeHandler.setSkipDelay(false);
				contextChangeHandler.start();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Names are matched case-insensitively and unknown names are ignored; a null name throws
	 * inside the try and is dropped.
	 */
	public void dispatchEvent(final String eventName, final String eventValue, final String eventData) {
		try {
			if (eventName.equalsIgnoreCase("votingmgr_start_voting")) {
				this.getDeviceRegistrar().startVoting(eventData);
			} else if (eventName.equalsIgnoreCase("votingmgr_already_voted")) {
				this.getDeviceRegistrar().markAlreadyVoted(eventData);
			} else if (eventName.equalsIgnoreCase("rulemgr_context_change_event")) {
				this.getRuleEngine().processCampaign(eventData);
			}
		} catch(Exception e) {}
	}

	/**
	 * Registration starts only from encryptModuleLoaded, so no module starts until the connector
	 * reports it has loaded.
	 */
	public void loadModules() {
		try {
			Logger.debug("AppICE load modules");
			ConnectorManager.getInstance(getApplicationContext(), new ConnectorCallback() {
				@Override
				public void encryptModuleLoaded() {
					Logger.debug("AppICE modules loaded");
					registerDevice();
				}
			});
		} catch(Exception e) {}
	}

	/**
	 * Until "deviceFirstRegister" is true, a DeviceRegistrar task runs with the static instance;
	 * once it is true, modules start directly.
	 */
	public void registerDevice() {
		try {
			boolean deviceRegComplete = PreferenceStore.getBoolean("deviceFirstRegister", appContext);
			if (deviceRegComplete == false) {
				Logger.debug("AppICE register device");
				DeviceRegistrar registrar = new DeviceRegistrar(appContext, instance);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					registrar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					registrar.execute();
				}
			} else {
				Logger.debug("AppICE device registered");
				this.initModules();
			}
		} catch(Exception e) {}
	}

	/**
	 * Reads through the static instance, so it returns that instance's module and throws
	 * NullPointerException when instance is null, which the callers catch.
	 */
	public DeviceRegistration getDeviceRegistrar() {
		return this.instance.deviceRegistration;
	}

	public PushRegistrar getPushManager() {
		return this.instance.pushManager;
	}

	public CampaignManager getRuleEngine() {
		return this.instance.ruleEngine;
	}

	public CountHandler getCountHandler() {
		return this.instance.countHandler;
	}

	public AnalyticsConfig getAnalyticsHandler() { return this.instance.analyticsHandler; }

	public ContextChangeHandler getContextChangeHandler() { return this.instance.contextChangeHandler; }

	/**
	 * Idle requires all three flags to be false; any exception reports not idle, so stopIfIdle
	 * then leaves the modules running.
	 */
	public boolean isIdle() {
		try {
			final boolean isDemoCacheFull = PreferenceStore.getBoolean("isDemoCacheFull", appContext);
			final boolean isRulesActive = PreferenceStore.getBoolean("isRulesActive", appContext);
			final boolean isDevRunActive = PreferenceStore.getBoolean("isDevRunActive", appContext);
			return (isDemoCacheFull == false)
					&& (isRulesActive == false)
					&& (isDevRunActive == false);
		} catch(Exception e) {}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Makes the system-created service the shared instance and context before any command arrives.
	 */
	@Override
	public void onCreate() {
		try {
			appContext = getApplicationContext();
			instance = this;
		} catch(Exception e) {

		}
	}

	/**
	 * Module shutdown happens only when the idle flags allow it; otherwise the modules stay
	 * referenced.
	 */
	@Override
	public void onDestroy() {
		try {
			stopIfIdle();
		} catch(Exception e) {

		}
	}

	/**
	 * The stored debug flag is applied to HTTP, logging and database before modules load;
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			appContext = getApplicationContext();
			instance = this;
			setupLogging(false);
			Logger.debug("AppICE Service invoked : " + flags + " , " + startId);
			boolean isDebuggingAllowed = PreferenceStore.getBoolean("debugallowedstate", appContext);
			HttpClient.setDebugEnabled(isDebuggingAllowed);
			Logger.setDebugEnabled(isDebuggingAllowed);
			AnalyticsDatabase.setDebugEnabled(isDebuggingAllowed);
			isApiServiceStopped=false;
			loadModules();
		} catch(Exception e) {

		}
		return START_STICKY;
	}
	/**
	 * A one-shot PendingIntent with request code 1 starts this service again 3000 ms later on
	 * ELAPSED_REALTIME, which does not wake a sleeping device.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			Logger.debug("AppICE : Task removed, attempting restart in 3 seconds");
			Intent intent = new Intent(getApplicationContext(), getClass());
			intent.setPackage(getPackageName());
			PendingIntent servicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+3000, servicePendingIntent);
		} catch(Exception e) {

		}
	}
}
