package com.garnoria.android.sdk.positioning.internal;

import android.hardware.Sensor;

import com.garnoria.android.sdk.positioning.LCFloorPlan;

import java.util.List;
import java.util.function.Predicate;

public final class DispatchingPredicate implements Predicate {

    /**
     * Selects which test {@link #test(Object)} performs.
     */
    public final int _kind;

    /**
     * Holds a String for kind 0 and a List for any other kind, and the candidate's expected type
     * changes with it.
     */
    public final Object _arg1;

    public DispatchingPredicate(final int kind, final Object arg1) {
        super();
        _kind = kind;
        _arg1 = arg1;
    }

    @Override
    public final boolean test(final Object candidate) {
        boolean result;
        switch (_kind) {
            case 0: {
                // The fixed String from construction is matched against each floor plan tested.
                result = LCLocationManagerImpl.matchesFloorPlan((String) _arg1,
                                                                (LCFloorPlan) candidate);

                break;
            }
            default: {
                result = LCLocationManagerImpl.hasSensorType((List) _arg1,
                                                             (Sensor) candidate);
                break;
            }
        }
        return result;
    }

}
