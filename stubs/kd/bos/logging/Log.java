// Stand-in for the host platform: a logger, handed on to SLF4J.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
