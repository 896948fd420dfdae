/*
 * Parses Forre scale replies with the shared ProtocolParser logic and overrides only the end of a
 * user list read, which is decoded by the Borre helper.
 */
package com.norveto.ppscale.business.forre

import com.dornenex.ppbase.vo.PPUserModel
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.norveto.ppscale.business.borre.ProtocalBorreDeviceHelper

/**
 * Forre 协议 Helper
 */
class ProtocalForreDeviceHelper : ProtocolParser() {
    companion object {
        private val sharedInstance: ProtocalForreDeviceHelper by lazy { ProtocalForreDeviceHelper() }

        fun getInstance(): ProtocalForreDeviceHelper = sharedInstance
    }

    /**
     * The as? cast yields null when instanceForre is not a ForreDelegate, and the delegate?. call
     * below then does nothing.
     */
    override fun getDelegate(): ForreDelegate? = ForreDelegate.instanceForre as? ForreDelegate

    /** The user list has Borre's layout. */
    override fun reciveUserInfoListEnd() {
        val settingModelArray = ArrayList<PPUserModel>()
        // Decoded users are added to settingModelArray from the collected hex.
        ProtocalBorreDeviceHelper.getInstance().borreDealWithMemberIdAndUserId(stringBuffer.toString(), settingModelArray)
        delegate?.userListConfirmEnd()
        userInfoInterface?.getUserListByUserModelSuccess(settingModelArray)
    }
}
