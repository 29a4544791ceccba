package de.vellenia.protocol.callback;

public interface Resettable
{
  /**
   * Returns the implementing object to its starting state.
   */
  void reset();
}
