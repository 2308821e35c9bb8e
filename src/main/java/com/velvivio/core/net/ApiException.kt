package com.velvivio.core.net

import java.io.IOException

/** 业务错误：携带错误码与错误文案。 */
class ApiException(val code: Int, override val message: String) : IOException(message)
