/*
 * Kitchen-scale user list read: the users, or a failure; both bodies default to empty.
 */
package com.norveto.ppscale.business.ble.listener

import com.norveto.ppscale.vo.PPKorreUserModel

interface PPFoodUserInfoInterface {
    fun getFoodUserListSuccess(userList: List<PPKorreUserModel>?) {}

    fun getFoodUserListFail() {}
}
