/*
 * A general result listener that redeclares the three base methods and nothing else, so results
 * arrive as a string map.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface ReturnCallback extends CallbackBaseInferface {

    /**
     * 成功，返回的结果
     */
    public void onSuccess(HashMap<String, String> returnCodeHashMap);

    /**
     * 结束，如果出错，则调用此方法
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    public void onProcess(int process, String errorMsg);
}
