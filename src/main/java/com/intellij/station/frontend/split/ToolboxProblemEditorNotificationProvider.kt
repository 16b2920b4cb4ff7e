/*
 * Shows the current Toolbox status as a banner on file editors; the status is read from the
 * notification service when notifications are collected, and each fix becomes a clickable label.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent

public class ToolboxProblemEditorNotificationProvider : EditorNotificationProvider {
  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
    // A null status means no panel. The status is captured here, so the banner keeps this value
    // until notifications are updated again.
    val problem = service<ToolboxProblemEditorNotificationService>().statusInEditor.value ?: return null
    return Function { fileEditor ->
      createEditorNotification(fileEditor, problem)
    }
  }

  private fun createEditorNotification(editor: FileEditor, problem: InEditorStatus): EditorNotificationPanel {
    // Progress maps to the Info style, while Error and FatalError share the Error style.
    val status = when (problem.type) {
      StatusType.Progress -> EditorNotificationPanel.Status.Info
      StatusType.Error, StatusType.FatalError -> EditorNotificationPanel.Status.Error
    }
    return EditorNotificationPanel(editor, status).apply {
      text = problem.message
      problem.fixes.forEach { fix ->
        createActionLabel(fix.actionText) {
          fix.applyFix()
        }
      }
    }
  }
}
