package com.garnoria.android.sdk.positioning.internal;

import android.hardware.Sensor;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

/**
 * This is a raw Function. The expected input type depends on kind and is checked only by the cast
 * at apply time.
 */
public final class DispatchingFunction implements Function {

    /**
     * Selects which mapping {@link #apply(Object)} performs.
     */
    public final int kind;

    public DispatchingFunction(final int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Object apply(final Object input) {
        Object result;
        switch (kind) {
            case 0: {
                result = ((Map.Entry<String, Object>) input).getKey();

                break;
            }
            case 1: {
                result = new File((String) input);

                break;
            }
            case 2: {
                result = LCLocationManagerImpl.describeSensor((Sensor) input);

                break;
            }
            case 3: {
                result = LCLocationManagerImpl.describeMapEntry((Map.Entry) input);

                break;
            }
            case 4: {
                result = ((StackTraceElement) input).toString();

                break;
            }
            // Any kind other than 0 to 4 treats the input as double[] and returns a DoubleStream
            // over it, not a single value.
            default: {
                result = Arrays.stream((double[]) input);
                break;
            }
        }
        return result;
    }

}
