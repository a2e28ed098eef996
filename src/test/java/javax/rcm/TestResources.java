package javax.rcm;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Registers the tests' resource attributes as a configuration file would.
 */
public class TestResources {

    /**
     * Makes, configures and registers the attributes of a class.
     * 
     * @param config
     *            properties, one "key=value" a line
     */
    public static ResourceAttributes register(Class<? extends ResourceAttributes> type, String config) {
        ResourceAttributes attributes = ResourceAttributesFactory.getInstanceByName(type.getName());
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(config));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        attributes.configure(properties);
        ResourceAttributesFactory.register(attributes);
        return attributes;
    }
}
