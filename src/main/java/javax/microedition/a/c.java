package javax.microedition.a;

import java.io.IOException;
import java.io.InputStream;

public interface c extends a {
	/**
	 * Adds an InputStream accessor to a, which may throw IOException.
	 */
	public InputStream c () throws IOException;
}
