package javax.microedition.a;

import de.vellenia.heally.ConnectionFactory;

import java.io.IOException;

public class b {

	/**
	 * Only url is used, and the int and boolean arguments are ignored.
	 */
	public static a a (String url, int unused, boolean unused2) throws IOException {
		return ConnectionFactory.openConnection (url);
	}
}
