/*
 * Names threads so each factory gets its own numbered group, creating FastThreadLocalThread
 * instances.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.util.concurrent.FastThreadLocalThread
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NettyThreadFactory(namePrefix: String, outerCounter: AtomicInteger) : ThreadFactory {
    /**
     * With prefix "io" and outerCounter at 0, threads are named "io 1-1", "io 1-2".
     */
    private val namePrefix: String = namePrefix + " " + outerCounter.incrementAndGet() + "-"
    private val innerCounter = AtomicInteger()
    override fun newThread(r: Runnable): Thread? {
        return FastThreadLocalThread(r, namePrefix + innerCounter.incrementAndGet())
    }
    
}
