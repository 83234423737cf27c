/*
 * Loads settings once from a classpath properties file and serves them through a lazily created
 * single instance. A missing or unreadable file falls back to defaults. The default binary is
 * .zokrates/bin/zokrates under the user's home directory, and the default compile timeout is 60
 * seconds.
 */
package at.evtavel.zok_compiler.zokrates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ZokratesConfig {
    private static final Logger logger =
            Logger.getLogger(ZokratesConfig.class);
    public static final String CONFIG_FILE_NAME = "zok-compiler.properties";
    /**
     * Set by the first getInstance call and reused by every later call.
     */
    private static ZokratesConfig config = null;
    private final String binaryPath;
    private final Integer compileTimeoutSec;

    private ZokratesConfig() {
        Properties prop = new Properties();
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(CONFIG_FILE_NAME);

        if (inputStream != null) {
            // This try-with-resources statement uses an existing variable, so the stream is closed
            // once loading finishes or fails.
            try (inputStream) {
                prop.load(inputStream);
            } catch (IOException e) {
                logger.error(String.format("IOException occurred while reading " +
                        "properties file '%s'. Using defaults", CONFIG_FILE_NAME));
            }
        } else {
            logger.info(String.format("Properties file '%s' not found in " +
                    "resources folder. Add properties to resources folder. Using defaults", CONFIG_FILE_NAME));
        }

        String userHomeDir = System.getProperty("user.home");
        binaryPath = prop.getProperty("zok_path", userHomeDir + "/.zokrates/bin/zokrates");
        // A non-numeric compile_timeout value makes Integer.valueOf throw NumberFormatException
        // from the constructor.
        compileTimeoutSec = Integer.valueOf(prop.getProperty("compile_timeout", "60"));
    }

    public static ZokratesConfig getInstance() {
        if (ZokratesConfig.config == null) {
            ZokratesConfig.config = new ZokratesConfig();
        }

        return ZokratesConfig.config;
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public Integer getCompileTimeoutSec() {
        return compileTimeoutSec;
    }
}
