/*
 * Listener for UpdateFirmware; it declares only the base methods, so the progress of the firmware
 * update is reported through onProcess.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface UpdateFirmwareCallback extends CallbackBaseInferface {

    public void onSuccess(HashMap<String, String> returnCodeHashMap);

    /**
     * 结束，如果出错，则调用此方法
     */
    public void onError(int returnCode, int errorCode, String errorMsg);

    public void onProcess(int process, String errorMsg);
}
