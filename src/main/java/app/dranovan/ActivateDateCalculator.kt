/*
 * Works out the app's activation timestamp in milliseconds and caches it in the default shared
 * preferences. A local first-setup time is fixed once: Flurry's stored initial run time if there
 * is one, else the custom activation time, else the current clock. Unless a positive result is
 * cached and an earlier server fetch succeeded, it asks AdSilenceApi for the activation time and
 * stores the earlier of the server and local times. Every call reports the final date through the
 * optional event reporter.
 */
package app.dranovan

import android.content.Context
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.util.Log

import androidx.core.content.edit

import com.talpa.dranovan.DranoVanCalculator
import com.talpa.dranovan.CustomActivateTime
import com.talpa.dranovan.IEventReporter

import api.AdSilenceApi

import kotlin.math.min

class ActivateDateCalculator(
    private val context: Context,
    private val customActivateTime: CustomActivateTime?,
    private val eventReporter: IEventReporter?
) : DranoVanCalculator {

    override suspend fun getValidRecordTime(): Long {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        //获取本地激活日期，检测是否创建一个保存当前的毫秒时间
        var localTime = settings.getLong("key_first_set_up_date", -1L)
        // Runs only while no positive first-setup time is stored, so once written this local time
        // never changes.
        if (localTime <= 0L){
            //本地无激活日期，若有flurry记录的激活日期，设置flurry激活日期，否则，设置外部指定的时间或当前时间
            val flurryPref =context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            val newInitialRunTime = flurryPref.getLong("com.flurry.sdk.initial_run_time", 0L)
            if (newInitialRunTime > 0L){
                localTime = newInitialRunTime
            } else {
                //使用外部指定的激活时间
                localTime = customActivateTime?.getCustomActivateTime() ?: 0L
                Log.d("okhttp", "传入的本地激活时间：${localTime}")
                // Covers both a null customActivateTime and a non-positive custom value.
                if (localTime<=0){
                    localTime = System.currentTimeMillis()
                }
            }
            settings.edit {
                putLong("key_first_set_up_date", localTime)
            }
        }
        Log.d("okhttp", "最终本地计算的激活日期：${localTime}")
        var currentResult = settings.getLong("activate_valid", -1L)
        val isSuccess = settings.getBoolean("mark_activate_success", false)
        // A stored value whose fetch failed is recomputed, so the request is retried on each call
        // until one succeeds.
        if(currentResult <= 0 || !isSuccess){
            //缓存中无有效数据，缓存失败，重试
            currentResult = localTime
            Log.d("okhttp", "开始请求激活日期")
            var networkTime:Long?=null
            try {
                networkTime = AdSilenceApi.service.fetchActivateTime(
                    context.packageName, ChannelHelper.channel(context)
                ).activateTime
            }catch (e : Exception){
                Log.d("okhttp", "请求激活日期失败")
                e.printStackTrace()
            }
            Log.d("okhttp", "网络返回的激活日期:${networkTime}")
            // Written before the result is chosen; a failure leaves the flag false, which forces a
            // retry next call.
            settings.edit { putBoolean("mark_activate_success", networkTime != null) }
            //服务器异常的时候选择本地日期，在本地日期和服务器日期之间，选择较早的日期,获取最终的激活日期
            if (networkTime != null) {
                currentResult = networkTime
                eventReporter?.reportEvent("active_time_standard","device_active")
            }else{
                eventReporter?.reportEvent("active_time_standard","app_active")

            }
            // Server 1,000 and local 2,000 give 1,000; on failure currentResult already equals
            // localTime, so the local time is kept.
            currentResult = min(currentResult,localTime) // 服务器时间或本地时间，选择最远的时间
            Log.d("okhttp", "最终的激活日期:${currentResult}")
            settings.edit{putLong("activate_valid",currentResult )}
        }
        Log.d("okhttp", "函数返回的激活日期：${currentResult}")
        // Only the reported text is formatted; the raw millisecond value is what callers receive.
        val date = DateFormat.format("yyyy-MM-dd HH:mm:ss", currentResult).toString()
        eventReporter?.reportEvent("active_date",date)
        return currentResult
    }

}
