/*
 * Listener for updateWorkKey, with the same shape as the main-key listener: the base methods plus
 * an onSuccess overload that carries a ServiceCallback.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface UpdateWorkKeyCallback extends CallbackBaseInferface {

    public void onSuccess(HashMap<String, String> returnCodeHashMap);

    /**
     * 结束，如果出错，则调用此方法
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    public void onProcess(int process, String errorMsg);

    public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> returnCodeHashMap);
}
