package javax.microedition.io;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Connection {
	/**
	 * Adds an OutputStream accessor to Connection, which may throw IOException.
	 */
	public OutputStream openOutputStream () throws IOException;
}
