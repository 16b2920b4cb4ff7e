/*
 * An HTTP context that can also reply, either with a typed body or with an error code.
 */
package com.intellij.station.comms.common.api

interface HttpContextWithResponse: HttpContext{
	fun ok(contentType: String, body: ByteArray)

	fun error(code: Int)
}
