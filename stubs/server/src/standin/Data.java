/*
 * Stand-in server (not part of the app): reads the data files that the parts start from, in the
 * folder named by the system property stub.data (stubs/server/data by default).
 */
package standin;

import org.codehaus.jackson.JsonNode;

import java.io.File;
import java.io.IOException;

public final class Data {
    private final File dir;

    private Data(File dir) {
        this.dir = dir;
    }

    static Data load() {
        return new Data(new File(System.getProperty("stub.data", "stubs/server/data")));
    }

    /** The data file of that name as a JSON tree. */
    public JsonNode read(String name) {
        try {
            return Exchange.MAPPER.readTree(new File(dir, name));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data file " + name, e);
        }
    }

    /** The data file of that name as objects of the given type. */
    public <T> T read(String name, Class<T> type) {
        try {
            return Exchange.MAPPER.readValue(new File(dir, name), type);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data file " + name, e);
        }
    }
}
