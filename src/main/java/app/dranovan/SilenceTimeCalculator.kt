/*
 * Works out the silence period in milliseconds and caches it in the default shared preferences
 * under silence_valid, with a separate success flag. If no positive value is stored or the last
 * fetch failed, it queries AdSilenceApi with the package, channel, locale and device fields. A
 * failed or null fetch falls back to 30 days, which is stored, but the flag stays false, so the
 * next call retries. Whole days are reported, and the returned value is scaled by the custom
 * silence ratio, which defaults to 1.
 */
package app.dranovan

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.text.format.DateUtils
import android.util.Log

import androidx.core.content.edit

import com.talpa.dranovan.DranoVanCalculator
import com.talpa.dranovan.CustomActivateTime
import com.talpa.dranovan.IEventReporter

import api.AdSilenceApi

import java.util.Locale

import kotlin.math.roundToLong

class SilenceTimeCalculator(
    private val context: Context,
    private val customActivateTime: CustomActivateTime?,
    private val eventReporter: IEventReporter?
):DranoVanCalculator {

    override suspend fun getValidRecordTime(): Long {
        //尝试获取静默期

        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        var sdkConfigValidData = settings.getLong("silence_valid", -1L)
        val isSuccess = settings.getBoolean("mark_silence_success", false)
        Log.d("okhttp", "本地的静默期时间：$sdkConfigValidData")
        // A cached positive value is reused only after a successful fetch.
        if (sdkConfigValidData <= 0 || !isSuccess) {
            //缓存中无有效数据，缓存失败，重试
            sdkConfigValidData = 30 * DateUtils.DAY_IN_MILLIS // 失败的最大静默期30天
            var networkTime:Long?=null
            try {
                Log.d("okhttp", "开始请求静默期")
                val locale = Locale.getDefault()
                val model = Build.MODEL
                val type = "normal"
                val language = locale.language
                val region = locale.country
                val manufacturer = Build.BRAND
                val sdkInt = Build.VERSION.SDK_INT.toString()
                networkTime = AdSilenceApi.service.fetchSilenceTime(
                    context.packageName,
                    ChannelHelper.channel(context),
                    language,
                    region,
                    model,
                    type,
                    manufacturer,
                    sdkInt
                ).silenceTime
            }catch (e:Exception){
                Log.d("okhttp", "请求静默期失败")
                e.printStackTrace()
            }
            Log.d("okhttp", "网络获取的静默期时间:${networkTime}")
            settings.edit { putBoolean("mark_silence_success", networkTime != null) }
            if (networkTime != null) {
                sdkConfigValidData = networkTime
                eventReporter?.reportEvent("slience_time_standard","online_confige")
            }else{
                eventReporter?.reportEvent("slience_time_standard","offline_confige")
            }
            // The unscaled period is what gets cached; the ratio is applied fresh on every return.
            settings.edit { putLong("silence_valid", sdkConfigValidData) }
        }
        Log.d("cjslog", "最终返回的静默期时间：$sdkConfigValidData")
        // Integer division truncates, so 36 hours gives 1 day.
        val days = sdkConfigValidData / DateUtils.DAY_IN_MILLIS

        eventReporter?.reportEvent("silence_date",days.toString())
        // The product is computed as a Float and rounded to the nearest Long; for example, 30 days
        // (2,592,000,000 ms) at ratio 0.5 gives about 1,296,000,000 ms.
        return (sdkConfigValidData*(customActivateTime?.getCustomSilenceRatio()?:1.0F)).roundToLong()
    }

}
