/*
 * Listener for Login; the sign-in result comes through the one-argument onSuccess, and the
 * overload also supplies a ServiceCallback for the steps that involve the server.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface LoginCallback extends CallbackBaseInferface {

    /**
     * 签到成功
     */
    public void onSuccess(HashMap<String, String> returnParameter);

    /**
     * 签到失败
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    /**
     * 过程回调
     */
    public void onProcess(int process, String errorMsg);

    /**
     * 需要与服务端交互时回调
     */
    public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> hashMap);
}
