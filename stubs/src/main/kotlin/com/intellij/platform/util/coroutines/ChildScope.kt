// Stand-in for the IDE host's child coroutine scopes.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

/** A scope whose job is a child of this scope's job, so it is cancelled together with it. */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
  val parent = coroutineContext.job
  return CoroutineScope(coroutineContext + context + CoroutineName(name) + if (supervisor) SupervisorJob(parent) else Job(parent))
}
