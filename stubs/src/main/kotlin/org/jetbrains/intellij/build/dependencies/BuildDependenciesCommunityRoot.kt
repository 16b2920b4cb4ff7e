// Stand-in for the build's community root marker.
package org.jetbrains.intellij.build.dependencies

import java.nio.file.Path

class BuildDependenciesCommunityRoot(val communityRoot: Path)
