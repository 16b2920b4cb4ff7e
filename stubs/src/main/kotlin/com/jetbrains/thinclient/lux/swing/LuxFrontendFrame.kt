// Stand-in for the thin client's frame of a remote window, shown in a dialog wrapper.
package com.jetbrains.thinclient.lux.swing

import com.intellij.openapi.ui.DialogWrapper

abstract class LuxFrontendFrame : DialogWrapper(null)
