/*
 * Defines an abstract logger with info, warning, debug and error levels, each taking a message and
 * optionally a throwable; subclasses decide where and how output goes.
 */
package com.lanvatix.wmrestlib.log;

public abstract class WMILogger {
    /**
     * Messages are typed Object, so any value can be passed and the subclass chooses how to render
     * it.
     */
    public abstract void info(final Object message);
    public abstract void info(final Object message, final Throwable throwable);

    public abstract void warning(final Object message);
    public abstract void warning(final Object message, final Throwable throwable);

    public abstract void debug(final Object message);
    public abstract void debug(final Object message, final Throwable throwable);

    public abstract void error(final Object message);
    public abstract void error(final Object message, final Throwable throwable);
}
