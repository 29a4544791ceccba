/*
 * A message made of one type byte and its payload bytes.
 */
package de.vellenia.protocol.callback;

public interface Message2
{
  byte getType();

  byte[] getPayload();
}
