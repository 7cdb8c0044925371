/*
 * Defines an open set of permission identifiers, each a wrapper around one string value; the
 * static instances are predefined names, and callers may build others with the public constructor.
 * Equality and hashing both go through that string, so two separately built instances with the
 * same text are equal and work interchangeably as map keys or in comparisons against the
 * predefined names.
 */
package com.priterex.permissionskit;

import com.priterex.permissionskit.common.Logger;

import java.util.Objects;

public class Permission {
    public static Permission ACCESS_INTERNET = new Permission("ACCESS_INTERNET");
    public static Permission ACCESS_NETWORK_STATE = new Permission("ACCESS_NETWORK_STATE");
    public static Permission ACCESS_WIFI_STATE = new Permission("ACCESS_WIFI_STATE");
    public static Permission ACCESS_LOCAL_NETWORK = new Permission("ACCESS_LOCAL_NETWORK");
    
    public static Permission ACCESS_FINE_LOCATION = new Permission("ACCESS_FINE_LOCATION");
    public static Permission ACCESS_COARSE_LOCATION = new Permission("ACCESS_COARSE_LOCATION");
    public static Permission ACCESS_LOCATION_IN_BACKGROUND = new Permission("ACCESS_LOCATION_IN_BACKGROUND");
    
    public static Permission PUSH_NOTIFICATIONS = new Permission("PUSH_NOTIFICATIONS");
    
    public static Permission READ_MEDIA_LIBRARY_IMAGES = new Permission("READ_MEDIA_LIBRARY_IMAGES");
    public static Permission READ_MEDIA_LIBRARY_VIDEOS = new Permission("READ_MEDIA_LIBRARY_VIDEOS");
    public static Permission READ_MEDIA_LIBRARY_AUDIO = new Permission("READ_MEDIA_LIBRARY_AUDIO");
    
    public static Permission ADD_MEDIA_LIBRARY_CONTENT = new Permission("ADD_MEDIA_LIBRARY_CONTENT");
    public static Permission WRITE_MEDIA_LIBRARY_CONTENT = new Permission("WRITE_MEDIA_LIBRARY_CONTENT");
    
    public static Permission IN_APP_PURCHASES = new Permission("IN_APP_PURCHASES");
    public static Permission USE_CAMERA = new Permission("USE_CAMERA");
    public static Permission RECORD_AUDIO = new Permission("RECORD_AUDIO");
    public static Permission VIBRATE = new Permission("VIBRATE");
    public static Permission ACCESS_BLUETOOTH = new Permission("ACCESS_BLUETOOTH");
    
    private String value;
    
    /**
     * A null or empty value is only logged as an error: the exception is caught at once, so
     * construction still completes and stores the value exactly as given.
     */
    public Permission(String value) {
        if(value == null || value.length() == 0) {
            try {
                throw new Exception("Value cannot be null or whitespace.");
            }
            catch (Exception e) {
                Logger.Default.error(e.getLocalizedMessage());
            }
        }
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Null and non-Permission arguments give false, while two instances whose values are both
        // null compare equal through Objects.equals.
        return obj instanceof Permission && Objects.equals(((Permission) obj).value, this.value);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null value, which keeps hashing consistent with equals,
        // so equal instances always land in the same hash bucket.
        return Objects.hashCode(value);
    }
}
