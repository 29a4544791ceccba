package de.vellenia.protocol.callback;

public interface Resettable
{
  /**
   * Tells the implementing object that the state it follows has changed.
   */
  void reset();
}
