package io.guard.luna.callScreening.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

private const val TAG = "SimInfo"

/** ISO 3166 alpha-2 country codes — lowercase, e.g. `"ir"`, `"us"`.
 *  Empty string == unknown. */
data class SimInfo(
    val simCountryIso: String,
    val networkCountryIso: String,
)

/**
 * Reads SIM + network country ISO via `TelephonyManager`. Both fields
 * are empty when the `TelephonyManager` is unavailable; a field is
 * empty when its read fails.
 */
fun readSimInfo(context: Context): SimInfo {
    /**
     * A safe cast, so a service of another type takes the unavailable path instead of throwing.
     */
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    if (tm == null) {
        Log.w(TAG, "TelephonyManager unavailable")
        return SimInfo(simCountryIso = "", networkCountryIso = "")
    }

    /**
     * Each read is wrapped on its own, so one failing read doesn't blank the other. A null value
     * becomes empty.
     */
    val sim = runCatching { tm.simCountryIso?.lowercase().orEmpty() }
        .onFailure { Log.w(TAG, "simCountryIso read failed", it) }
        .getOrDefault("")

    val network = runCatching { tm.networkCountryIso?.lowercase().orEmpty() }
        .onFailure { Log.w(TAG, "networkCountryIso read failed", it) }
        .getOrDefault("")

    return SimInfo(simCountryIso = sim, networkCountryIso = network)
}
