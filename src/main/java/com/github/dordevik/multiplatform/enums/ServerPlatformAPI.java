package com.github.dordevik.multiplatform.enums;

/**
 * The server API this library should use.
 */
public enum ServerPlatformAPI{

    BUKKIT,
    /**
     * The only constant not in upper case, so valueOf needs this exact spelling.
     */
    BungeeCord,
    FORGE,
    HMOD,
    SPONGE,
    STANDALONE,
    TRIDENT,
    TEST;
}
