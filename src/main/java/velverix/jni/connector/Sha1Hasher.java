package velverix.jni.connector;

import java.security.MessageDigest;
import java.util.Formatter;

class Sha1Hasher {
    public static String sha1Hex(String data) {
        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.reset();
            digester.update(data.getBytes("UTF-8"));
            digest = toHexString(digester.digest());
        } catch (Exception e) {

        }
        return digest;
    }

    private static String toHexString(byte[] bytes) {
        String ret = "";
        try {
            Formatter formatter = new Formatter();
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            ret = formatter.toString();
            formatter.close();
        } catch (Exception e) {
        }
        return ret;
    }

    public String combineAndHash(String devKey, String timestamp, String installationId) {
        return sha1Hex(
                devKey.substring(0, 7) +
                        installationId.substring(0, 7) +
                        timestamp.substring(timestamp.length() - 7)
        );
    }

}
