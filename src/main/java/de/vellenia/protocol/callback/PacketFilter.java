/*
 * Decides for each raw byte array whether the packet is accepted.
 */
package de.vellenia.protocol.callback;

public interface PacketFilter
{
  boolean accept( byte[] rawMem );
}
