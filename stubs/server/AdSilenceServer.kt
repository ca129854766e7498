/*
 * Stand-in for the ad-silence server, an ad service that can't be had here. For the tests and the
 * example only: it answers AdSilenceApi's two GETs on loopback and nothing else.
 */
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers the activation time, the time of the first request for a package and channel, and the
 * [silenceTime] it was started with, in milliseconds.
 */
class AdSilenceServer(private val silenceTime: Long) {

    private val firstRequests = ConcurrentHashMap<String, Long>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give `AdSilenceApi.baseUrl`. */
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&")
                .associate { it.substringBefore("=") to it.substringAfter("=") }
            val body = when (exchange.requestMethod + " " + exchange.requestURI.path) {
                "GET /activate_time" -> firstRequests.computeIfAbsent(
                    "${query["packageName"]}&${query["channel"]}"
                ) { System.currentTimeMillis() }.let { """{"activateTime":$it}""" }
                "GET /silence_time" -> """{"silenceTime":$silenceTime}"""
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)
}
