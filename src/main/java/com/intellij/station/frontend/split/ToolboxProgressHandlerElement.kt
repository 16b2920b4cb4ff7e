package com.intellij.station.frontend.split

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries the progress handler of a link in the coroutine context of its link connection loop.
 */
internal class ToolboxProgressHandlerElement(val progressHandler: ToolboxProgressHandler) : AbstractCoroutineContextElement(Key) {
  /**
   * The companion is the key, so code in the loop reads
   * coroutineContext[ToolboxProgressHandlerElement].
   */
  companion object Key : CoroutineContext.Key<ToolboxProgressHandlerElement>
}
