package javax.microedition.a;

/**
 * Combines c and d, giving both input and output streams.
 */
public interface e extends c, d {
}
