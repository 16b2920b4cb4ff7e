// Stand-in for the IDE host's editor notifications. A project's frame stands for its editor: the
// banners the registered providers give sit on top of it, and each change prints one line.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.HostProject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.ActionLink
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import standin.host.Host

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

/** The text, with the action links in a row below it. */
class EditorNotificationPanel(@Suppress("UNUSED_PARAMETER") editor: FileEditor, val status: Status) : JPanel(BorderLayout()) {
  enum class Status(internal val background: Color, internal val border: Color) {
    Info(Color(0xE6, 0xEE, 0xF7), Color(0x35, 0x74, 0xF0)),
    Warning(Color(0xFA, 0xF3, 0xE1), Color(0xE6, 0xA2, 0x3C)),
    Error(Color(0xFA, 0xE6, 0xE6), Color(0xE5, 0x57, 0x65)),
  }

  private val label = JLabel()
  private val links = JPanel(FlowLayout(FlowLayout.LEFT)).apply { isOpaque = false }
  val actionTexts: MutableList<String> = mutableListOf()

  var text: String
    get() = label.text
    set(value) { label.text = value }

  init {
    background = status.background
    border = EmptyBorder(4, 8, 0, 8)
    add(label, BorderLayout.CENTER)
    add(links, BorderLayout.SOUTH)
  }

  fun createActionLabel(text: String, action: Runnable): ActionLink {
    val link = ActionLink(text)
    link.addActionListener { action.run() }
    actionTexts.add(text)
    links.add(link)
    return link
  }
}

class EditorNotifications private constructor(private val project: Project) {
  private var lastLine: String? = null

  /**
   * Providers run at once on the calling thread, for one file at the project's base path; the
   * IDE's version queues updates for every open file's editors.
   */
  fun updateAllNotifications() {
    val editor = object : FileEditor {}
    val file = VirtualFile(Path.of(project.basePath ?: ""))
    val banners = Host.extensions("com.intellij.editorNotificationProvider").mapNotNull {
      (it as EditorNotificationProvider).collectNotificationData(project, file)?.apply(editor)
    }
    val line = if (banners.isEmpty()) "no editor banner in ${project.name}"
    else banners.joinToString("; ", "editor banner in ${project.name}: ") { banner ->
      if (banner is EditorNotificationPanel) "[${banner.status}] ${banner.text}" + banner.actionTexts.joinToString("") { " [$it]" } else banner.toString()
    }
    synchronized(this) {
      if (line == lastLine) return@synchronized
      lastLine = line
      Host.println(line)
    }
    val frame = (project as? HostProject)?.frame ?: return
    SwingUtilities.invokeLater {
      val content = frame.contentPane
      (content.layout as BorderLayout).getLayoutComponent(BorderLayout.NORTH)?.let { content.remove(it) }
      val column = Box(BoxLayout.Y_AXIS)
      banners.forEach { column.add(it) }
      content.add(column, BorderLayout.NORTH)
      content.revalidate()
      content.repaint()
    }
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, EditorNotifications>()

    @JvmStatic
    fun getInstance(project: Project): EditorNotifications = instances.computeIfAbsent(project) { EditorNotifications(it) }
  }
}
