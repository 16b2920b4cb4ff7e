package com.intellij.station.frontend.split

/**
 * What the connect dialog shows; product names the dialog title and may be null for an unknown
 * product code.
 */
class ProgressDialogStatus(val message: String, val type: StatusType, val fixes: List<Fix>, val product: IntelliJPlatformProduct?)
