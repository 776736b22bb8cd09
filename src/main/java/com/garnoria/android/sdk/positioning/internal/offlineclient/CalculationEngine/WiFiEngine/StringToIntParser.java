/*
 * Converts a decimal string to an int through Integer.parseInt, throwing NumberFormatException
 * when it does not parse.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import java.util.function.ToIntFunction;

/**
 * Parses a String to an int.
 */
public final class StringToIntParser implements ToIntFunction<String> {

    @Override
    public final int applyAsInt(String s) {
        return Integer.parseInt(s);
    }
}
