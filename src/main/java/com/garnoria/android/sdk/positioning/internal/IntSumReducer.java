/*
 * Adds two boxed integers after unboxing both, so a null operand throws NullPointerException and
 * overflow wraps around.
 */
package com.garnoria.android.sdk.positioning.internal;

import java.util.function.BiFunction;

public final class IntSumReducer implements BiFunction<Integer,Integer,Integer> {

    @Override
    public final Integer apply(final Integer left, final Integer right) {
        return Integer.sum(left.intValue(), right.intValue());
    }

}
