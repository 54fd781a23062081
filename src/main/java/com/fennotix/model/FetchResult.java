/*
 * Pairs an int code with an optional exception in public fields.
 */
package com.fennotix.model;

public class FetchResult {
    public int code;
    public Exception error;
}
