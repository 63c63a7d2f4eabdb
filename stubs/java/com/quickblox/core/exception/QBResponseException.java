// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core.exception;

import java.util.*;

/** A failed request; the message joins the server's errors. */
public class QBResponseException extends Exception {
    private final ArrayList<String> errors;

    public QBResponseException(String... errors) {
        super(String.join(", ", errors));
        this.errors = new ArrayList<>(Arrays.asList(errors));
    }

    public List<String> getErrors() { return new ArrayList<>(errors); }
}
