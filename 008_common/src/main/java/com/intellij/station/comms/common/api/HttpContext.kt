package com.intellij.station.comms.common.api

/**
 * Header names and values as a plain map, one value per name.
 */
interface HttpContext{
	val headers: Map<String,String>
}
