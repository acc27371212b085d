/*
 * Vote kinds are sent as their constant names through toString, e.g. "EVENTS".
 */
package velverix.common.model.types;

public class VotingTypes {

    /**
     * What changed in the device's context, and so which campaigns to check again.
     */
    public enum VoteType {
        LOCATION, TIME, INTEREST, EVENTS, VARIABLES
    }
}
