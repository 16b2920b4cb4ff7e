/*
 * The request's URI and its headers, with one value per header name.
 */
package com.intellij.station.comms.common.api

import java.net.URI

interface HttpContext{
	val uri: URI
	val headers: Map<String,String>
}
