// Stand-in for the IDE host's built-in web server: only its port, a system property.
package org.jetbrains.ide

class BuiltInServerManager private constructor() {
  /**
   * Read from a property; the IDE reports its server's bound port.
   */
  val port: Int get() = System.getProperty("idea.builtin.server.port", "63342").toInt()

  companion object {
    private val instance = BuiltInServerManager()

    @JvmStatic fun getInstance(): BuiltInServerManager = instance
  }
}
