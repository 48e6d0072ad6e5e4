/*
 * Redeclares the three base methods unchanged and adds no ServiceCallback overload, so an
 * implementation writes only those three.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface LogoutCallback extends CallbackBaseInferface {

    public void onSuccess(HashMap<String, String> returnCodeHashMap);

    public void onError(int returnCode, int errorCode, String errorMsg);

    public void onProcess(int process, String errorMsg);
}
