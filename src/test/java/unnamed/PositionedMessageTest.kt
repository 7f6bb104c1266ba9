/*
 * PositionedMessage in protobuf's wire format: every field parsed and written back, sizes,
 * required fields, extensions and truncated input.
 */
package unnamed

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/**
 * Parses hand-built protobuf wire bytes into PositionedMessage, writes the message back through
 * CodedOutput and compares bytes. Known fields come out in field order, followed by the unknown
 * fields in the order they were read, so writing the written bytes again gives the same bytes.
 * Truncated input raises InvalidMessageException carrying whatever was parsed before the cut.
 */
class PositionedMessageTest {
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

  /**
   * Ten-byte varint for -3: a negative int32 is sign-extended to 64 bits on the wire.
   */
  private val minusThree = intArrayOf(0xFD, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01)

  /** Every field: 1, 2 (negative), 3, 4 known and unknown, a rule, indices unpacked and packed, an unknown field. */
  private val input = bytes(
    8, 5,
    16, *minusThree,
    24, 2,
    32, 1,
    32, 7,
    42, 2, 8, 9,
    48, 1,
    50, 3, 0xAC, 0x02, 2,
    122, 2, 'h'.code, 'i'.code,
  )

  /**
   * The default lookup has no extensions registered, so unlisted fields go to unknownFields.
   */
  private fun parse(data: ByteArray, lookup: ExtensionLookup = ExtensionLookup()) = PositionedMessage(CodedInput(data), lookup)

  private fun write(message: LiteMessage): ByteArray {
    val out = ByteArrayOutputStream()
    // With a 4-byte buffer, most messages cross the buffer's end while being written.
    val coded = CodedOutput.newInstance(out, 4)
    message.writeTo(coded)
    coded.flush()
    return out.toByteArray()
  }

  @Test
  fun parsedFieldsAreWrittenBackWithTheUnknownOnesKept() {
    val message = parse(input)
    assertEquals(5, message.offsetX)
    assertEquals(-3, message.offsetY)
    assertTrue(message.visible)
    // Field 4's value 1 reads as OUT. The later 7 is kept as an unknown field instead of replacing
    // it.
    assertEquals(DirectionKind.OUT, message.direction)
    // The unpacked 1 (tag 48) and the packed 300 (0xAC 0x02) and 2 (tag 50) merge into one list.
    assertEquals(listOf(1, 300, 2), message.indices)
    assertEquals(1, message.rules.size)
    assertTrue(message.isInitialized)

    // visible true is written back as 1, and the three indices become one packed field of 4 bytes.
    // Field 4's unknown 7 and field 15 follow the known fields.
    val expected = bytes(
      8, 5,
      16, *minusThree,
      24, 1,
      32, 1,
      42, 2, 8, 9,
      50, 4, 1, 0xAC, 0x02, 2,
      32, 7,
      122, 2, 'h'.code, 'i'.code,
    )
    val written = write(message)
    assertArrayEquals(expected, written)
    assertEquals(written.size, message.serializedSize)
    assertArrayEquals(expected, write(parse(written)))
  }

  @Test
  fun emptyInputKeepsTheDefaults() {
    val message = parse(ByteArray(0))
    // With no bytes, direction stays INV and nothing is written.
    assertEquals(DirectionKind.INV, message.direction)
    assertEquals(0, message.serializedSize)
    assertEquals(0, write(message).size)
    assertSame(PositionedMessage.DEFAULT_INSTANCE, message.defaultInstanceForType)
  }

  @Test
  fun fieldsOneAndTwoAreRequired() {
    // Field 1 alone or field 2 alone leaves the message uninitialized; both must be present.
    assertFalse(parse(bytes(16, 1)).isInitialized)
    assertFalse(parse(bytes(8, 1)).isInitialized)
    assertTrue(parse(bytes(8, 1, 16, 1)).isInitialized)
  }

  @Test
  fun registeredExtensionsAreKeptApartAndWrittenBack() {
    // 0xA0 0x06 is the tag of field 100 as a varint. Once registered with add(100), it is kept in
    // extensions rather than among the unknown fields, and written after fields 1 and 2.
    val message = parse(bytes(8, 1, 16, 2, 0xA0, 0x06, 42), ExtensionLookup().add(100))
    assertArrayEquals(bytes(0xA0, 0x06, 42), message.extensions[100]!!.toByteArray())
    assertEquals(0, message.unknownFields.size())
    assertArrayEquals(bytes(8, 1, 16, 2, 0xA0, 0x06, 42), write(message))
  }

  @Test
  fun truncatedInputRaisesWithThePartialMessage() {
    // Each cut ends inside a field: a tag with no value, a length of 5 with one byte after it, and
    // a packed length of 2 with one byte of an unfinished varint.
    for (cut in listOf(bytes(8, 5, 16), bytes(8, 5, 42, 5, 8), bytes(8, 5, 50, 2, 0xAC))) {
      try {
        parse(cut)
        fail("parsed truncated input")
      } catch (e: InvalidMessageException) {
        assertEquals(5, (e.partialMessage as PositionedMessage).offsetX)
      }
    }
  }
}
