package javax.rcm;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads the resources to register at start from the properties file named by the system property
 * <code>javax.rcm.config</code>. Key <code>resources</code> lists ResourceAttributes class names,
 * comma-separated; the keys starting with "&lt;class name&gt;." configure that class.
 */
class ConfigFileReader {

    static final String CONFIG_FILE_PROPERTY = "javax.rcm.config";

    private static final ConfigFileReader INSTANCE = new ConfigFileReader();

    static ConfigFileReader getInstance() {
        return INSTANCE;
    }

    /**
     * Registers each resource the configuration file lists. Nothing is read when no file is named.
     * 
     * @throws IllegalStateException
     *             if the named file can't be read
     */
    void readConfigFile() {
        String fileName = System.getProperty(CONFIG_FILE_PROPERTY);
        if (fileName == null) {
            return;
        }

        Properties config = new Properties();
        try (Reader reader = new FileReader(fileName)) {
            config.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read RCM configuration file " + fileName, e);
        }

        for (String className : config.getProperty("resources", "").split(",")) {
            className = className.trim();
            if (className.isEmpty()) {
                continue;
            }
            ResourceAttributes attributes = ResourceAttributesFactory.getInstanceByName(className);
            Properties attributesConfig = new Properties();
            String prefix = className + ".";
            for (String key : config.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    attributesConfig.setProperty(key.substring(prefix.length()), config.getProperty(key));
                }
            }
            attributes.configure(attributesConfig);
            ResourceAttributesFactory.register(attributes);
        }
    }
}
