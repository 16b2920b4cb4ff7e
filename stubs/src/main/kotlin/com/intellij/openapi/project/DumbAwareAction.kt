// Stand-in for the IDE host's action that may run while indexes are built.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier
import javax.swing.Icon

abstract class DumbAwareAction : AnAction, DumbAware {
  constructor(text: String? = null) : super(text)

  constructor(text: Supplier<String>, description: Supplier<String>?, icon: Supplier<Icon?>) : super(text.get()) {
    templatePresentation.description = description?.get()
    templatePresentation.icon = icon.get()
  }
}
