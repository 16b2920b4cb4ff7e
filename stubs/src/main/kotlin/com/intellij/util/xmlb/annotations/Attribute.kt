// Stand-in for the IDE host's XML binding annotation: names the plugin.xml attribute of a bean field.
package com.intellij.util.xmlb.annotations

@Target(AnnotationTarget.FIELD)
annotation class Attribute(val value: String = "")
