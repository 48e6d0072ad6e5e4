/*
 * Pairs an integer error code with a message string, both kept in private fields.
 */
package com.seltarix.mpose.bean;

public class MposStatus {

	private int errorCode;
	private String msg;
}
