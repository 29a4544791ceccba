/*
 * Declares a connection whose only operation, close, may throw IOException.
 */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {

    public void close() throws IOException;
}
