package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection {
	/**
	 * Adds an InputStream accessor to Connection, which may throw IOException.
	 */
	public InputStream openInputStream () throws IOException;
}
