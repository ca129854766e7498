package app.dranovan

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the app's channel, the `CHANNEL` meta-data in its manifest.
 */
object ChannelHelper {

    /** The `CHANNEL` string, or "" when the app declares none. */
    fun channel(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
}
