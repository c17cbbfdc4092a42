/*
 * Checks AudioTrack.fromFormat. The label comes from the language's display name, the name from
 * the format's label, and the default and auto-select flags from the selection flags. No track is
 * made when the format is missing or has no id.
 */
package expo.modules.video.records

import androidx.media3.common.C
import androidx.media3.common.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioTrackTest {
  @Test
  fun fromFormatLabelsByLanguageAndReadsFlags() {
    val french = AudioTrack.fromFormat(
      Format.Builder().setId("1").setLanguage("fr").setLabel("Commentary")
        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build(),
      isSupported = false,
    )!!
    // The label is the display name of the language "fr", while the format's own label becomes the
    // name.
    assertEquals("French", french.label)
    assertEquals("Commentary", french.name)
    assertTrue(french.isDefault)
    // Only SELECTION_FLAG_DEFAULT is set, so autoSelect is false.
    assertFalse(french.autoSelect)
    assertFalse(french.isSupported)

    val unnamed = AudioTrack.fromFormat(Format.Builder().setId("2").setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT).build())!!
    // With no language, the label is "Unknown" and the language stays null. With no channel count
    // set, channelCount is null.
    assertEquals("Unknown", unnamed.label)
    assertNull(unnamed.language)
    assertTrue(unnamed.autoSelect)
    assertNull(unnamed.channelCount)
  }

  @Test
  fun fromFormatNeedsAFormatWithAnId() {
    assertNull(AudioTrack.fromFormat(null))
    // A language without an id is not enough to produce a track.
    assertNull(AudioTrack.fromFormat(Format.Builder().setLanguage("en").build()))
  }
}
