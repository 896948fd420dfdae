package com.norveto.ppscale.business.ble.listener;

import com.norveto.ppscale.vo.PPScaleSendState;

/** Result of one send (a frame or a list of frames) to the scale. */
public interface PPBleSendResultCallBack {
    void onResult(PPScaleSendState state);
}
