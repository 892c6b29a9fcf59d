package esac.archive.lpf.ingest.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration of the ingest, read once from lpf.properties on the classpath.
 */
public class ConfigProperties {

    /**
     * The properties read from lpf.properties.
     */
    private static final Properties PROPERTIES = new Properties();

    static {
        try {
            InputStream input = ConfigProperties.class.getResourceAsStream("/lpf.properties");
            PROPERTIES.load(input);
            input.close();
        } catch (IOException ioe) {
            // A read failure stops class loading, so every later use of ConfigProperties fails
            // with NoClassDefFoundError.
            throw new ExceptionInInitializerError(ioe);
        }
    }

    /**
     * @param key the name of the property
     * @return the value of the property, null when it is not configured
     */
    public static String getProperty(String key) {
        // Values are read once at class load; later changes to the file are not seen.
        return PROPERTIES.getProperty(key);
    }
}
