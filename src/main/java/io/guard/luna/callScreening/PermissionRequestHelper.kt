/*
 * Supplies CallScreeningModule with its timing test, READ_PHONE_STATE checks and three "open
 * Settings" fallbacks. The role fallback first tries the default-apps screen and, when nothing
 * resolves it, opens this app's details screen. Every opener goes through startSettingsIntent. It
 * launches from the activity when one is given and otherwise from the context as a new task, and
 * logs a failure instead of throwing it.
 */
package io.guard.luna.callScreening

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Public so callers can share it. A request started at 10,000 ms whose result arrives at 10,250 ms
 * gives 250 < 300, which is a silent denial.
 */
const val SILENT_DENY_THRESHOLD_MS = 300L
private const val TAG = "CallScreeningModule"

/**
 * Stateless primitives for the runtime-permission request and the "open Settings"
 * fallbacks. Holds no state: every method is a pure function of its inputs
 * (a start timestamp, an Activity, or a Context).
 *
 * A permission result that comes back within [SILENT_DENY_THRESHOLD_MS] of the
 * request is treated as a silent denial, i.e. the system answered without showing
 * the dialog.
 */
object PermissionRequestHelper {

    fun isSilentDenial(startMs: Long): Boolean {
        // startMs must come from elapsedRealtime too, which is monotonic and unaffected by
        // wall-clock changes.
        val elapsedMs = SystemClock.elapsedRealtime() - startMs
        Log.d(TAG, "[Call Screening] permission request elapsed=${elapsedMs}ms")
        return elapsedMs < SILENT_DENY_THRESHOLD_MS
    }

    fun isPhoneStateGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun isPhoneStatePermanentlyDenied(activity: Activity, hasRequestedBefore: Boolean): Boolean {
        // Before the first request the rationale check is also false, so without this guard a
        // never-asked permission would look permanently denied.
        if (!hasRequestedBefore) return false
        return !ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.READ_PHONE_STATE,
        )
    }

    fun openCallScreeningRoleSettings(context: Context, activity: Activity?) {
        // Not every device has a handler for this screen, so it is checked before launching.
        val roleIntent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        if (canResolveActivity(context, roleIntent)) {
            startSettingsIntent(context, activity, roleIntent, "default apps")
            return
        }

        // Falls back to the app details screen, where the user can still manage permissions.
        openPhoneStateSettings(context, activity)
    }

    fun openPhoneStateSettings(context: Context, activity: Activity?) {
        val fallbackIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
        startSettingsIntent(context, activity, fallbackIntent, "app details")
    }

    fun openOverlaySettings(context: Context, activity: Activity?) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )
        startSettingsIntent(context, activity, intent, "overlay")
    }

    /**
     * The label only names the screen in log messages.
     */
    private fun startSettingsIntent(context: Context, activity: Activity?, intent: Intent, label: String) {
        try {
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            Log.i(TAG, "[Call Screening] opened $label settings fallback")
        } catch (error: Exception) {
            Log.w(TAG, "[Call Screening] failed to open $label settings fallback", error)
        }
    }

    private fun canResolveActivity(context: Context, intent: Intent): Boolean {
        // resolveActivity returns null when no installed component handles the intent.
        return intent.resolveActivity(context.packageManager) != null
    }
}
