// Stand-in for Fabric, which starts the crash reporting service and is not served here: it starts nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {}
}
