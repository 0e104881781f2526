// Stand-in for the kd.bos host platform: a logger.
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void info(String message);

    void info(String message, Object... args);

    void warn(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);
}
