// Stand-in for the rd framework's lifetimes: a lifetime is a coroutine scope that ends on terminate().
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

open class Lifetime internal constructor() {
  protected val job: CompletableJob = SupervisorJob()

  val coroutineScope: CoroutineScope = CoroutineScope(job + Dispatchers.Default)

  fun onTermination(action: () -> Unit) {
    job.invokeOnCompletion { action() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    job.cancel()
  }
}
