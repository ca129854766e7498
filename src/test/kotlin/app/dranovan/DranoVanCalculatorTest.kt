/*
 * Checks both calculators under Robolectric against a local AdSilenceServer. Server values are
 * used and then cached, and a Flurry first-run time beats both the custom and the server
 * activation time. An unreachable server leads to a local fallback that is retried on the next
 * call. Each test points AdSilenceApi at a server of its own and collects the reported events in
 * order as key=value strings.
 */
package app.dranovan

import android.content.Context
import api.AdSilenceApi
import com.talpa.dranovan.CustomActivateTime
import com.talpa.dranovan.IEventReporter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.AdSilenceServer

@RunWith(RobolectricTestRunner::class)
class DranoVanCalculatorTest {

    private val day = 24 * 60 * 60 * 1000L
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val reporter = object : IEventReporter {
        override fun reportEvent(key: String, value: String) {
            events += "$key=$value"
        }
    }

    /**
     * Builds the app's custom values; null for either means the app gives none.
     */
    private fun custom(time: Long?, ratio: Float?) = object : CustomActivateTime {
        override fun getCustomActivateTime() = time
        override fun getCustomSilenceRatio() = ratio
    }

    /** Points the client at a new stand-in, left running or stopped (unreachable). */
    private fun serve(silenceTime: Long, up: Boolean = true) = AdSilenceServer(silenceTime).also {
        it.start()
        // Starting and then stopping leaves a port with nothing listening, so calls to it fail.
        if (!up) it.stop()
        // AdSilenceApi keys its service on the URL, so the new server's port makes it build a new
        // client.
        AdSilenceApi.baseUrl = it.baseUrl
    }

    @Test
    fun activationIsTheServerTimeAndCached() = runBlocking {
        val calculator = ActivateDateCalculator(context, custom(System.currentTimeMillis() + day, null), reporter)
        val server = serve(day)
        val before = System.currentTimeMillis()
        val first = calculator.getValidRecordTime()
        assertTrue(first in before..System.currentTimeMillis())
        assertEquals("active_time_standard=device_active", events[0])
        assertTrue(events[1].startsWith("active_date="))
        // With the server stopped, an equal second result can only come from the calculator's
        // cache.
        server.stop()
        assertEquals(first, calculator.getValidRecordTime())
    }

    @Test
    fun silenceIsTheServerTimeScaledAndCached() = runBlocking {
        val calculator = SilenceTimeCalculator(context, custom(null, 0.5F), reporter)
        val server = serve(36 * 60 * 60 * 1000L)
        // The server's 36 hours times the custom ratio 0.5 gives 18 hours.
        assertEquals(18 * 60 * 60 * 1000L, calculator.getValidRecordTime())
        assertEquals(listOf("slience_time_standard=online_confige", "silence_date=1"), events)
        server.stop()
        assertEquals(18 * 60 * 60 * 1000L, calculator.getValidRecordTime())
    }

    @Test
    fun flurryTimeWinsOverCustomAndServerTime() = runBlocking {
        // Ten days back, older than the custom time of five days back, written where the test
        // expects the calculator to look.
        val flurry = System.currentTimeMillis() - 10 * day
        context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
            .putLong("com.flurry.sdk.initial_run_time", flurry).commit()
        serve(day)
        val custom = custom(System.currentTimeMillis() - 5 * day, null)
        assertEquals(flurry, ActivateDateCalculator(context, custom, reporter).getValidRecordTime())
    }

    @Test
    fun activationFallsBackToLocalTimeAndRetries() = runBlocking {
        val local = System.currentTimeMillis() - day
        val calculator = ActivateDateCalculator(context, custom(local, null), reporter)
        serve(day, up = false)
        assertEquals(local, calculator.getValidRecordTime())
        assertEquals("active_time_standard=app_active", events[0])
        serve(day)
        calculator.getValidRecordTime()
        // The fallback call reported two events, so the retry's standard event is the third; it
        // shows the fallback was not cached.
        assertEquals("active_time_standard=device_active", events[2])
    }

    @Test
    fun silenceFallsBackToThirtyDaysAndRetries() = runBlocking {
        val calculator = SilenceTimeCalculator(context, null, reporter)
        serve(day, up = false)
        // With no server and no custom ratio, the period is 30 days.
        assertEquals(30 * day, calculator.getValidRecordTime())
        assertEquals("slience_time_standard=offline_confige", events[0])
        serve(day)
        // The retry takes the server's one day as is, since no ratio is given.
        assertEquals(day, calculator.getValidRecordTime())
        assertEquals("slience_time_standard=online_confige", events[2])
    }
}
