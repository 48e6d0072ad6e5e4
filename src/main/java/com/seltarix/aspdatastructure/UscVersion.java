package com.seltarix.aspdatastructure;

/**
 * The data structure of the version information.
 *
 */
public class UscVersion{
    /**
     * Major Version.
     */
    public byte major;
    
    /**
     * MinorVersion.
     */
    public byte minor;
}
