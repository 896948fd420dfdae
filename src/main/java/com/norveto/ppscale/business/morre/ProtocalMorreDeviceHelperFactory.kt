package com.norveto.ppscale.business.morre

// Lazy initializer that creates the shared ProtocalMorreDeviceHelper instance
internal object ProtocalMorreDeviceHelperCompanionInstance1Closure2 : () -> ProtocalMorreDeviceHelper {
    override fun invoke(): ProtocalMorreDeviceHelper {
        return ProtocalMorreDeviceHelper()
    }
}
