/*
 * Listener for updateMainKey; besides the base methods, it adds an onSuccess overload that
 * supplies a ServiceCallback for the server exchange.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface UpdateMainKeyCallback extends CallbackBaseInferface {

    /**
     * 主密钥更新
     */
    public void onSuccess(HashMap<String, String> returnCodeHashMap);

    /**
     * 结束，如果出错，则调用此方法
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    public void onProcess(int process, String errorMsg);

    public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> returnCodeHashMap);
}
