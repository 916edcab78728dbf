/*
 * Part of the stand-in for the FastBle library (com.clj.fastble), which no registry here serves:
 * what went wrong, handed to a failure callback.
 */
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException: " + description;
    }
}
