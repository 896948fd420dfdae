/*
 * Parses Dorre scale replies with the shared ProtocolParser logic and overrides only the end of a
 * user list read, which is decoded by the Borre helper.
 */
package com.norveto.ppscale.business.dorre

import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.borre.ProtocalBorreDeviceHelper

/**
 * Dorre 协议 Helper
 */
class ProtocalDorreDeviceHelper : ProtocolParser() {
    companion object {
        private val sharedInstance: ProtocalDorreDeviceHelper by lazy { ProtocalDorreDeviceHelper() }

        fun getInstance(): ProtocalDorreDeviceHelper = sharedInstance
    }

    override fun getDelegate(): DorreDelegate? = DorreDelegate.instanceDorre

    /** The user list has Borre's layout. */
    override fun reciveUserInfoListEnd() {
        val settingModelArray = ArrayList<PPUserModel>()
        // stringBuffer holds the list's collected hex, and the decoded users are added to
        // settingModelArray.
        ProtocalBorreDeviceHelper.getInstance().borreDealWithMemberIdAndUserId(stringBuffer.toString(), settingModelArray)
        // The delegate learns the list has ended before the listener receives the users.
        delegate?.userListConfirmEnd()
        userInfoInterface?.getUserListByUserModelSuccess(settingModelArray)
    }
}
