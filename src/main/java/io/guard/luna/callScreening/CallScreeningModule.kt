/*
 * Expo module "CallScreening" that lets JavaScript check and request three permissions: the call
 * screening role, READ_PHONE_STATE and drawing overlays. It also stores and clears identifiers.
 * Each request stores its promise and bumps a generation counter before launching. The result
 * arrives through OnActivityResult for the role and overlay requests, and through a permission
 * listener for phone state. A result acts only while its generation still matches, so
 * cancelPendingPermissionRequests can resolve waiting promises early and make late results be
 * ignored. Every promise resolves with null, and callers read the outcome through
 * getPermissionsState or getState.
 */
package io.guard.luna.callScreening

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat

import com.facebook.react.modules.core.PermissionAwareActivity

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import io.guard.luna.callScreening.utils.SharedPreferences

private const val REQUEST_CODE_CALL_SCREENING_ROLE = 7421
private const val REQUEST_CODE_DRAW_OVERLAYS = 7422
private const val REQUEST_CODE_PHONE_STATE = 7423
private const val TAG = "CallScreeningModule"

class CallScreeningModule : Module() {
  // Generation counters let results of cancelled or superseded requests be ignored.
  private var roleRequestGeneration: Int = 0
  /**
   * Generation of the outstanding role request. A cancel bumps only roleRequestGeneration, so for
   * example active 3 against counter 4 marks the later result stale.
   */
  private var activeRoleRequestGeneration: Int = 0
  /**
   * elapsedRealtime at launch, compared in isSilentDenial once the result arrives.
   */
  private var roleRequestStartMs: Long = 0
  private var roleRequestPromise: Promise? = null
  /**
   * Phone state keeps no "active" copy of its generation, because its listener captures the value
   * in a local variable instead.
   */
  internal var phoneStateRequestGeneration: Int = 0
  internal var phoneStateRequestPromise: Promise? = null
  internal var phoneStateRequestStartMs: Long = 0
  private var overlayRequestGeneration: Int = 0
  private var activeOverlayRequestGeneration: Int = 0
  private var overlaySettingsPromise: Promise? = null

  /**
   * Fails with IllegalArgumentException carrying this message when the React context is gone.
   */
  internal val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context is null" }

  internal val activity: Activity?
    get() = appContext.currentActivity

