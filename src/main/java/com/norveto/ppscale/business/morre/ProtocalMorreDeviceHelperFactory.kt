package com.norveto.ppscale.business.morre

// Lazy initializer that creates the shared ProtocalMorreDeviceHelper instance
internal object ProtocalMorreDeviceHelperFactory : () -> ProtocalMorreDeviceHelper {
    /**
     * Builds a new helper on every call, so a single shared helper needs a single call.
     */
    override fun invoke(): ProtocalMorreDeviceHelper {
        return ProtocalMorreDeviceHelper()
    }
}
