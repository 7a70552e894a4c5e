/*
 * Checks XcodeWorkspace's path test and parsing, and that XcodeScheme.read lists, in order, the
 * blueprints a scheme's build action builds; malformed input makes either read return null.
 */
package com.altatix.projectmodel.xcode

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XcodeTest {

    @Test
    fun `workspace contents and the projects they list`() {
        // Only a workspace at the top of the tree counts. The one inside an .xcodeproj, one in a
        // subfolder and one under xcshareddata do not.
        assertTrue(XcodeWorkspace.isContents("App.xcworkspace/contents.xcworkspacedata"))
        assertFalse(XcodeWorkspace.isContents("App.xcodeproj/project.xcworkspace/contents.xcworkspacedata"))
        assertFalse(XcodeWorkspace.isContents("sub/App.xcworkspace/contents.xcworkspacedata"))
        assertFalse(XcodeWorkspace.isContents("App.xcworkspace/xcshareddata/contents.xcworkspacedata"))

        val workspace = XcodeWorkspace.read(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <Workspace version = "1.0">
               <FileRef location = "group:App.xcodeproj"></FileRef>
               <Group location = "container:" name = "Deps">
                  <FileRef location = "group:Pods/Pods.xcodeproj/"></FileRef>
               </Group>
            </Workspace>
            """.trimIndent(),
        )!!
        // A listed project matches by file name, so "group:Pods/Pods.xcodeproj/" inside a Group
        // still lists Pods.xcodeproj despite its folder and trailing slash.
        assertTrue(workspace.lists("App.xcodeproj"))
        assertTrue(workspace.lists("Pods.xcodeproj"))
        assertFalse(workspace.lists("Other.xcodeproj"))
        // Truncated XML gives null, and so does a document whose DOCTYPE declares an external
        // entity.
        assertNull(XcodeWorkspace.read("<Workspace><FileRef"))
        assertNull(XcodeWorkspace.read("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><Workspace>&e;</Workspace>"))
    }

    @Test
    fun `scheme build entries in order`() {
        val scheme = XcodeScheme.read(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <Scheme LastUpgradeVersion = "1500" version = "1.7">
               <BuildAction parallelizeBuildables = "YES">
                  <BuildActionEntries>
                     <BuildActionEntry buildForRunning = "YES">
                        <BuildableReference BuildableIdentifier = "primary" BlueprintName = "App" ReferencedContainer = "container:App.xcodeproj"/>
                     </BuildActionEntry>
                     <BuildActionEntry buildForTesting = "YES">
                        <BuildableReference BlueprintName = "AppKit"/>
                     </BuildActionEntry>
                  </BuildActionEntries>
               </BuildAction>
               <TestAction><Testables><TestableReference><BuildableReference BlueprintName = "AppTests"/></TestableReference></Testables></TestAction>
            </Scheme>
            """.trimIndent(),
        )
        // AppKit counts although its reference has no identifier or container, while AppTests
        // appears only in the TestAction and is left out.
        assertEquals(listOf("App", "AppKit"), scheme?.builds)
        assertNull(XcodeScheme.read("not xml"))
    }
}
