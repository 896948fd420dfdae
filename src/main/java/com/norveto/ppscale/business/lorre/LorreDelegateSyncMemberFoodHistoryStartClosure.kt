package com.norveto.ppscale.business.lorre

import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodHistoryDataInterface
import com.norveto.ppscale.vo.PPScaleSendState

/** Start frame of LorreDelegate.syncMemberFoodHistoryStart: the helper reports to [listener]; an unsent start fails the sync. */
class LorreDelegateSyncMemberFoodHistoryStartClosure(private val listener: PPFoodHistoryDataInterface?) : PPBleSendResultCallBack {
    init {
        ProtocalLorreDeviceHelper.getInstance().foodHistoryDataInterface = listener
    }

    override fun onResult(state: PPScaleSendState?) {
        if (state != PPScaleSendState.PP_SEND_SUCCESS) listener?.monitorHistoryFail()
    }
}
