package com.reyun.tracking.common;

/**
 * Constants shared by the tracking SDK.
 */
public class ReYunConst {

	/**
	 * The business a worker thread belongs to.
	 */
	public enum BusinessType {
		Tracking
	}
}
