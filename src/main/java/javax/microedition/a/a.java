package javax.microedition.a;

import java.io.IOException;

public interface a {

    /**
     * Declared to throw IOException, so callers must handle that failure.
     */
    public void b() throws IOException;
}
