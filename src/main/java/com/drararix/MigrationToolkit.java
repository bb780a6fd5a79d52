/*
 * Holds process-wide settings in static fields, plus one flag on the single shared instance that
 * getInstance returns; handlers read them through the static accessors and that instance.
 */
package com.drararix;

/**
 * The settings that the handlers read; one instance per process.
 */
public class MigrationToolkit {

    /** Rows fetched per round trip; 0 keeps the driver's default. */
    public static int fetchSize = 0;

    /**
     * False until setNullReplacementChar gets a non-null character; nullReplacementChar only
     * matters while this is true.
     */
    private static boolean replaceNullChar = false;
    private static char nullReplacementChar = ' ';
    private static final MigrationToolkit instance = new MigrationToolkit();

    private boolean sourceDBInPPASRedwoodMode = false;

    public static MigrationToolkit getInstance() {
        return instance;
    }

    public static boolean replaceNullChar() {
        return replaceNullChar;
    }

    public static char nullReplacementChar() {
        return nullReplacementChar;
    }

    /**
     * Sets the character that NUL characters in strings are replaced with; null drops them instead.
     */
    public static void setNullReplacementChar(Character replacement) {
        // Null turns replacement off but leaves nullReplacementChar as it was, so a later non-null
        // call overwrites it.
        replaceNullChar = replacement != null;
        if (replacement != null) {
            nullReplacementChar = replacement;
        }
    }

    public boolean isSourceDBInPPASRedwoodMode() {
        return sourceDBInPPASRedwoodMode;
    }

    public void setSourceDBInPPASRedwoodMode(boolean sourceDBInPPASRedwoodMode) {
        this.sourceDBInPPASRedwoodMode = sourceDBInPPASRedwoodMode;
    }
}
