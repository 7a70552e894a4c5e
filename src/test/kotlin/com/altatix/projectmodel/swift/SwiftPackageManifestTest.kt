/*
 * Checks that SwiftPackageManifest.read finds product and target declarations in Package.swift
 * text, each with its kind, name and 1-based line, while skipping references, comments and names
 * that are not literals.
 */
package com.altatix.projectmodel.swift

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SwiftPackageManifestTest {

    @Test
    fun `products, targets and references told apart`() {
        val text = """
            |// swift-tools-version:5.9
            |import PackageDescription
            |
            |let package = Package(
            |    name: "Demo",
            |    products: [
            |        .executable(name: "demo", targets: ["CLI"]),
            |        .library(name: "Core", type: .dynamic, targets: ["Core"]),
            |        .plugin(name: "Gen", targets: ["GenPlugin"]),
            |    ],
            |    dependencies: [.package(url: "https://example.org/x.git", from: "1.0.0")],
            |    targets: [
            |        .executableTarget(name: "CLI", dependencies: [.target(name: "Core"), .product(name: "X", package: "x")]),
            |        /* .target(name: "Commented") */
            |        .target(name: "Core", path: "Sources/Core \(version)"),
            |        .plugin(name: "GenPlugin", capability: .buildTool()),
            |        .testTarget(
            |            name: "CoreTests",
            |            dependencies: ["Core"]
            |        ),
            |        .target(name: "\(dynamicName)"),
            |    ]
            |)
            |package.targets.append(.binaryTarget(name: "Bin", path: "Bin.xcframework"))
            |""".trimMargin()
        val manifest = SwiftPackageManifest.read(text)
        assertEquals(
            listOf(
                SwiftPackageManifest.Product("executable", "demo", 7),
                SwiftPackageManifest.Product("library", "Core", 8),
                SwiftPackageManifest.Product("plugin", "Gen", 9),
            ),
            manifest.products,
        )
        assertEquals(
            listOf(
                SwiftPackageManifest.Target("executableTarget", "CLI", 13),
                SwiftPackageManifest.Target("target", "Core", 15),
                SwiftPackageManifest.Target("plugin", "GenPlugin", 16),
                SwiftPackageManifest.Target("testTarget", "CoreTests", 17),
                SwiftPackageManifest.Target("binaryTarget", "Bin", 24),
            ),
            manifest.targets,
        )
        // Empty text yields an empty manifest rather than null.
        assertTrue(SwiftPackageManifest.read("").let { it.products.isEmpty() && it.targets.isEmpty() })
    }
}
