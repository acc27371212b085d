/*
 * Lists campaign events with their server qid values and names; toString returns the name rather
 * than the constant, so concatenation yields e.g. "viewed".
 */
package velverix.common.model.types;

public class CampaignTypes {

    /**
     * Campaign events and responses. The value is the qid sent to the server; the name is the
     * tracked event's name and the response value of the plain events.
     */
    public enum CampaignPushType {
        CmpTypeReceived(1, "received"),
        CmpTypeViewed(2, "viewed"),
        CmpTypeClicked(3, "clicked"),
        CmpTypeDeleted(4, "deleted"),
        CmpTypeRating(1000, "rating"),
        CmpTypeSurvey(1001, "survey"),
        CmpPushTypeBtn1(2001, "button1"),
        CmpPushTypeBtn2(2002, "button2"),
        CmpPushTypeBtn3(2003, "button3");

        private final int value;
        private final String name;

        /**
         * Values must stay unique, because EventTracker.trackCampaignEvent looks a type up by
         * value and takes the first match.
         */
        CampaignPushType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
