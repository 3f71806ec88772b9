// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
// An FREObject holds one AS3 value: int, Number (double), Boolean or String.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    /** Reads an AS3 int or Boolean. */
    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException,
            FREWrongThreadException, IllegalStateException {
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        throw mismatch("int");
    }

    /** Reads an AS3 Boolean, int or Number. */
    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException,
            FREWrongThreadException, IllegalStateException {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        throw mismatch("Number");
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException,
            FREWrongThreadException, IllegalStateException {
        if (value instanceof Boolean) return (Boolean) value;
        throw mismatch("Boolean");
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException,
            FREWrongThreadException, IllegalStateException {
        if (value instanceof String) return (String) value;
        throw mismatch("String");
    }

    /** Host side: the value, for printing. */
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private FRETypeMismatchException mismatch(String type) {
        return new FRETypeMismatchException("not a " + type + ": " + value);
    }
}
