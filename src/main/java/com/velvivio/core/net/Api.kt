/*
 * Constant request base addresses: APP_BASE extends ADMIN_BASE by a version segment, which in turn
 * extends ORIGIN.
 */
package com.velvivio.core.net

/** 应用层统一封装要走的基址（/admin-api/v1）。 */
object Api {
    const val APP_BASE = "https://api.carapp.example/admin-api/v1"
    const val ADMIN_BASE = "https://api.carapp.example/admin-api"
    const val ORIGIN = "https://api.carapp.example"

    /** 官网下载页前缀。 */
    const val DOWNLOAD_BASE = "https://carapp.example/app"
}
