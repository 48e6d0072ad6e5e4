/*
 * Routes success, error and progress events to whichever callback is installed, and keeps a stage
 * counter in type so one operation can report several successes. On the first success most
 * callback types receive onSuccess(serviceCallback, data), and later successes receive
 * onSuccess(data). UpdateMainKeyCallback gets the two-argument form twice before switching.
 * setServiceCallback and onError reset the stage to FIRST, while changeCallback swaps the target
 * without touching it.
 */
package com.seltarix.mpose.manager;

import com.seltarix.mPoseInterface.callback.CallbackBaseInferface;
import com.seltarix.mPoseInterface.callback.ChargeBackCallBack;
import com.seltarix.mPoseInterface.callback.ConsumeCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCancleCallback;
import com.seltarix.mPoseInterface.callback.DownAIDCallBack;
import com.seltarix.mPoseInterface.callback.DownkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.LoginCallback;
import com.seltarix.mPoseInterface.callback.MainAccountBalanceCallback;
import com.seltarix.mPoseInterface.callback.QueryICAIDInfoCallBack;
import com.seltarix.mPoseInterface.callback.QueryICKkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.ServiceCallback;
import com.seltarix.mPoseInterface.callback.UpdateMainKeyCallback;
import com.seltarix.mPoseInterface.callback.UpdateWorkKeyCallback;
import com.seltarix.mpose.app.Mpose_LANZHOU;

import java.util.HashMap;

public class CallbackStrategy {

    /**
     * These are the stage values that type is compared with; type starts at 1, equal to FIRST.
     */
    public int FIRST = 1;
    public int SECOND = 2;
    public int END = 3;

    // 类型标识
    private int type = 1;
    /**
     * This is the target of every event; while it is null, all events are dropped.
     */
    private CallbackBaseInferface strategy;
    /**
     * This is handed over only in the two-argument onSuccess calls of the early stages.
     */
    private ServiceCallback serviceCallback;

    /**
     * 成功接口
     *
     * @param data
     */
    public void onSuccess(HashMap<String, String> data) {
        if (strategy == null) {
            return;
        }
        if (strategy instanceof LoginCallback) {
            // Here type advances after the callback returns, unlike in the other branches. If the
            // first onSuccess throws, the next success is again handled as the first stage.
            if (type == FIRST) {
                ((LoginCallback) strategy).onSuccess(serviceCallback, data);
                type = SECOND;
            } else if (type == SECOND) {
                ((LoginCallback) strategy).onSuccess(data);
            }
        } else if (strategy instanceof MainAccountBalanceCallback) {
            // Once type is SECOND it stays there, so every later success before a reset goes to
            // the single-argument overload.
            if (type == FIRST) {
                type = SECOND;
                ((MainAccountBalanceCallback) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((MainAccountBalanceCallback) strategy).onSuccess(data);
            }
        } else if (strategy instanceof ConsumeCallback) {
            if (type == FIRST) {
                type = SECOND;
                ((ConsumeCallback) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((ConsumeCallback) strategy).onSuccess(data);
            }
        } else if (strategy instanceof ConsumeCancleCallback) {
            if (type == FIRST) {
                type = SECOND;
                ((ConsumeCancleCallback) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((ConsumeCancleCallback) strategy).onSuccess(data);
            }
        } else if (strategy instanceof UpdateWorkKeyCallback) {
            if (type == FIRST) {
                type = SECOND;
                ((UpdateWorkKeyCallback) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                // A second-stage success of a work-key update sets the sign-in flag before the
                // callback is told.
                Mpose_LANZHOU.isSignIn = true;
                ((UpdateWorkKeyCallback) strategy).onSuccess(data);
            }
        } else if (strategy instanceof UpdateMainKeyCallback) {
            if (type == FIRST) {
                type = SECOND;
                ((UpdateMainKeyCallback) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                // Main-key updates take three stages. FIRST and SECOND both pass serviceCallback,
                // and only from END on does data go alone.
                type = END;
                ((UpdateMainKeyCallback) strategy).onSuccess(serviceCallback, data);
            } else if (type == END) {
                ((UpdateMainKeyCallback) strategy).onSuccess(data);
            }
        } else if (strategy instanceof ChargeBackCallBack) {
            if (type == FIRST) {
                type = SECOND;
                ((ChargeBackCallBack) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((ChargeBackCallBack) strategy).onSuccess(data);
            }
        } else if (strategy instanceof QueryICKkeyInfoCallBack) {
            if (type == FIRST) {
                type = SECOND;
                ((QueryICKkeyInfoCallBack) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((QueryICKkeyInfoCallBack) strategy).onSuccess(data);
            }
        } else if (strategy instanceof DownkeyInfoCallBack) {
            if (type == FIRST) {
                type = SECOND;
                ((DownkeyInfoCallBack) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((DownkeyInfoCallBack) strategy).onSuccess(data);
            }
        } else if (strategy instanceof QueryICAIDInfoCallBack) {
            if (type == FIRST) {
                type = SECOND;
                ((QueryICAIDInfoCallBack) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((QueryICAIDInfoCallBack) strategy).onSuccess(data);
            }
        } else if (strategy instanceof DownAIDCallBack) {
            if (type == FIRST) {
                type = SECOND;
                ((DownAIDCallBack) strategy).onSuccess(serviceCallback, data);
            } else if (type == SECOND) {
                ((DownAIDCallBack) strategy).onSuccess(data);
            }
        } else {
            // Any other callback type always gets the single-argument onSuccess and leaves type
            // unchanged.
            strategy.onSuccess(data);
        }

    }

    /**
     * 失败接口
     *
     * @param status
     */
    public void onError(int errorCode, int status, String describe) {
        // The reset comes before the null check, so an error clears the stage even with no
        // callback installed.
        type = FIRST;
        if (strategy == null) {
            return;
        }
        strategy.onError(errorCode, status, describe);
    }

    public void onProcess(int status, String describe) {
        if (strategy == null) {
            return;
        }
        // Progress events never change type.
        strategy.onProcess(status, describe);
    }

    public void changeCallback(CallbackBaseInferface callback) {
        // type is left as is, so the new callback continues from whatever stage the previous one
        // reached.
        strategy = callback;
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        type = FIRST;
        this.serviceCallback = serviceCallback;
    }


}
