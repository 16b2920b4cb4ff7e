package com.intellij.station.frontend.split

/**
 * What the editor banner shows.
 */
class InEditorStatus(val message: String, val type: StatusType, val fixes: List<Fix>)
