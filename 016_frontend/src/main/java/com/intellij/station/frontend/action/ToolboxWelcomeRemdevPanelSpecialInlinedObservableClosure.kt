package com.intellij.station.frontend.action

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Pushes every new panel state into the button, progress label and error banner.
 */
class ToolboxWelcomeRemdevPanelSpecialInlinedObservableClosure(initialValue : ToolboxWelcomeRemdevPanel.State, private val panel : ToolboxWelcomeRemdevPanel) : ObservableProperty<ToolboxWelcomeRemdevPanel.State>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: ToolboxWelcomeRemdevPanel.State, newValue: ToolboxWelcomeRemdevPanel.State) {
        panel.button.text = newValue.buttonText
        panel.button.isEnabled = newValue.buttonEnabled
        // The button hides whenever an error is shown, even if the state carries button text, so
        // the error banner takes its place.
        panel.isButtonVisiblePredicate.set(newValue.buttonText != null && newValue.errorMessage == null)
        panel.progressLabel.text = newValue.progressText
        panel.isProgressVisiblePredicate.set(newValue.progressText != null)
        // The banner gets an empty string instead of null and is hidden by the next line.
        panel.errorMessageLabel.setMessage(newValue.errorMessage ?: "")
        panel.errorMessageLabel.isVisible = newValue.errorMessage != null
        // resize the popup to the changed content
        panel.popup?.pack(true, true)
    }

}
