package app.dranovan

import api.AdSilenceApi
import com.talpa.dranovan.CustomActivateTime
import com.talpa.dranovan.IEventReporter
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.AdSilenceServer

/**
 * Does the ad SDK's part against the stand-in server: `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        // The silence time is one week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000.
        val server = AdSilenceServer(7 * 24 * 60 * 60 * 1000L).apply { start() }
        AdSilenceApi.baseUrl = server.baseUrl
        val custom = object : CustomActivateTime {
            override fun getCustomActivateTime(): Long? = null
            override fun getCustomSilenceRatio(): Float? = 0.5F
        }
        val reporter = object : IEventReporter {
            override fun reportEvent(key: String, value: String) = println("event $key=$value")
        }
        val context = RuntimeEnvironment.getApplication()
        val activate = ActivateDateCalculator(context, custom, reporter)
        val silence = SilenceTimeCalculator(context, custom, reporter)
        // On the second pass the server gives back the same activation time, because it keeps the
        // first request's time for each package and channel.
        repeat(2) {
            println("activation time: ${activate.getValidRecordTime()}")
            println("silence period: ${silence.getValidRecordTime()}")
        }
        server.stop()
    }
}
