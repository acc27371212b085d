/*
 * Carries the app's permissions for the SDK; every flag defaults to false and the sender id to "",
 * so anything not set stays off or empty. The getter and setter names differ in word order, e.g.
 * setRuleEngineEventStateAllowed pairs with getRuleEngineEventAllowedState.
 */
package velverix.activitysdk;

/**
 * What the app allows the SDK to do, handed to Api.startContext and saved by it.
 */
public class SdkConfig {

	private boolean analyticsTrackingAllowed = false;
	private boolean ruleEngineEventAllowed = false;
	private boolean debuggingAllowed = false;
	private String gcmSenderId = "";

	public boolean getAnalyticsTrackingStateAllowed() {
		return analyticsTrackingAllowed;
	}

	public void setAnalyticsTrackingAllowedState(boolean allowed) {
		this.analyticsTrackingAllowed = allowed;
	}

	public boolean getRuleEngineEventAllowedState() {
		return ruleEngineEventAllowed;
	}

	public void setRuleEngineEventStateAllowed(boolean allowed) {
		this.ruleEngineEventAllowed = allowed;
	}

	public boolean getDebuggingStateAllowed() {
		return debuggingAllowed;
	}

	public void setDebuggingStateAllowed(boolean allowed) {
		this.debuggingAllowed = allowed;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}
}
