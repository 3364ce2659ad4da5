package sollelin.pip.camera.photo.config;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The address of the cross-promotion ad server, ending in "/". It is a plain setting: the system
 * property pip.adserver.url, else the ad server stand-in of stubs/adserver on this machine.
 */
public class ServerConfig {

    public static final String DEFAULT_SERVER_URL = "http://localhost:8765/";

    public static String getServerUrl() throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        return System.getProperty("pip.adserver.url", DEFAULT_SERVER_URL);
    }
}
