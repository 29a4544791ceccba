/*
 * Receives an opcode and its value, e.g. one dispatched record.
 */
package de.vellenia.protocol.parse;

public interface ValueListener
{
  void handle(byte opcode, int value);
}
