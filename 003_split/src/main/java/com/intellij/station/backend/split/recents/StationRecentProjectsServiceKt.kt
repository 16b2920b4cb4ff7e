package com.intellij.station.backend.split.recents

import com.intellij.ide.RecentProjectIconHelper
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.utils.Image
import com.intellij.station.comms.common.utils.ImageType
import javax.swing.Icon
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * Combines two [StateFlow] into a single one in a reactive manner like [combine] does.
 * The difference is that this combined flow provides direct access to the last value via [StateFlow.value] property -
 * so right after attaching to it via [StateFlow.collect] it will immediately emit a value,
 * then it'll start listening to updates in the original [flow1] and [flow2] and proceeding collecting them into the [FlowCollector].
 */
private fun <T, V, R: Any> combineStates(flow1: StateFlow<T>, flow2: StateFlow<V>, transform: (T, V)-> R): StateFlow<R> {
  return object : StateFlow<R> {
    /**
     * Always exactly one element, the current combined value.
     */
    override val replayCache: List<R>
      get() = listOf(value)

    /**
     * Computed on every read rather than cached, so transform should be cheap and side-effect
     * free.
     */
    override val value: R
      get() = transform(flow1.value, flow2.value)

    /**
     * combine completes once both sources finish, but StateFlow.collect must never return, so
     * collection is suspended until cancelled.
     */
    override suspend fun collect(collector: FlowCollector<R>): Nothing {
      combine(flow1, flow2, StationRecentProjectsServiceCombineStatesCollectClosure1x2(transform)).collect(collector)
      awaitCancellation()
    }
  }
}

/**
 * With both variants present each keeps its own theme; with one, it serves both themes; with
 * neither, null means no icon. Decoding is deferred until first use.
 */
private fun RecentProjectsResponse.ProjectIcon.lazyFromModel(iconSize: Int): Lazy<Icon>? {
  val dark = dark
  val light = light
  if (dark != null && light != null) {
    return lazy { ModelIcon(fromModel(dark, iconSize), fromModel(light, iconSize)) }
  }
  (dark ?: light)?.let { icon ->
    return lazy { fromModel(icon, iconSize).let { ModelIcon(it, it) } }
  }
  return null
}

private fun fromModel(image: Image, iconSize: Int): Icon {
  // The image bytes are treated as SVG only for ImageType.SVG; every other type goes down the
  // raster path.
  return RecentProjectIconHelper.createIcon(image.data, image.type == ImageType.SVG, iconSize)
}
