package com.norveto.ppscale.business.morre

import com.norveto.ppscale.business.korre.KorreHelper

/** Morre's weight frames and 65-byte food record are Korre's. */
typealias MorreHelper = KorreHelper
