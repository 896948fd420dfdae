/*
 * Acts as a zero-argument function that builds a new BorreDelegate on every call.
 */
package com.norveto.ppscale.business.borre

/** BorreDelegate 单例的惰性初始化函数：创建新的 BorreDelegate */
internal object BorreDelegateFactory : () -> BorreDelegate {
    override fun invoke(): BorreDelegate = BorreDelegate()
}
