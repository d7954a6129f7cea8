package io.github.jalviza.komuxer.rtmp.messages.chunk

/**
 * The message header that follows a chunk's [BasicHeader]. Its form is chosen by the two-bit `fmt`
 * field of the basic header.
 */
interface MessageHeader {

  /**
   * The four message header forms (RTMP chunk types 0 to 3), with the `fmt` value that selects them.
   *
   * @property value The two-bit `fmt` value carried in the basic header
   */
  enum class HeaderType(val value: Byte) {
    /** 11 bytes: timestamp, message length, message type ID and message stream ID. */
    TYPE_0(0),

    /** 7 bytes: timestamp delta, message length and message type ID. */
    TYPE_1(1),

    /** 3 bytes: timestamp delta only. */
    TYPE_2(2),

    /** No message header: everything is taken from the previous chunk of the stream. */
    TYPE_3(3);

    companion object {
      /**
       * Returns the header type whose `fmt` value is [value].
       *
       * @throws NoSuchElementException if [value] is not in 0..3
       */
      fun entryOf(value: Byte): HeaderType = entries.first { it.value == value }
    }
  }
}
