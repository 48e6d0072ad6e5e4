/*
 * Plain holder for two strings, a work key and an order key, each with a getter and setter.
 */
package com.seltarix.mpose.business;

public class ServerResult {
	private String workKey;
	private String orderKey;

	public String getWorkKey() {
		return workKey;
	}

	public void setWorkKey(String workKey) {
		this.workKey = workKey;
	}

	public String getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(String orderKey) {
		this.orderKey = orderKey;
	}
}
