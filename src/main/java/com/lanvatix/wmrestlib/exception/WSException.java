package com.lanvatix.wmrestlib.exception;

/**
 * WSException - Generic Exception that allows taking a context for your clients to handle.
 */

public class WSException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public WSException(String msg) { super(msg); }

    /**
     * A WSException cause binds to this more specific overload; both constructors keep the cause
     * through super.
     */
    public WSException(String msg, WSException exception) { super (msg, exception); }

    public WSException(String msg, Exception exception) { super (msg, exception); }
}
