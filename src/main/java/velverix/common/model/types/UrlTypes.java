/*
 * Holds a single request kind whose numeric value, 1, is read through getValue.
 */
package velverix.common.model.types;

public class UrlTypes {

    public enum UrlType {
        GET_UrlType(1);

        private final int value;

        UrlType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
