/*
 * Robolectric tests of the CallScreening Expo module, called the way JavaScript calls it, through
 * an AppContext whose current activity is HostActivity. The role, overlay and phone-state requests
 * start activities for a result. The tests answer those through the shadow activity, and
 * HostActivity routes the answers back to the module's pending promises. Advancing the system
 * clock decides whether a denial counts as silent, in which case the module opens the app's
 * settings instead. Other tests cover the permission-state bundle, identifier storage, cancelling
 * pending requests, the helper's rules and SIM info.
 */
package io.guard.luna.callScreening

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import expo.modules.kotlin.AppContext
import io.guard.luna.callScreening.utils.SharedPreferences
import io.guard.luna.callScreening.utils.readSimInfo
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

/** The app's activity as React Native hands it in: permission and activity results go back to their callers. */
class HostActivity : Activity(), PermissionAwareActivity {
    /**
     * The test assigns this after the modules are installed. Activity results rely on it, so none
     * may arrive before it is set.
     */
    lateinit var expo: AppContext
    /**
     * Every listener handed in is kept. Results go only to the newest one, and a test can still
     * call an older listener directly.
     */
    val permissionListeners = mutableListOf<PermissionListener>()

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
        permissionListeners += listener
        // Calls the platform requestPermissions. Under Robolectric this starts the permission
        // dialog as an activity for a result, which answerPermissionDialog answers later.
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The result of that dialog arrives here and reaches only the latest listener.
        permissionListeners.last().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Activity results as React Native forwards them")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded so the module's handlers see the role and overlay results as they would inside
        // the app.
        expo.onActivityResult(this, requestCode, resultCode, data)
    }
}

