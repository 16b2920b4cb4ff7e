/*
 * Extension bean read from plugin XML. endpoint is its key, and implementation names the handler
 * class that BaseKeyedLazyInstance instantiates when first asked.
 */
package com.intellij.station.core.services

import com.intellij.openapi.extensions.BaseKeyedLazyInstance
import com.intellij.openapi.extensions.RequiredElement
import com.intellij.util.xmlb.annotations.Attribute

/**
 * A handler registered for one endpoint of the IDE's services server.
 */
class ServiceImplementationBean<T : Any> : BaseKeyedLazyInstance<T>() {
    @Attribute("endpoint")
    @RequiredElement
    lateinit var endpoint: String

    @Attribute("implementation")
    @RequiredElement
    lateinit var implementation: String

    /**
     * Tells the base class which class to create.
     */
    override fun getImplementationClassName(): String = implementation
}
