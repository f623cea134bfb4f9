/*
 * Exception that carries an HTTP status code alongside its message.
 */
package com.melneno.network

class ApiError(val code: Int, message: String) : Exception(message)
