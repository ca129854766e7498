/*
 * Stand-in for the interfaces of the ad SDK that loads the calculators and hands the last two in.
 * The SDK is its maker's and not served; only the members that this library calls are here.
 */
package com.talpa.dranovan

/** A value the ad SDK asks for. */
interface DranoVanCalculator {
    suspend fun getValidRecordTime(): Long
}

/** The app's own activation time and silence ratio, each null when it has none. */
interface CustomActivateTime {
    fun getCustomActivateTime(): Long?
    fun getCustomSilenceRatio(): Float?
}

/** Takes the calculators' events. */
interface IEventReporter {
    fun reportEvent(key: String, value: String)
}
