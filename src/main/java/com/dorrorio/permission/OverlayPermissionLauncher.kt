/*
 * Opens a system screen where the user can grant the draw-over-other-apps permission, falling back
 * to less specific screens when one can't be opened. The companion builds the standard candidate
 * list, deviceCandidates may append a manufacturer launcher, and launch walks that list in order,
 * skipping intents that don't resolve and moving on when a start throws. recordDiagnostics
 * resolves the same list without launching anything and logs which routes exist. Resolving and
 * starting are constructor parameters, so both can be replaced.
 */
package com.dorrorio.permission

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.dorrorio.util.Diagnostics

class OverlayPermissionLauncher(
    private val context: Context,
    private val resolve: (Intent) -> Boolean = { it.resolveActivity(context.packageManager) != null },
    private val start: (Intent) -> Unit = context::startActivity
) {
    enum class Route { OVERLAY_LIST, OVERLAY_APP, APP_DETAILS, SYSTEM_SETTINGS, OEM_SETTINGS_LAUNCHER }

    // Returns the route whose activity started, or null if none did; a started screen says nothing
    // about whether the permission was granted.
    fun launch(
        generalSettingsOnly: Boolean = false,
        onFallback: () -> Unit = {}
    ): Route? {
        val candidates = deviceCandidates()
            .filter { !generalSettingsOnly || it.route in setOf(Route.SYSTEM_SETTINGS, Route.OEM_SETTINGS_LAUNCHER) }
        for ((route, intent) in candidates) {
            if (!canResolve(intent)) {
                Diagnostics.event("Overlay permission route=$route resolvable=false")
                continue
            }
            // onFallback runs before each fallback start attempt, so one call can run it several
            // times: once for APP_DETAILS if that start throws, again for SYSTEM_SETTINGS, and
            // again at the end if nothing launched.
            if (route in setOf(Route.APP_DETAILS, Route.SYSTEM_SETTINGS, Route.OEM_SETTINGS_LAUNCHER)) {
                onFallback()
            }
            try {
                start(intent)
                Diagnostics.event("Overlay permission route=$route launched; permission not assumed")
                return route
            } catch (_: ActivityNotFoundException) {
                Diagnostics.event("Overlay permission route=$route ActivityNotFoundException")
            } catch (_: SecurityException) {
                Diagnostics.event("Overlay permission route=$route SecurityException")
            }
        }
        // Reached when every candidate was unresolvable or threw, including when the filtered list
        // is empty.
        onFallback()
        return null
    }

    // A SecurityException from the resolver counts as not resolvable, so one unqueryable intent
    // can't abort the walk.
    private fun canResolve(intent: Intent): Boolean =
        try {
            resolve(intent)
        } catch (_: SecurityException) {
            false
        }

    fun recordDiagnostics() {
        val routes = deviceCandidates()
        // The == true turns both a false result and an absent route, such as no manufacturer
        // launcher, into false.
        val globalSupported = routes.firstOrNull { it.route == Route.OVERLAY_LIST }?.let { canResolve(it.intent) } == true
        val appSupported = routes.firstOrNull { it.route == Route.OVERLAY_APP }?.let { canResolve(it.intent) } == true
        val detailsSupported = routes.firstOrNull { it.route == Route.APP_DETAILS }?.let { canResolve(it.intent) } == true
        val settingsSupported = routes.firstOrNull { it.route == Route.SYSTEM_SETTINGS }?.let { canResolve(it.intent) } == true
        val oemSupported = routes.firstOrNull { it.route == Route.OEM_SETTINGS_LAUNCHER }?.let { canResolve(it.intent) } == true
        Diagnostics.event(
            "OVERLAY_PERMISSION_DIAGNOSTIC manufacturer=${Build.MANUFACTURER} brand=${Build.BRAND} model=${Build.MODEL} device=${Build.DEVICE} android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} genericOverlaySettings=$globalSupported packageOverlaySettings=$appSupported appDetailsSettings=$detailsSupported systemSettings=$settingsSupported oemSettingsLauncher=$oemSupported canDrawOverlays=${Settings.canDrawOverlays(context)}"
        )
    }

    data class Candidate(val route: Route, val intent: Intent)

    // The manufacturer launcher, when present, comes after the standard routes, so launch tries it
    // last.
    private fun deviceCandidates(): List<Candidate> =
        candidates(context.packageName, Build.VERSION.SDK_INT) + listOfNotNull(xiaomiSettingsLauncher()?.let {
            Candidate(Route.OEM_SETTINGS_LAUNCHER, it)
        })

    private fun xiaomiSettingsLauncher(): Intent? {
        val isXiaomi = Build.MANUFACTURER.equals("xiaomi", true) || Build.BRAND.equals("xiaomi", true)
        if (!isXiaomi) return null
        return try {
            val info = context.packageManager.getApplicationInfo("com.xiaomi.mitv.settings", 0)
            // Only a preinstalled system settings app is launched.
            if (info.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                null
            } else {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, which also drops the route.
                context.packageManager.getLaunchIntentForPackage(info.packageName)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        } catch (_: SecurityException) {
            null
        }
    }

    companion object {
        /**
         * Example: for sdk 30 (R) the order is OVERLAY_LIST, OVERLAY_APP, APP_DETAILS,
         * SYSTEM_SETTINGS; for sdk 29 the first two swap.
         */
        fun candidates(packageName: String, sdk: Int): List<Candidate> {
            val packageUri = Uri.parse("package:$packageName")
            val global = Candidate(Route.OVERLAY_LIST, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            val app = Candidate(
                Route.OVERLAY_APP,
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            )
            // From Android 11 the generic overlay list is tried before the per-app screen.
            val overlayScreens = if (sdk >= Build.VERSION_CODES.R) {
                listOf(global, app)
            } else {
                listOf(app, global)
            }
            return overlayScreens + listOf(
                Candidate(
                    Route.APP_DETAILS,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
                ),
                Candidate(Route.SYSTEM_SETTINGS, Intent(Settings.ACTION_SETTINGS))
            )
        }
    }
}
