package com.me.osd.server.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OSDConfSanitizer is a utility class for retrieving and type-casting properties from a configuration file
 * without the need for extensive try-catch blocks.
 */
public class OSDConfSanitizer {
    final Properties propertiesFile;
    private final Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Constructor initializes the OSDConfSanitizer class with the given configuration file name(With Path).
     * @param confName The name of the configuration file.
     */
    public OSDConfSanitizer(String confName) {
        this.propertiesFile = getProperties(confName);
    }

    /**
     * Retrieves a value from the properties file and casts it to the type represented by the default value object.
     * Mostly applied for String to Other conversions(Others to String will give toString output of that Object).
     * If not known, pass a String as default value object.
     * @param key The key of the property to retrieve.
     * @param defaultValueObj The default value object associated with the key and its type.
     * @return The value retrieved from the properties file, or the default value if not found or unable to cast.
     */
    public <T> T getValue(String key, T defaultValueObj) {
        Object value = null;
        try {
            value = propertiesFile.get(key);
            if (value == null) {
                return defaultValueObj;
            }
            // An exact class match returns the stored object as is; a subclass of the default's
            // class is not matched here and goes through conversion instead.
            if (value.getClass().equals(defaultValueObj.getClass())) {
                return (T) value;
            } else {
                // Values loaded from a file are Strings, so non-String defaults normally take this
                // path; a String default with a String value returns at the line above.
                return convertValue(value.toString(), defaultValueObj);
            }
        } catch (Exception exception) {
            // Reached when parsing fails, for example "abc" with an Integer default, which makes
            // Integer.valueOf throw NumberFormatException.
            osdLogger.log(Level.INFO, "Exception occurred during type cast from: {0} to: {1}", new Object[]{value.getClass(), defaultValueObj.getClass()});
            return defaultValueObj;
        }
    }

    /**
     * Converts the string value to the type represented by the default value object.
     * @param value The string value to be converted(config stored value).
     * @param defaultValueObj The default value object associated with the key and its type.
     * @return The converted value, or the default value if its type is not supported.
     */
    private <T> T convertValue(String value, T defaultValueObj) {
        // Only these seven boxed types are parsed; any other default type gets the default back
        // even when the key is present.
        if (defaultValueObj instanceof Integer) {
            return (T) Integer.valueOf(value);
        } else if (defaultValueObj instanceof Boolean) {
            // Boolean.valueOf never throws: anything other than "true" in any case, such as "yes",
            // yields false rather than the default.
            return (T) Boolean.valueOf(value);
        } else if (defaultValueObj instanceof Double) {
            return (T) Double.valueOf(value);
        } else if (defaultValueObj instanceof Float) {
            return (T) Float.valueOf(value);
        } else if (defaultValueObj instanceof Long) {
            return (T) Long.valueOf(value);
        } else if (defaultValueObj instanceof Byte) {
            return (T) Byte.valueOf(value);
        } else if (defaultValueObj instanceof Short) {
            return (T) Short.valueOf(value);
        } else {
            return defaultValueObj;
        }
    }

    /**
     * Checks if the properties file contains the specified key.
     * @param key The key to check.
     * @return true if the properties file contains the key, otherwise false.
     */
    public boolean containsKey(String key) {
        return this.propertiesFile.containsKey(key);
    }

    /**
     * Retrieves the properties object from the specified configuration file.
     * @param confFileName The name of the configuration file.
     * @return The properties object containing the properties from the file.
     */
    private Properties getProperties(final String confFileName) {
        InputStream inputStream = null;
        final Properties properties = new Properties();
        try {
            // A missing file is not an error: the result is an empty Properties, so every getValue
            // call returns its default.
            if (new File(confFileName).exists()) {
                inputStream = FileAccessUtil.readFileFromServer(confFileName);
                properties.load(inputStream);
            }
        }
        catch (final Exception ex) {
            osdLogger.log(Level.SEVERE, "Caught exception while retrieving Properties : {0}", ex);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (final Exception ex) {
                osdLogger.log(Level.SEVERE, "Exception while closing Stream : {0}", ex);
            }
        }
        // Returned even after a load failure, possibly holding only the entries read before the
        // exception.
        return properties;
    }

    /**
     * Functional interface for converting a value to the desired type.
     * @param <T> The type to convert to.
     */
    private interface Converter<T> {
        T convert(Object value) throws Exception;
    }
}
