package com.velnevo.app

/** Error from the API or a failed download, carrying an HTTP-style status code. */
class ApiException(val code: Int, message: String) : RuntimeException(message)