@RunWith(RobolectricTestRunner::class)
class CallScreeningModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: HostActivity
    private lateinit var expo: AppContext

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        expo = AppContext(app).apply {
            currentActivity = activity
            installModules(File("expo-module.config.json"))
        }
        activity.expo = expo
    }

    /**
     * Async module call; the returned promise exposes isSettled and value for the checks.
     */
    private fun call(name: String, vararg args: Any?) = expo.callAsync("CallScreening", name, *args)

    private fun grantRole() = shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)

    private fun grantPhoneState() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    /** The next activity started for a result; taken off the plain started list too. */
    private fun startedForResult() = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }

    /** The system's permission dialog answers through the activity, as on a device. */
    private fun answerPermissionDialog(dialog: Intent, grant: Int) = shadowOf(activity).receiveResult(
        dialog,
        Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.READ_PHONE_STATE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(grant)),
    )

    @Test
    fun permissionStateFollowsTheThreeGrants() {
        assertEquals(true, expo.callSync("CallScreening", "isSupported"))
        grantRole()
        grantPhoneState()
        // The role and phone state are granted, overlays are not, so the bundle shows a partial
        // grant.
        val partial = expo.callSync("CallScreening", "getPermissionsState") as Bundle
        assertTrue(partial.getBoolean("callScreeningRole") && partial.getBoolean("phoneState"))
        assertFalse(partial.getBoolean("drawOverlays"))
        // isActive needs all three grants; it turns true only once overlays are allowed.
        assertEquals(false, expo.callSync("CallScreening", "isActive"))

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, expo.callSync("CallScreening", "isActive"))
        // getState nests the same permissions bundle under "permissions", next to isSupported and
        // enabled.
        val state = call("getState").value as Bundle
        assertTrue(state.getBoolean("isSupported") && state.getBoolean("enabled"))
        assertTrue(state.getBundle("permissions")!!.getBoolean("drawOverlays"))
    }

    @Test
    fun identifiersMergeAndClearKeepsThePhoneStateFlag() {
        val prefs = SharedPreferences(app)
        // A full set, then an update with only uid: the keys left out keep their earlier values,
        // and the call resolves true.
        call("setIdentifiers", mapOf("uid" to "u1", "salt" to "s1", "serverURL" to "http://127.0.0.1:1"))
        assertEquals(true, call("setIdentifiers", mapOf("uid" to "u2")).value)
        assertEquals(listOf("u2", "s1", "http://127.0.0.1:1"), listOf(prefs.getUid(), prefs.getSalt(), prefs.getServerURL()))

        // clearIdentifiers clears the three identifiers but keeps the flag recording that the
        // phone-state request was made.
        prefs.markPhoneStatePermissionRequested()
        call("clearIdentifiers")
        assertEquals(listOf(null, null, null), listOf(prefs.getUid(), prefs.getSalt(), prefs.getServerURL()))
        assertTrue(prefs.getPhoneStatePermissionRequested())
    }

    @Test
    fun roleRequestResolvesOnItsResultAndASilentDenialOpensSettings() {
        val promise = call("requestCallScreeningRole")
        // 7421 is the code the role request is started with. The promise stays pending until that
        // result arrives.
        val request = startedForResult()
        assertEquals(7421, request.requestCode)
        assertFalse(promise.isSettled)
        // The clock moves on two seconds before the answer, so the result counts as a real reply
        // and no settings screen follows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(promise.isSettled)
        assertNull(shadowOf(activity).nextStartedActivity)

        // This cancel arrives with no clock advance, inside the silent-denial threshold, so it
        // counts as a denial without a dialog and the app details settings open.
        val denied = call("requestCallScreeningRole")
        shadowOf(activity).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, null)
        assertTrue(denied.isSettled)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        grantRole()
        // When the role is already held, the request resolves at once and starts nothing.
        assertTrue(call("requestCallScreeningRole").isSettled)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun phoneStateDialogResolvesOnItsResultThenSettingsOpenOncePermanentlyDenied() {
        val first = call("requestPhoneStatePermission")
        val dialog = startedForResult()
        // 7423 is the code for the phone-state request, which goes out as the platform dialog for
        // READ_PHONE_STATE only.
        assertEquals(7423, dialog.requestCode)
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // A second request while the dialog is still open resolves at once and starts no second
        // dialog. The first request stays pending.
        assertTrue(call("requestPhoneStatePermission").isSettled)
        assertFalse(first.isSettled)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // A denial two seconds after the request is a real answer: the promise settles and no
        // settings screen opens.
        answerPermissionDialog(dialog.intent, PackageManager.PERMISSION_DENIED)
        assertTrue(first.isSettled)
        assertNull(shadowOf(activity).nextStartedActivity)

        // After one denial with no rationale to show, the permission counts as permanently denied.
        // The call resolves at once and opens this app's details page, addressed by package URI.
        assertTrue(call("requestPhoneStatePermission").isSettled)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun overlaySettingsResolveOnTheirResultOrAtOnceWhenGranted() {
        val promise = call("openOverlaySettings")
        val request = startedForResult()
        // 7422 is the code for the overlay-settings request; it opens the manage-overlay screen
        // and waits for that screen's result.
        assertEquals(7422, request.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertFalse(promise.isSettled)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(promise.isSettled)

        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed, the call resolves without opening anything.
        assertTrue(call("openOverlaySettings").isSettled)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cancelResolvesPendingRequestsAndTheirLateResultsAreIgnored() {
        val role = call("requestCallScreeningRole")
        val roleRequest = startedForResult()
        val overlay = call("openOverlaySettings")
        val overlayRequest = startedForResult()
        val phoneState = call("requestPhoneStatePermission")
        val staleDialog = startedForResult()
        // Cancelling settles all three pending promises in one call.
        expo.callSync("CallScreening", "cancelPendingPermissionRequests")
        assertTrue(role.isSettled && overlay.isSettled && phoneState.isSettled)

        // Late results of the cancelled requests: no settings fallback, no second resolve.
        shadowOf(activity).receiveResult(roleRequest.intent, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(overlayRequest.intent, Activity.RESULT_OK, null)
        // A cancel that quick would otherwise count as a silent denial and open settings; here
        // nothing was started.
        assertNull(shadowOf(activity).nextStartedActivity)

        // A phone-state result from the cancelled dialog leaves a newer request pending.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        // The rationale flag set just above stops phone state from counting as permanently denied.
        // As a result, the newer request below opens a fresh dialog instead of resolving at once
        // with settings.
        answerPermissionDialog(staleDialog.intent, PackageManager.PERMISSION_DENIED)
        val newer = call("requestPhoneStatePermission")
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The cancelled request's listener, called directly even with a grant, returns false and
        // does not settle the newer promise.
        assertFalse(activity.permissionListeners.first().onRequestPermissionsResult(7423, arrayOf(), granted))
        assertFalse(newer.isSettled)
        // Only the answer to the newer dialog settles it.
        answerPermissionDialog(startedForResult().intent, PackageManager.PERMISSION_GRANTED)
        assertTrue(newer.isSettled)
    }

    @Test
    fun permissionRequestHelperRules() {
        val start = SystemClock.elapsedRealtime()
        // One millisecond short of SILENT_DENY_THRESHOLD_MS still counts as silent, and reaching
        // the threshold exactly does not. The rule is therefore elapsed < threshold.
        ShadowSystemClock.advanceBy(Duration.ofMillis(SILENT_DENY_THRESHOLD_MS - 1))
        assertTrue(PermissionRequestHelper.isSilentDenial(start))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertFalse(PermissionRequestHelper.isSilentDenial(start))

        // No rationale is shown both before the first request and after "don't ask again".
        assertFalse(PermissionRequestHelper.isPhoneStatePermanentlyDenied(activity, false))
        // The second argument tells the two cases apart. With no rationale, only a request already
        // made means permanent denial, and the rationale set at 587 clears it again.
        assertTrue(PermissionRequestHelper.isPhoneStatePermanentlyDenied(activity, true))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        assertFalse(PermissionRequestHelper.isPhoneStatePermanentlyDenied(activity, true))

        val defaultApps = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        // When no default-apps screen can be resolved, the fallback is the app details page,
        // started from the given activity.
        PermissionRequestHelper.openCallScreeningRoleSettings(app, activity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).addResolveInfoForIntent(defaultApps, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "DefaultApps" }
        })
        // Once the default-apps screen resolves and no activity is passed, it is started from the
        // application context. That requires FLAG_ACTIVITY_NEW_TASK, which the check below
        // confirms.
        PermissionRequestHelper.openCallScreeningRoleSettings(app, null)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, opened.action)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun simInfoIsLowerCaseAndEmptyWhenUnknown() {
        // An unknown SIM country reads as an empty string, not null.
        assertEquals("", readSimInfo(app).simCountryIso)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimCountryIso("IL")
        telephony.setNetworkCountryIso("US")
        val info = readSimInfo(app)
        // Both ISO codes come back lower-cased, and the SIM and network countries are read
        // separately.
        assertEquals("il" to "us", info.simCountryIso to info.networkCountryIso)
    }
}
