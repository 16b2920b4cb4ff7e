// Stand-in for the IDE host's projects: a project is a folder opened by the IDE example, shown in
// a plain frame when a display is there.
package com.intellij.openapi.project

import com.intellij.openapi.wm.IdeFrame
import standin.host.Host
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities

interface Project {
  val name: String
  val basePath: String?
  val isDisposed: Boolean
  val isDefault: Boolean
}

interface DumbAware

class ProjectFrame(override val project: Project) : JFrame(project.name), IdeFrame {
  init {
    add(JLabel(project.basePath))
    setSize(480, 160)
  }
}

class HostProject(path: Path) : Project {
  val path: Path = path.toAbsolutePath().normalize()
  override val name: String = this.path.fileName?.toString() ?: this.path.toString()
  override val basePath: String = this.path.toString()
  override var isDisposed: Boolean = false
  override val isDefault: Boolean = false
  var frame: ProjectFrame? = null

  override fun toString(): String = "Project($name)"
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<HostProject>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  /** Opens a folder as a project and runs the project activities on it. */
  fun openProject(path: Path): Project {
    val project = HostProject(path)
    projects.add(project)
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeAndWait { project.frame = ProjectFrame(project).apply { isVisible = true } }
    }
    Host.println("opened project ${project.name} at ${project.basePath}")
    Host.runProjectActivities(project)
    return project
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
