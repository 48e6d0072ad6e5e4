/*
 * Listener for MainAccountBalance; results come through the one-argument onSuccess, and the
 * overload also passes a ServiceCallback, whose step constants mark the stages of the server
 * exchange.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface MainAccountBalanceCallback extends CallbackBaseInferface {

    /**
     * 主账户余额查询
     */
    public void onSuccess(HashMap<String, String> returnCodeHashMap);

    /**
     * 结束，如果出错，则调用此方法
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    public void onProcess(int process, String errorMsg);

    /**
     * 需要与服务端交互时回调
     */
    public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> hashMap);

}
