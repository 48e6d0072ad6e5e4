/*
 * FIRST, SECOND and THREE are the step values 1, 2 and 3 passed with each request map.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

/**
 * 与服务端交互时使用的回调，step表示当前所处的步骤
 */
public interface ServiceCallback {
	
    public static final int FIRST = 1;

    public static final int SECOND = 2;

    public static final int THREE = 3;

    public void sendServiceData(HashMap<String, String> requestDate, int step);

}
