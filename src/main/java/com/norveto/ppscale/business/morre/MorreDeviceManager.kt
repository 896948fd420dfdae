/*
 * Wraps the Morre scale's commands as one lazily created shared manager built on
 * TorreDeviceManager. Most commands first register a listener or callback on the
 * ProtocalMorreDeviceHelper singleton, then forward the request to MorreDelegate. Replies then
 * reach whatever listener is registered at that moment. The helper holds one food interface and
 * one common interface, so each call replaces the previous caller's listener.
 */
package com.norveto.ppscale.business.morre

import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbase.vo.PPUnitType
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack
import com.norveto.ppscale.business.ble.listener.PPFoodInfoInterface
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener
import com.norveto.ppscale.business.torre.listener.PPCommonInterface
import com.norveto.ppscale.vo.PPKorreFoodInfo
import com.norveto.ppscale.vo.PPScaleSendState

class MorreDeviceManager : TorreDeviceManager() {

    /**
     * Runs initDelegate during construction so the morreDelegate cast works from the first call
     * on.
     */
    init {
        initDelegate()
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads of instance still build
         * only one manager.
         */
        private val sharedInstance by lazy { MorreDeviceManager() }

        val instance: MorreDeviceManager
            get() = sharedInstance
    }

    /**
     * The nullable return lets callers skip listener setup with ?. while the delegate call that
     * follows still runs.
     */
    override fun getDeviceHelper(): ProtocalMorreDeviceHelper? {
        return ProtocalMorreDeviceHelper.getInstance()
    }

    /**
     * This is an unchecked cast, so it throws ClassCastException if delegate is ever set to
     * something that is not a MorreDelegate.
     */
    val morreDelegate: MorreDelegate
        get() = super.delegate as MorreDelegate

    override fun initDelegate() {
        delegate = MorreDelegate.instanceMorre
    }

    override fun startDFU(mac: String?, listener: OnDFUStateListener?) {
        // The listener is set on the helper before the delegate starts, so the helper's DFU events
        // and the delegate's go to the same listener.
        getDeviceHelper()?.setTorreDFUListener(listener)
        morreDelegate.startDFU(mac,listener)
    }

    override fun startSmartDFU(filePath: String?, mac: String?, listener: OnDFUStateListener?) {
        getDeviceHelper()?.setTorreDFUListener(listener)
        morreDelegate.startSmartDFU(filePath, mac, listener)
    }

    fun syncUnitMorre(unitType: PPUnitType, sendResultCallBack: PPBleSendResultCallBack) {
        morreDelegate.syncUnitMorre(unitType, sendResultCallBack)
    }

    fun syncTimeMorre(callback: (Boolean) -> Unit) {
        // This replaces any earlier common interface, and a null result is reported as false.
        getDeviceHelper()?.setCommonInterface(object : PPCommonInterface {
            override fun onResult(result: Boolean?) {
                callback(result ?: false)
            }
        })
        // The time sent is the current wall-clock time in epoch milliseconds.
        morreDelegate.syncTimeMorre(
            System.currentTimeMillis(), 0,
            object : PPBleSendResultCallBack {
                override fun onResult(state: PPScaleSendState?) {
                    // Only failures are reported here; success arrives through the common interface
                    if (state != PPScaleSendState.PP_SEND_SUCCESS) {
                        callback(false)
                    }
                }
            }
        )
    }

    fun syncFoodInfo(foodInfo: PPKorreFoodInfo,foodInfoInterface: PPFoodInfoInterface?) {
        // Passing null clears the helper's food interface. If two food operations overlap, only
        // the later caller's interface receives replies.
        getDeviceHelper()?.foodInfoInterface = foodInfoInterface
        morreDelegate.syncFoodInfoStart(foodInfo)
    }

    fun syncFoodNutrient(foodInfo: PPKorreFoodInfo,foodInfoInterface: PPFoodInfoInterface?) {
        getDeviceHelper()?.foodInfoInterface = foodInfoInterface
        morreDelegate.syncFoodNutrientStart(foodInfo)
    }

    fun getFoodList(foodInfoInterface: PPFoodInfoInterface?) {
        getDeviceHelper()?.foodInfoInterface = foodInfoInterface
        morreDelegate.getFoodListStart()
    }

    fun startFoodManager() {
        Logger.d("Morre startFoodManager 开始食物管理")
        morreDelegate.startFoodManager()
    }

    fun endFoodManager() {
        Logger.d("Morre endFoodManager 结束食物管理")
        morreDelegate.endFoodManager()
    }

    fun toZero() {
        morreDelegate.toZero()
    }

    /**
     * The result callback is nullable and is handed to the delegate unchanged.
     */
    fun changeMode2(brewRatio: Double, changeMode2Result: ((Boolean) -> Unit)?) {
        Logger.d("Morre changeMode2 切换到手冲2 brewRatio:" + brewRatio)
        morreDelegate.changeMode2(brewRatio,changeMode2Result)
    }

    fun deleteAllFood(foodInfoInterface: PPFoodInfoInterface?) {
        getDeviceHelper()?.foodInfoInterface = foodInfoInterface
        morreDelegate.deleteAllFood()
    }

    fun deleteFood(foodId: Int, foodInfoInterface: PPFoodInfoInterface?) {
        getDeviceHelper()?.foodInfoInterface = foodInfoInterface
        morreDelegate.deleteFood(foodId)
    }

    fun currentFoodSave(){
        Logger.d("Morre currentFoodSave 保存当前食物")
        morreDelegate.currentFoodSave()
    }
}
