/*
 * Holds one snapshot of the device's context for rule matching; every field except the event pair
 * is fixed at construction. The package-private constructor marks the snapshot pending, and the
 * first call to getEventName or getEventData takes EventTracker's last event and clears it there.
 * Each tracked event therefore reaches at most one snapshot. Later reads of the same snapshot keep
 * returning the values it took.
 */
package velverix.activitysdk;

import java.util.HashMap;

import org.json.JSONObject;

import velverix.analytics.handler.EventTracker;

/**
 * One snapshot of the device's context, built by ContextSdk.getCurrentContext and matched by
 * ContextRule.
 */
public class ContextData {

	private String eventName;
	private String eventData;
	/**
	 * True only for snapshots made by the package-private constructor; it makes the take from
	 * EventTracker happen once.
	 */
	private boolean eventPending = false;
	private final String locationType;
	private final JSONObject geoMetricsData;
	private final boolean networkRoaming;
	private final String networkType;
	private final JSONObject deviceMetricsData;
	private final JSONObject profileData;
	private final String competingApps;
	private final HashMap<String, Object> variablesData;

	public ContextData(String eventName, String eventData, String locationType, JSONObject geoMetricsData,
			boolean networkRoaming, String networkType, JSONObject deviceMetricsData, JSONObject profileData,
			String competingApps, HashMap<String, Object> variablesData) {
		this.eventName = eventName;
		this.eventData = eventData;
		this.locationType = locationType;
		this.geoMetricsData = geoMetricsData;
		this.networkRoaming = networkRoaming;
		this.networkType = networkType;
		this.deviceMetricsData = deviceMetricsData;
		this.profileData = profileData;
		this.competingApps = competingApps;
		this.variablesData = variablesData;
	}

	/**
	 * A snapshot whose event is the one tracked since the last pass. It is taken from EventTracker
	 * when first read, so only the pass that matches events uses it up.
	 */
	ContextData(String locationType, JSONObject geoMetricsData, boolean networkRoaming, String networkType,
			JSONObject deviceMetricsData, JSONObject profileData, String competingApps,
			HashMap<String, Object> variablesData) {
		// The "" and null placeholders stand until the first event read replaces them with the
		// tracked event.
		this("", null, locationType, geoMetricsData, networkRoaming, networkType, deviceMetricsData, profileData,
				competingApps, variablesData);
		eventPending = true;
	}

	/**
	 * Synchronized on the snapshot so two readers cannot both take; the inner lock is the one
	 * trackEvent holds, so name and data are read and cleared as a matching pair.
	 */
	private synchronized void takeTrackedEvent() {
		if (!eventPending) {
			return;
		}
		// Cleared before taking, so later calls return the stored fields even if EventTracker has
		// tracked a newer event since.
		eventPending = false;
		synchronized (EventTracker.class) {
			eventName = EventTracker.lastEventName;
			eventData = EventTracker.lastEventData;
			// After the reset, the next pending snapshot sees "" and null unless another event is
			// tracked first.
			EventTracker.lastEventName = "";
			EventTracker.lastEventData = null;
		}
	}

	/** The last tracked event's name, "" when none. */
	public String getEventName() {
		takeTrackedEvent();
		return eventName;
	}

	/** The last tracked event's data as a JSON string, null when it had none. */
	public String getEventData() {
		takeTrackedEvent();
		return eventData;
	}

	/** The place type the places module reported, "" when unknown. */
	public String getLocationType() {
		return locationType;
	}

	/** The stored geo row of the profile, empty when none. */
	public JSONObject getGeoMetricsData() {
		return geoMetricsData;
	}

	/** Whether the active network is roaming. */
	public boolean getNetworkStatus() {
		return networkRoaming;
	}

	/** The active network's type name in lower case ("wifi", "mobile", ...), "" when offline. */
	public String getNetworkType() {
		return networkType;
	}

	/** DeviceInfo.getMetaData: string values about the device and app. */
	public JSONObject getDeviceMetricsData() {
		return deviceMetricsData;
	}

	/** The stored profile row of this device (the App Usage values), empty when none. */
	public JSONObject getProfileData() {
		return profileData;
	}

	/** The profile's competingapps.apps array as text, [{id, package}], "" when none. */
	public String getCompetingApps() {
		return competingApps;
	}

	/** The custom variables set through ContextSdk.setCustomVariable. */
	public HashMap<String, Object> getVariablesData() {
		return variablesData;
	}
}
