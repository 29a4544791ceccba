/*
 * Declares enable, reset and clock-sync operations, each returning a boolean.
 */
package de.vellenia.protocol.callback;

public interface Controllable
{
  boolean setEnabled( boolean enabled );

  boolean reset();
  boolean synchronizeClock();
}
