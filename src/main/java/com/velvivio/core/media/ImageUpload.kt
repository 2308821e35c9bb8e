/*
 * Copies a picked content Uri into a cache file on the IO dispatcher, then passes that file to
 * Http.uploadImage and returns its string result, deleting the file whether the upload succeeds or
 * throws.
 */
package com.velvivio.core.media

import android.content.Context
import android.net.Uri
import com.velvivio.core.net.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选中图片 → 临时文件（打平 content:// Uri）→ multipart 上传，返回上传结果。
 */
object ImageUpload {
    suspend fun toTempFile(context: Context, uri: Uri, prefix: String = "upload"): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "upload").apply { mkdirs() }
            // The extension is the MIME subtype, so "image/png" gives "png"; when the resolver
            // reports no type it falls back to "jpg".
            val ext = context.contentResolver.getType(uri)?.substringAfterLast('/') ?: "jpg"
            val out = File(dir, "$prefix-${System.currentTimeMillis()}.$ext")
            val input = context.contentResolver.openInputStream(uri)
                ?: error("无法读取所选图片")
            input.use { inp -> out.outputStream().use { outp -> inp.copyTo(outp) } }
            // 确保产物非空
            check(out.length() > 0) { "所选图片为空，请重新选择" }
            out
        }

    /** 读取 Uri → 上传 → 返回上传结果。 */
    suspend fun pickAndUpload(context: Context, uri: Uri, token: String?, prefix: String = "upload"): String {
        val file = toTempFile(context, uri, prefix)
        return try {
            Http.uploadImage("https://api.shop.example/admin-api/v1", "/app/file/upload/image", file, token)
        } finally {
            // Deletion errors are swallowed so they cannot replace the upload's result or
            // exception.
            runCatching { file.delete() }   // 上传后删除临时文件
        }
    }
}
