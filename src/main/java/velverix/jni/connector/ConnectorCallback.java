/*
 * A single callback that ConnectorManager invokes once the encryption module is ready.
 */
package velverix.jni.connector;

/** Told by ConnectorManager once its module check is done and the encryption module is set up. */
public interface ConnectorCallback {

    void encryptModuleLoaded();
}
