package com.seltarix.aspdatastructure;

/**
 * The data structure USC information.
 *
 */
public class UscInfo{
    /**
     * Specification Version Number.
     */
    public UscVersion specVersion;
    
    /**
     * library Version Number.
     */
    public UscVersion libraryVersion;
    
    /**
     * Build Number.
     */
    public String Build;
    
    /**
     * Company Name.
     */
    public String vendor;
    
    /**
     * Library description.
     */
    public String librarydescript;
    
    /**
     * Structure Constructor.
     */
    public UscInfo(){
        // Both version holders are created here, so callers can set major and minor directly. Both
        // bytes start at 0.
        this.specVersion=new UscVersion();
        this.libraryVersion=new UscVersion();
    }
}