  override fun definition() = ModuleDefinition {
    Name("CallScreening")

    // The role and overlay request codes here must match the ones passed to startActivityForResult
    // below. The phone-state request uses its own listener instead.
    OnActivityResult { _, (requestCode, resultCode) ->
      if (requestCode == REQUEST_CODE_CALL_SCREENING_ROLE) {
        if (activeRoleRequestGeneration != roleRequestGeneration) {
          Log.d(TAG, "[Call Screening] ignoring stale call screening role result")
          return@OnActivityResult
        }
        val isRoleGranted = resultCode == Activity.RESULT_OK
        Log.i(TAG, "[Call Screening] call screening role result — granted=$isRoleGranted")

        // A denial that returns almost instantly means the system dialog was never shown.
        if (!isRoleGranted && PermissionRequestHelper.isSilentDenial(roleRequestStartMs)) {
          Log.w(TAG, "[Call Screening] call screening role silent deny, opening settings fallback")
          // The activity may be null here, and in that case the helper starts the settings screen
          // from the context.
          PermissionRequestHelper.openCallScreeningRoleSettings(context, activity)
        }

        // Resolves with null whether or not the role was granted. JavaScript re-queries the state
        // afterwards.
        roleRequestPromise?.resolve(null)
        roleRequestPromise = null
      }

      if (requestCode == REQUEST_CODE_DRAW_OVERLAYS) {
        // Same staleness rule as for the role: a cancel leaves activeOverlayRequestGeneration
        // behind the counter.
        if (activeOverlayRequestGeneration != overlayRequestGeneration) {
          Log.d(TAG, "[Call Screening] ignoring stale overlay settings result")
          return@OnActivityResult
        }
        // The result code is not used; the grant is read straight from Settings.canDrawOverlays.
        Log.i(
          TAG,
          "[Call Screening] overlay settings result — granted=${Settings.canDrawOverlays(context)}"
        )
        overlaySettingsPromise?.resolve(null)
        overlaySettingsPromise = null
      }
    }

    Function("isSupported") {
      true
    }

    Function("getPermissionsState") {
      val perms = buildPermissionsBundle()
      Log.d(TAG, "[Call Screening] permissions state — role=${perms.getBoolean("callScreeningRole")} phoneState=${perms.getBoolean("phoneState")} overlay=${perms.getBoolean("drawOverlays")}")
      perms
    }

    Function("isActive") {
      // True only when all three flags in the bundle are true.
      val isActive = allPermissionsGranted(buildPermissionsBundle())
      Log.d(TAG, "[Call Screening] isActive=$isActive")
      isActive
    }

    AsyncFunction("getState") {
      Log.d(TAG, "[Call Screening] getState")
      buildStateBundle()
    }

    AsyncFunction("setIdentifiers") { idHeaders: SharedPreferences.Companion.Identifiers ->
      Log.i(TAG, "[Call Screening] setIdentifiers — uid=${idHeaders.uid} serverURL=${idHeaders.serverURL}")
      val preferences = SharedPreferences(context)
      preferences.save(idHeaders)
      true
    }

    AsyncFunction("clearIdentifiers") {
      Log.i(TAG, "[Call Screening] clearIdentifiers")
      SharedPreferences(context).clear()
      true
    }

    AsyncFunction("requestCallScreeningRole") { promise: Promise ->
      Log.i(TAG, "[Call Screening] requesting call screening role")
      // Reads the activity once so every later step uses the same instance.
      val currentActivity = activity
      if (currentActivity == null) {
        Log.w(TAG, "[Call Screening] requestCallScreeningRole — no activity available")
        promise.resolve(null)
        return@AsyncFunction
      }

      // getSystemService can return null, which is handled below by resolving without a request.
      val roleManager = currentActivity.getSystemService(RoleManager::class.java)
      if (roleManager == null) {
        Log.w(TAG, "[Call Screening] requestCallScreeningRole — RoleManager unavailable")
        promise.resolve(null)
      } else if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
        Log.i(TAG, "[Call Screening] call screening role already held")
        promise.resolve(null)
      } else {
        // If no intent comes back, the user is sent to default-apps settings rather than shown the
        // role dialog.
        val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        if (intent == null) {
          Log.w(TAG, "[Call Screening] call screening role intent unavailable, opening settings fallback")
          PermissionRequestHelper.openCallScreeningRoleSettings(context, currentActivity)
          promise.resolve(null)
        } else {
          Log.d(TAG, "[Call Screening] launching role request activity")
          // The counter, promise and start time must all be set before launching, so the result
          // handler finds this request's state.
          roleRequestGeneration += 1
          activeRoleRequestGeneration = roleRequestGeneration
          roleRequestPromise = promise
          roleRequestStartMs = SystemClock.elapsedRealtime()
          currentActivity.startActivityForResult(intent, REQUEST_CODE_CALL_SCREENING_ROLE)
        }
      }
    }

    AsyncFunction("requestPhoneStatePermission") { promise: Promise ->
      Log.i(TAG, "[Call Screening] requesting phone state permission")

      // Already granted, so there is nothing to prompt for.
      if (PermissionRequestHelper.isPhoneStateGranted(context)) {
        promise.resolve(null)
        return@AsyncFunction
      }

      // Only one phone-state request runs at a time. A second caller is resolved with null at once
      // while the first stays pending.
      if (phoneStateRequestPromise != null) {
        Log.w(
          TAG,
          "[Call Screening] requestPhoneStatePermission — request already in progress"
        )
        promise.resolve(null)
        return@AsyncFunction
      }

      val currentActivity = activity
      // A request with a result listener needs React Native's PermissionAwareActivity, so any
      // other activity or null is refused.
      if (currentActivity !is PermissionAwareActivity) {
        Log.w(
          TAG,
          "[Call Screening] requestPhoneStatePermission — activity unavailable"
        )
        promise.resolve(null)
        return@AsyncFunction
      }

      val preferences = SharedPreferences(context)
      // The stored "requested before" flag is what separates a first request from a "don't ask
      // again" state; both report no rationale.
      if (PermissionRequestHelper.isPhoneStatePermanentlyDenied(
          currentActivity,
          preferences.getPhoneStatePermissionRequested()
        )
      ) {
        Log.w(
          TAG,
          "[Call Screening] phone state permanently denied, opening settings fallback"
        )
        PermissionRequestHelper.openPhoneStateSettings(context, currentActivity)
        promise.resolve(null)
        return@AsyncFunction
      }

      Log.d(TAG, "[Call Screening] launching phone state permission dialog")
      // Marked before the dialog opens, so the next call can detect a permanent denial.
      preferences.markPhoneStatePermissionRequested()
      phoneStateRequestGeneration += 1
      // Captured locally so the listener can later compare it with the field, which a cancel or a
      // newer request will have bumped.
      val requestGeneration = phoneStateRequestGeneration
      phoneStateRequestPromise = promise
      phoneStateRequestStartMs = SystemClock.elapsedRealtime()

      currentActivity.requestPermissions(
        arrayOf(Manifest.permission.READ_PHONE_STATE),
        REQUEST_CODE_PHONE_STATE
      ) { requestCode, _, grantResults ->
        if (requestCode != REQUEST_CODE_PHONE_STATE) {
          // The returned boolean tells the activity whether this listener can be removed. False
          // keeps it for its own result.
          return@requestPermissions false
        }

        if (requestGeneration != phoneStateRequestGeneration) {
          Log.d(
            TAG,
            "[Call Screening] ignoring stale phone state permission result"
          )
          return@requestPermissions false
        }

        // An empty grantResults, as from an interrupted request, counts as denied.
        val granted =
          grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        Log.i(TAG, "[Call Screening] phone state permission result — granted=$granted")

        if (!granted && PermissionRequestHelper.isSilentDenial(phoneStateRequestStartMs)) {
          Log.w(TAG, "[Call Screening] phone state silent deny, opening settings fallback")
          // Reads the module's activity at callback time, which may differ from the activity that
          // launched the request.
          PermissionRequestHelper.openPhoneStateSettings(context, this@CallScreeningModule.activity)
        }

        phoneStateRequestPromise?.resolve(null)
        phoneStateRequestPromise = null
        true
      }
    }

