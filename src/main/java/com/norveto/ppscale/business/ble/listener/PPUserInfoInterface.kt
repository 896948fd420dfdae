package com.norveto.ppscale.business.ble.listener

import com.dornenex.ppbase.vo.PPUserModel

/** Replies to user info sync, user delete and the user list read. */
interface PPUserInfoInterface {
    fun syncUserInfoSuccess() {}

    fun syncUserInfoFail() {}

    fun deleteUserInfoSuccess(userModel: PPUserModel?) {}

    fun deleteUserInfoFail(userModel: PPUserModel?) {}

    fun getUserListByUserModelSuccess(userList: List<PPUserModel>?) {}

    /** Kitchen scales: the current food user was set (or not). */
    fun confirmCurrentUserInfoSuccess() {}

    fun confirmCurrentUserInfoFail() {}
}
