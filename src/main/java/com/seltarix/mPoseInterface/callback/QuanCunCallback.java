/*
 * Redeclares the three CallbackBaseInferface methods with no additions, so it can be used wherever
 * the base interface is expected.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface QuanCunCallback extends CallbackBaseInferface {
    /**
     * 成功，返回的结果
     */
    public void onSuccess(HashMap<String, String> returnParmHashMap);

    /**
     * 结束，如果出错，则调用此方法
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    /**
     * 过程回调信息
     */
    public void onProcess(int process, String errorMsg);
}
