/*
 * Decodes an opcode and a raw value into a type code plus value, extra and address fields. Each
 * branch overwrites only the fields it sets, so fields from an earlier decode can remain.
 */
package de.vellenia.protocol.parse;

public class ValueDecoder
{
  public int     type;              // 0 if the opcode is not handled, else 1 to 5
  public byte   opcode;             // for opcode 0 it may be taken from bits 16..23 of the raw value
  public int     value;              // 8, 16, 24 value
  public int     extra;             // upper bits of the raw value for type 2 and 5
  public int     address;   // set for type 3, 4 and 5

  public void decode( byte opcode, int raw )
  {
    int bits = opcode & 0xff;
    this.opcode = opcode;
    type = 0;

    if (opcode == 0) {
      value = raw & 0xffff;
      type = 2;
      bits = (raw >> 16) & 0xff;
      if (bits >= 0xd8 && bits <= 0xef) {
        this.opcode = (byte) bits;
      }
      return;
    }

    // Address is bits 0..11; value takes bits 16..23 as its low byte and bits 12..15 above them,
    // e.g. raw 0x56F234 gives address 0x234 and value 0xF56.
    if (bits <= 0xaf && bits >= 0x70) {
      address = (raw & 0xff) | (raw & 0xf00);
      value = (raw >> 16) | ((raw & 0xf000) >> 4);

      type = 3;
    } else if (opcode >= 0x28 && opcode <= 0x6f) {
      value = raw;
      // 24-bit sign extension, e.g. raw 0xFFFFFE gives -2.
      if (value >= 0x800000) {
        value |= 0xff000000;
      }
      type = 1;
    }

    // Only opcodes 1 to 0x27 can reach a branch below; 2 to 4 match none and stay type 0.
    if (opcode == 0x1) {
      type = 4;
      value = raw;
      address = raw >> 16;
    } else if (opcode >= 0x5 && opcode <= 0xa) {
      value = raw;
      type = 1;
    } else if (opcode >= 0xb && opcode <= 0xc) {
      value = raw & 0xffff;
      type = 2;
      extra = raw >> 16;
    } else if (opcode == 0xd) {
      value = raw;
      type = 1;
    } else if (opcode == 0xe) {
      value = raw & 0xffff;
      type = 2;
      extra = raw >> 16;
    } else if (opcode >= 0x10 && opcode <= 0x1f) {
      value = raw;
      type = 1;
    } else if (opcode == 0x20) {
      value = raw;
      type = 2;
      extra = raw >> 24;
    } else if (opcode >= 0x21 && opcode <= 0x27) {
      value = raw & 0xffff;
      type = 2;
      extra = raw >> 16;
    } else if (opcode == 0xf) {
      address = raw >> 16;
      value = raw & 0xffff;
      extra = address;
      type = 5;
      // 16-bit sign extension, e.g. raw 0x038001 gives address 3 and value -32767.
      if (value >= 0x8000) {
        value |= 0xffff0000;
      }
    }
  }

}
