/*
 * Classifies the host build by checking, in order, emulator build properties, the debuggable
 * application flag, then the installer package name; the first match wins, so a debuggable app on
 * an emulator reports emulator. detect is the only entry point, and it maps any exception from
 * these lookups to unknown.
 */
package io.fenteno.telemetry

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * Classifies the build flavor of the host app (see [BuildEnvironment]). Emulators and debuggable
 * builds are pre-production; anything not installed from a known store is assumed sideloaded.
 */
internal object BuildEnvironmentDetector {
    fun detect(context: Context): BuildEnvironment = try {
        resolve(context)
    } catch (e: Throwable) {
        BuildEnvironment.unknown
    }

    private fun resolve(context: Context): BuildEnvironment = when {
        isEmulator() -> BuildEnvironment.emulator
        // Bitwise test of the debuggable flag, which is true for debug builds whichever installer
        // was used.
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 ->
            BuildEnvironment.localDev
        else -> when (installerPackageName(context)) {
            // Installers that distribute store builds; anything else is sideloaded.
            "com.amazon.venezia",
            "com.huawei.appmarket",
            "com.sec.android.app.samsungapps",
            "com.android.vending",
            "com.google.android.feedback" -> BuildEnvironment.play
            else -> BuildEnvironment.sideloaded
        }
    }

    private fun isEmulator(): Boolean {
        // orEmpty guards against a null build property before the string checks.
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val product = Build.PRODUCT.orEmpty()
        return fingerprint.startsWith("generic") ||
            fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator", ignoreCase = true) ||
            fingerprint.contains("sdk_gphone", ignoreCase = true) ||
            fingerprint.contains("vbox", ignoreCase = true) ||
            fingerprint.contains("genymotion", ignoreCase = true) ||
            product.startsWith("sdk")
    }

    private fun installerPackageName(context: Context): String? {
        val pm = context.packageManager
        val packageName = context.packageName
        // On API 30 and above the install-source API is used, and older releases fall back to the
        // deprecated lookup. Either may return null, which resolves to sideloaded.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(packageName)
        }
    }
}
