/*
 * Declares the ad-silence server's two GET calls for Retrofit and hands out one service built for
 * the current baseUrl. Gson fills each response, leaving its field null when the JSON lacks the
 * key. The service getter rebuilds the client only when baseUrl differs from the one it last built
 * for. So baseUrl must be set before the first read, because Retrofit rejects an empty base URL or
 * one not ending in "/".
 */
package api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** The server's activation time in epoch milliseconds. */
class ActivateTimeResponse(val activateTime: Long?)

/** The server's silence period in milliseconds. */
class SilenceTimeResponse(val silenceTime: Long?)

/** The two calls of the ad-silence server. */
interface AdSilenceService {

    @GET("activate_time")
    suspend fun fetchActivateTime(
        @Query("packageName") packageName: String,
        @Query("channel") channel: String
    ): ActivateTimeResponse

    @GET("silence_time")
    suspend fun fetchSilenceTime(
        @Query("packageName") packageName: String,
        @Query("channel") channel: String,
        @Query("language") language: String,
        @Query("region") region: String,
        @Query("model") model: String,
        @Query("type") type: String,
        @Query("manufacturer") manufacturer: String,
        @Query("sdkInt") sdkInt: String
    ): SilenceTimeResponse
}

/**
 * The client of the ad-silence server at [baseUrl].
 */
object AdSilenceApi {

    /** The server's address, ending in "/", set by the app; a change counts from the next call. */
    @Volatile
    var baseUrl: String = ""

    /**
     * The last URL paired with the service built for it; only the synchronized getter reads or
     * writes it.
     */
    private var built: Pair<String, AdSilenceService>? = null

    /** The service for the current [baseUrl]. */
    val service: AdSilenceService
        /**
         * Synchronized so that two callers never build at once or see the pair half-replaced.
         */
        @Synchronized get() {
            // baseUrl is read once so that the check and the build use the same value even if
            // another thread changes it meanwhile.
            val url = baseUrl
            built?.let { if (it.first == url) return it.second }
            return Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(AdSilenceService::class.java)
                .also { built = url to it }
        }
}
