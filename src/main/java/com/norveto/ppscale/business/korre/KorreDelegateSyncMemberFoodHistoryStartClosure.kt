package com.norveto.ppscale.business.korre

import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodHistoryDataInterface
import com.norveto.ppscale.vo.PPScaleSendState

/** Start frame of KorreDelegate.syncMemberFoodHistoryStart: the helper reports to [listener]; an unsent start fails the sync. */
class KorreDelegateSyncMemberFoodHistoryStartClosure(private val listener: PPFoodHistoryDataInterface?) : PPBleSendResultCallBack {
    init {
        ProtocalKorreDeviceHelper.getInstance().foodHistoryDataInterface = listener
    }

    override fun onResult(state: PPScaleSendState?) {
        if (state != PPScaleSendState.PP_SEND_SUCCESS) listener?.monitorHistoryFail()
    }
}
