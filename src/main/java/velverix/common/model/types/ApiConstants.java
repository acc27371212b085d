/*
 * Maps each replayable server call to a fixed numeric id and a base URL; each URL ends with "?",
 * so query parameters can be appended directly.
 */
package velverix.common.model.types;

public class ApiConstants {

    /**
     * The server calls that can be cached and replayed. The id is what a cached call stores
     * (CampaignRecord.lastUsed), so it can be sent again to its url.
     */
    public enum ApiEndpoint {
        FRST_INITIALIZE_API(1, "https://api.analytics.example/i/V1/initialize?"),
        CMP_REPORTAPI(2, "https://api.campaign-service.example/i/V1/campaigns/bulkResponse?");

        /**
         * Ids must stay unique and unchanged, since stored records refer to calls by them.
         */
        private final int id;
        private final String url;

        ApiEndpoint(int id, String url) {
            this.id = id;
            this.url = url;
        }

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
