/*
 * Stores the auto-start flag in private shared preferences, where it defaults to true. It also
 * switches the TillHome component on or off through the package manager without killing the app.
 */
package cl.dalbelor.till

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

object TillPreferences {
  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)

  fun autoStart(context: Context): Boolean = prefs(context).getBoolean("autoStart", true)

  fun setAutoStart(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("autoStart", enabled).apply()
    // Turning auto-start off also disables the home component; turning it on leaves that component
    // as it is.
    if (!enabled) enableHome(context, false)
  }

  fun enableHome(context: Context, enabled: Boolean) = context.packageManager.setComponentEnabledSetting(
    ComponentName(context, "${context.packageName}.TillHome"),
    if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
    PackageManager.DONT_KILL_APP,
  )
}
