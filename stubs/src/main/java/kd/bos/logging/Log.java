package kd.bos.logging;

/**
 * Stand-in for the host platform's log.
 */
public interface Log {

    boolean isInfoEnabled();

    void info(String message);

    void error(String message);
}
