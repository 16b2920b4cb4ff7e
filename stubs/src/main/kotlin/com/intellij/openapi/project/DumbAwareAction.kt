// Stand-in for the IDE host's action that also runs while indexing.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier
import javax.swing.Icon

abstract class DumbAwareAction(text: Supplier<String>, description: Supplier<String>?, icon: Supplier<Icon?>) :
  AnAction(text.get()), DumbAware {
  init {
    templatePresentation.description = description?.get()
    templatePresentation.icon = icon.get()
  }
}
