/*
 * Turns a picked image into a JPEG in the app's cache whose long edge is at most the limit, never
 * scaled up, and answers what JavaScript receives: the file's uri with its width and height.
 */
package cn.talrilix.system

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

internal object PhotoCompressor {
  private const val JPEG_QUALITY = 85

  fun compressFromUri(context: Context, uri: Uri, maxLongEdge: Int): Map<String, Any> {
    val resolver = context.contentResolver
    val bitmap = checkNotNull(resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }) {
      "Not an image: $uri"
    }
    val longEdge = max(bitmap.width, bitmap.height)
    val scaled =
      if (longEdge <= maxLongEdge) bitmap
      else {
        val scale = maxLongEdge.toDouble() / longEdge
        Bitmap.createScaledBitmap(
          bitmap,
          max(1, (bitmap.width * scale).roundToInt()),
          max(1, (bitmap.height * scale).roundToInt()),
          true,
        )
      }
    val file = File(context.cacheDir, "photo-${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    return mapOf("uri" to Uri.fromFile(file).toString(), "width" to scaled.width, "height" to scaled.height)
  }
}
