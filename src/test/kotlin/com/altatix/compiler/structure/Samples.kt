/*
 * Holds the minimal source trees the structure and sync tests write into temporary folders, one
 * map per build system from folder-relative path to file text. Each sample is shaped for
 * assertions elsewhere: gradle has two modules and one unresolvable dependency, maven one
 * test-scoped dependency, go one command and one tested package, cmake one executable and one
 * static library, bazel three rules across two packages. Multi-line texts are raw strings indented
 * in the source; StructureFolder.write trims that indent, so line numbers seen by the tools count
 * from the first non-blank line.
 */
package com.altatix.compiler.structure

/** Small projects of each kind, as folder-relative path → text. */
internal object Samples {
    /**
     * Two modules from settings.gradle; the root build.gradle is present but empty.
     */
    val gradle = mapOf(
        "settings.gradle" to "rootProject.name = 'demo'\ninclude 'app', 'lib'",
        "build.gradle" to "",
        "app/build.gradle" to """
            apply plugin: 'java'
            apply plugin: 'application'
            mainClassName = 'demo.Main'
            dependencies {
                compile project(':lib')
                compile 'nope:missing:1.0'
            }
            task hello {
                doLast { println 'hello' }
            }
        """,
        "app/src/main/java/demo/Main.java" to "package demo;\npublic class Main { public static void main(String[] a) {} }",
        "lib/build.gradle" to "apply plugin: 'java'",
        "lib/src/main/java/demo/Lib.java" to "package demo;\npublic class Lib {}",
    )

    /**
     * A single module, shop, with junit in test scope; junit's own dependency adds hamcrest-core
     * to the resolved tree.
     */
    val maven = mapOf(
        "pom.xml" to """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>demo</groupId>
              <artifactId>shop</artifactId>
              <version>1.0</version>
              <dependencies>
                <dependency>
                  <groupId>junit</groupId>
                  <artifactId>junit</artifactId>
                  <version>4.13.2</version>
                  <scope>test</scope>
                </dependency>
              </dependencies>
            </project>
        """,
    )

    /**
     * A binary crate named tool, which gives the target::bin:tool node, with an empty feature
     * table entry.
     */
    val cargo = mapOf(
        "Cargo.toml" to "[package]\nname = \"tool\"\nversion = \"0.1.0\"\nedition = \"2021\"\n\n[features]\nfast = []",
        "src/main.rs" to "fn main() {}",
    )

    /**
     * The root main package is the one command, and lib, with its _test.go file, the one tested
     * package.
     */
    val go = mapOf(
        "go.mod" to "module example.com/demo\n\ngo 1.19",
        "main.go" to "package main\n\nfunc main() {}",
        "lib/lib.go" to "package lib\n\nfunc Two() int { return 2 }",
        "lib/lib_test.go" to "package lib\n\nimport \"testing\"\n\nfunc TestTwo(t *testing.T) {}",
    )

    /**
     * One executable, calc, and one static library, core, both in C.
     */
    val cmake = mapOf(
        "CMakeLists.txt" to "cmake_minimum_required(VERSION 3.10)\nproject(calc C)\nadd_executable(calc main.c)\nadd_library(core STATIC core.c)",
        "main.c" to "int main(void) { return 0; }",
        "core.c" to "int core(void) { return 1; }",
    )

    /**
     * A default all target with a trailing ## comment, a real hello rule, a pattern rule and a
     * phony clean; the backslash escapes keep $(CC) literal in Kotlin.
     */
    val make = mapOf(
        "Makefile" to "CC := gcc\n\nall: hello ## Build everything\n\nhello: hello.c\n\t\$(CC) -o hello hello.c\n\n%.o: %.c\n\t\$(CC) -c $<\n\n.PHONY: all clean\nclean:\n\trm -f hello",
        "hello.c" to "int main(void) { return 0; }",
    )

    /**
     * One npm script and one dependency, with an empty index.js.
     */
    val node = mapOf(
        "package.json" to """{"name": "web", "version": "1.0.0", "scripts": {"start": "node index.js"}, "dependencies": {"left-pad": "^1.3.0"}}""",
        "index.js" to "",
    )

    /**
     * Used for the python:py and python:. projects in the server tests; one console script points
     * at data_tool:main.
     */
    val python = mapOf(
        "pyproject.toml" to "[project]\nname = \"Data-Tool\"\nversion = \"0.1.0\"\ndependencies = [\"requests>=2\"]\n\n[project.scripts]\ndata-tool = \"data_tool:main\"",
        "data_tool/__init__.py" to "def main():\n    pass",
    )

    /**
     * A Swift package with one library product, its target and a test target.
     */
    val swift = mapOf(
        "Package.swift" to """
            // swift-tools-version:5.9
            import PackageDescription
            let package = Package(
                name: "Kit",
                products: [.library(name: "Kit", targets: ["Kit"])],
                targets: [
                    .target(name: "Kit"),
                    .testTarget(name: "KitTests", dependencies: ["Kit"]),
                ]
            )
        """,
    )

    /**
     * A hand-written pbxproj with an application target and a unit-test target that share Debug
     * and Release configurations; each ${'$'} puts a literal dollar sign into the header line.
     */
    val xcode = mapOf(
        "App.xcodeproj/project.pbxproj" to """
            // !${'$'}*UTF8*${'$'}!
            {
                archiveVersion = 1;
                objectVersion = 56;
                objects = {
                    A1 /* App */ = { isa = PBXNativeTarget; buildConfigurationList = C2; name = App; productName = App; productType = "com.apple.product-type.application"; };
                    A2 /* AppTests */ = { isa = PBXNativeTarget; buildConfigurationList = C2; name = AppTests; productType = "com.apple.product-type.bundle.unit-test"; };
                    P1 = { isa = PBXProject; buildConfigurationList = C1; targets = ( A1, A2, ); };
                    B1 = { isa = XCBuildConfiguration; buildSettings = { SDKROOT = iphoneos; }; name = Debug; };
                    B2 = { isa = XCBuildConfiguration; buildSettings = { SDKROOT = iphoneos; }; name = Release; };
                    C1 = { isa = XCConfigurationList; buildConfigurations = ( B1, B2, ); };
                    C2 = { isa = XCConfigurationList; buildConfigurations = ( B1, B2, ); };
                };
                rootObject = P1;
            }
        """,
    )

    /**
     * Two packages, app with a binary and a test, lib with a library, using both file names bazel
     * accepts, BUILD.bazel and BUILD.
     */
    val bazel = mapOf(
        "MODULE.bazel" to "module(name = \"mono\")",
        "app/BUILD.bazel" to "cc_binary(\n    name = \"server\",\n    srcs = [\"main.cc\"],\n)\n\ncc_test(name = \"server_test\", srcs = [\"t.cc\"])",
        "lib/BUILD" to "cc_library(\n    name = \"util\",\n    hdrs = glob([\"*.h\"]),\n)",
    )
}
