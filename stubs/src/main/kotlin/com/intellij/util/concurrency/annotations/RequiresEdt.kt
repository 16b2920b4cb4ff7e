// Stand-in for the IDE host's threading annotation.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
