/*
 * An HTTP failure that keeps its status code, and it is caught like any IOException.
 */
package app.dorlenix.vpn.api

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
