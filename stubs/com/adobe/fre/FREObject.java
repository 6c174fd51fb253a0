/*
 * Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves:
 * only the members that this project calls or implements.
 */
package com.adobe.fre;

/**
 * An ActionScript value handed to a function.
 */
public class FREObject {

    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    /**
     * How the runtime makes a String argument.
     */
    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    /**
     * How the runtime makes a Boolean argument.
     */
    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    /**
     * Throws IllegalStateException when the value is not a String.
     */
    public String getAsString() {
        // For a value of another type, AIR throws FRETypeMismatchException; this stub throws the
        // unchecked IllegalStateException instead.
        if (!(value instanceof String)) {
            throw new IllegalStateException("not a String: " + value);
        }
        return (String) value;
    }

    /**
     * Throws IllegalStateException when the value is not a Boolean.
     */
    public boolean getAsBool() {
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("not a Boolean: " + value);
        }
        return (Boolean) value;
    }
}
