package com.seltarix.mpose.utils;

/**
 * 项目信息存储标记
 *
 */
public class ProjectInfo {
	
	/** 兰州项目名称 */
    public static String projectLANZHOU = "mpos_lanzhou";
    /** 是否为兰州项目 */
    public static boolean PROJECT_LANZHOU = true;
    
    /** 魔键项目名称 */
    public static String projectUnionPay = "mpos_unionPayMagic";	
    /** 是否适用魔键相关的功能 */
    public static boolean PROJECT_UNIONPAY = false;	

}
