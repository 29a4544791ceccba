package javax.microedition.a;

import java.io.IOException;
import java.io.OutputStream;

public interface d extends a {
	/**
	 * Adds an OutputStream accessor to a, which may throw IOException.
	 */
	public OutputStream a () throws IOException;
}
