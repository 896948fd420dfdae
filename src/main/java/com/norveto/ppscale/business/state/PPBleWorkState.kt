/*
 * Link states for PPBleStateInterface; V4 connect reports PPBleWorkStateConnectFailed.
 */
package com.norveto.ppscale.business.state

enum class PPBleWorkState {
    PPBleWorkStateWritable,
    PPBleWorkStateAuthFailed,
    PPBleWorkStateConnectFailed
}
