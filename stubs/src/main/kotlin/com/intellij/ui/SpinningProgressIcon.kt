// Stand-in for the IDE host's spinning progress icon: the same still arc as the busy icon.
package com.intellij.ui

import javax.swing.Icon

class SpinningProgressIcon : Icon by AnimatedIcon.Default.INSTANCE
