package com.ralbelor.procedure;

/**
 * Thrown when a question definition cannot be turned into an element, for example when a required
 * key is missing.
 */
public class ProcedureParseException extends Exception {

    public ProcedureParseException(String message) {
        super(message);
    }
}
