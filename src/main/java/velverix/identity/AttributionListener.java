/*
 * Callbacks for attribution results; AttributionManager calls onConversionDataLoaded with the
 * server's JSON answer flattened to string values.
 */
package velverix.identity;

import java.util.Map;

/** Receives what the attribution server knows about this install. */
public interface AttributionListener {

    void onInstallAttribution(String installAttr);

    void onConversionDataLoaded(Map<String, String> conversionData);

    void onAttributionDataLoaded(Map<String, String> attributionData);
}
