package javax.microedition.io;

import de.vellenia.heally.ConnectionFactory;

import java.io.IOException;

public class Connector {

	/**
	 * Only name is used, and the mode and timeouts arguments are ignored.
	 */
	public static Connection open (String name, int mode, boolean timeouts) throws IOException {
		return ConnectionFactory.openConnection (name);
	}
}
