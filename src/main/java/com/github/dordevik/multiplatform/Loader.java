package com.github.dordevik.multiplatform;

import com.github.dordevik.multiplatform.enums.LogLevel;
import com.github.dordevik.multiplatform.enums.ServerPlatformAPI;

import java.util.UUID;

/**
 * All methods that need to be implemented for this API to work on other platforms.
 */
public interface Loader{

    /**
     * Every platform must map these four LogLevel values onto its own logger.
     */
    void logThis(LogLevel level, String msg) ;
    void tellPlayer(UUID uuid, String msg) ;

    /**
     * Lets shared code tell which server platform it is running on.
     */
    ServerPlatformAPI getPlatformAPI() ;

    /**
     * String representation of this version.
     * @return the version of the jar.
     */
    String getThisVersion();
}
