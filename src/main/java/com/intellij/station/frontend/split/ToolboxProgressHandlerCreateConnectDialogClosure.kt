package com.intellij.station.frontend.split

// The connect dialog's termination request: cancelling or exiting the dialog closes the client.
internal class ToolboxProgressHandlerCreateConnectDialogClosure(
  private val handler: ToolboxProgressHandler,
) : () -> Unit {
  override fun invoke() {
    // Ends the whole handler lifetime, which also cancels the dialog's own scope.
    handler.closeClient()
  }
}
