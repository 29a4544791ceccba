package javax.microedition.io;

/**
 * Combines InputConnection and OutputConnection, giving both input and output streams.
 */
public interface StreamConnection extends InputConnection, OutputConnection {
}
