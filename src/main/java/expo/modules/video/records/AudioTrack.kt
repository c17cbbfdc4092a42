/*
 * Describes one audio track as an Expo record, built from a Media3 Format by fromFormat.
 */
package expo.modules.video.records

import androidx.media3.common.C
import androidx.media3.common.Format
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord
import java.io.Serializable
import java.util.Locale

@OptimizedRecord
class AudioTrack(
  @Field val id: String,
  @Field val language: String?,
  @Field val label: String?,
  @Field val name: String?,
  @Field val isDefault: Boolean,
  @Field val autoSelect: Boolean,
  @Field val codecMimeType: String? = null,
  @Field val channelCount: Int? = null,
  @Field val isSupported: Boolean = true
) : Record, Serializable {
  companion object {
    fun fromFormat(format: Format?, isSupported: Boolean = true): AudioTrack? {
      // Returns null when the format or its id is null. The label is the language's display name
      // in the default locale, or "Unknown" when the format has no language.
      val id = format?.id ?: return null
      val languageName = format.language?.let { originalLanguage ->
        Locale(originalLanguage).displayLanguage ?: "Unknown"
      } ?: "Unknown"
      return AudioTrack(
        id = id,
        language = format.language,
        label = languageName,
        name = format.label,
        isDefault = (format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0,
        autoSelect = (format.selectionFlags and C.SELECTION_FLAG_AUTOSELECT) != 0,
        codecMimeType = format.sampleMimeType,
        channelCount = format.channelCount.takeIf { it > 0 },
        isSupported = isSupported
      )
    }
  }
}
