// Stand-in for the IDE host's action presentation: text, icon and state of an action.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;
import javax.swing.Icon;

public final class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;
  private boolean performGroup;
  private boolean popupGroup;
  private final Map<Key<?>, Object> clientProperties = new HashMap<>();

  public String getText() { return text; }
  /**
   * The setters here only store the value; IntelliJ's Presentation also fires a property change
   * event to its listeners.
   */
  public void setText(String text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }
  public boolean isPerformGroup() { return performGroup; }
  public void setPerformGroup(boolean performGroup) { this.performGroup = performGroup; }
  public boolean isPopupGroup() { return popupGroup; }
  public void setPopupGroup(boolean popupGroup) { this.popupGroup = popupGroup; }
  public <T> void putClientProperty(Key<T> key, T value) { clientProperties.put(key, value); }
  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) { return (T)clientProperties.get(key); }
}
