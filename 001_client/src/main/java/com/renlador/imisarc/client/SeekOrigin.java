package com.renlador.imisarc.client;

/**
 * The seek origin of a file position.
 * <p>
 * A file position is defined by an origin, the reference point in the file, and an offset, the distance in bytes
 * from that origin.
 */
enum SeekOrigin {
  /** Start of file. */
  FORIG_BEGIN((byte) 0x01),
  /** End of file. */
  FORIG_END((byte) 0x02),
  /** Current file position. */
  FORIG_CURRENT((byte) 0x03),
  /** Set length of file. */
  FORIG_SETLENGTH((byte) 0x40);

  // Members ---------------------------------------------------------------------------------------------------------

  private final byte mValue;

  // Construction ----------------------------------------------------------------------------------------------------

  /**
   * The constructor.
   * @param value The field value.
   */
  SeekOrigin(byte value) {
    mValue= value;
  } // ctor

  // Methods ---------------------------------------------------------------------------------------------------------

  byte value() {
    // valueOf(byte) overloads Enum.valueOf(String) by parameter type.
    return mValue;
  } // value

  /**
   * Gets the field value from passed byte value.
   * @param value The byte value
   * @return The field value.
   */
  static SeekOrigin valueOf(byte value) {
    // Linear search over the four constants. A byte matching none of them throws
    // IllegalArgumentException instead of returning null.
    for (SeekOrigin e : values()) {
      if (value == e.value()) {
        return e;
      }
    }
    // throw an exception
    throw new IllegalArgumentException("Enum type has no constant with the specified value");
  } // valueOf()
} // SeekOrigin
