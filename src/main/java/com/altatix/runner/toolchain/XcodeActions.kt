package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles

/** The xcodebuild actions of one scheme: `build`, `run`, `test` and `clean`. */
object XcodeActions {
    /**
     * The actions of [scheme] of project [base], built in [container] (`-project X.xcodeproj` or
     * `-workspace W.xcworkspace`) from folder [dir], for the iOS simulator or the Mac. `run` builds,
     * then opens the app from [derived] (installs and launches it on the booted simulator).
     */
    fun of(
        base: String,
        scheme: String,
        container: List<String>,
        dir: String,
        simulator: Boolean,
        derived: String,
    ): Map<String, RunConfigurationRequest> {
        val destination = if (simulator) "generic/platform=iOS Simulator" else "platform=macOS"
        val xcodebuild = listOf("xcodebuild") + container + listOf("-scheme", scheme, "-destination", destination)
        fun action(name: String, launch: RunLaunch) =
            RunConfigurationRequest("$base: $name $scheme", launch, ProjectFiles.cwd(dir), toolchain = "xcode")
        val app = Shell.quote("$derived/Build/Products/Debug${if (simulator) "-iphonesimulator" else ""}/$scheme.app")
        val build = (xcodebuild + "build").joinToString(" ") { Shell.quote(it) }
        // On the simulator the bundle id is read from the built app, so it need not be known beforehand.
        val run = if (simulator) {
            "$build && BUNDLE=\$(/usr/libexec/PlistBuddy -c 'Print CFBundleIdentifier' $app/Info.plist)" +
                " && xcrun simctl install booted $app && xcrun simctl launch booted \"\$BUNDLE\""
        } else {
            "$build && open $app"
        }
        return linkedMapOf(
            "build" to action("build", RunLaunch(executable = "xcodebuild", args = xcodebuild.drop(1) + "build")),
            "run" to action("run", RunLaunch("shell", "/bin/sh", command = run)),
            "test" to action("test", RunLaunch(executable = "xcodebuild", args = xcodebuild.drop(1) + "test")),
            "clean" to action("clean", RunLaunch(executable = "xcodebuild", args = xcodebuild.drop(1) + "clean")),
        )
    }
}
