/*
 * Declares the two vendor identifiers as an enum nested in an interface, which makes it implicitly
 * public and static.
 */
package com.seltarix.utils;

public interface PubInfo {

    static enum VendorId{
    	iMSecure,
    	iInComm
    }
}