    AsyncFunction("openOverlaySettings") { promise: Promise ->
      Log.i(TAG, "[Call Screening] opening overlay settings")
      // Already granted, so no settings screen is opened.
      if (Settings.canDrawOverlays(context)) {
        promise.resolve(null)
        return@AsyncFunction
      }

      val currentActivity = activity
      if (currentActivity == null) {
        Log.w(TAG, "[Call Screening] openOverlaySettings — no activity, opening overlay settings")
        // Without an activity no result will come back, so the promise resolves right after the
        // screen is started.
        PermissionRequestHelper.openOverlaySettings(context, null)
        promise.resolve(null)
        return@AsyncFunction
      }

      // Same order as the role request: state is stored before launching so the result handler can
      // match it.
      overlayRequestGeneration += 1
      activeOverlayRequestGeneration = overlayRequestGeneration
      overlaySettingsPromise = promise

      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${currentActivity.packageName}")
      )
      // startActivityForResult can throw, for example when nothing handles the intent; the catch
      // falls back to the helper.
      try {
        currentActivity.startActivityForResult(intent, REQUEST_CODE_DRAW_OVERLAYS)
      } catch (e: Exception) {
        Log.w(TAG, "[Call Screening] openOverlaySettings failed to start, opening overlay settings", e)
        // Clear the promise so a later overlay result cannot resolve the same promise a second time.
        overlaySettingsPromise = null
        PermissionRequestHelper.openOverlaySettings(context, currentActivity)
        promise.resolve(null)
      }
    }

    Function("cancelPendingPermissionRequests") {
      cancelPendingPermissionRequests()
    }
  }

  private fun cancelPendingPermissionRequests() {
    // Bumping the counters without touching the active copies makes any result arriving later
    // count as stale.
    roleRequestGeneration += 1
    roleRequestPromise?.resolve(null)
    roleRequestPromise = null

    phoneStateRequestGeneration += 1
    phoneStateRequestPromise?.resolve(null)
    phoneStateRequestPromise = null

    overlayRequestGeneration += 1
    overlaySettingsPromise?.resolve(null)
    overlaySettingsPromise = null
    Log.i(TAG, "[Call Screening] cancelled pending permission requests")
  }

  private fun buildPermissionsBundle(): Bundle {
    val ctx = context
    // Prefers the activity for RoleManager and falls back to the React context.
    val roleContext = activity ?: ctx
    val roleManager = roleContext.getSystemService(RoleManager::class.java)
    // A null RoleManager counts as the role not being held.
    val isRoleHeld = roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) ?: false
    val isPhoneStateGranted =
      ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    val isOverlayGranted = Settings.canDrawOverlays(ctx)

    return Bundle().apply {
      putBoolean("callScreeningRole", isRoleHeld)
      putBoolean("phoneState", isPhoneStateGranted)
      putBoolean("drawOverlays", isOverlayGranted)
    }
  }

  private fun buildStateBundle(): Bundle {
    val permissions = buildPermissionsBundle()
    return Bundle().apply {
      putBoolean("isSupported", true)
      putBundle("permissions", permissions)
      // Uses the same rule as the isActive function, so the two always agree.
      putBoolean("enabled", allPermissionsGranted(permissions))
    }
  }

  private fun allPermissionsGranted(perms: Bundle): Boolean =
    perms.getBoolean("callScreeningRole") &&
    perms.getBoolean("phoneState") &&
    perms.getBoolean("drawOverlays")
}
