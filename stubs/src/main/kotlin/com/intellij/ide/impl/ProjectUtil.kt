// Stand-in for the IDE host's project helper: finds an open project and brings its frame forward.
package com.intellij.ide.impl

import com.intellij.openapi.project.HostProject
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.IdeFrame
import standin.host.Host
import java.awt.Window
import java.nio.file.Path

object ProjectUtil {
  @JvmStatic
  fun findProject(path: Path): Project? {
    val normalized = path.toAbsolutePath().normalize()
    return ProjectManager.getInstance().openProjects.firstOrNull { (it as HostProject).path == normalized }
  }

  @JvmStatic
  fun getProjectForWindow(window: Window?): Project? = (window as? IdeFrame)?.project

  /**
   * stealFocusIfAppInactive is ignored, so the frame is raised even when IntelliJ would not steal
   * focus.
   */
  @JvmStatic
  fun focusProjectWindow(project: Project?, stealFocusIfAppInactive: Boolean) {
    val frame = (project as? HostProject)?.frame
    frame?.toFront()
    frame?.requestFocus()
    Host.println("focused project ${project?.name}")
  }
}
