/*
 * Passes a requested size to one of two createFileArray methods, chosen by kind: 0 goes to
 * LCLocationManagerImpl, all other values to CrashReportService. Because the IntFunction is raw,
 * the returned Object is not type-checked here.
 */
package com.garnoria.android.sdk.positioning.internal;

import com.garnoria.android.sdk.positioning.internal.survey.service.CrashReportService;

import java.util.function.IntFunction;

public final class DispatchingIntFunction implements IntFunction {

    /**
     * Selects which method {@link #apply(int)} calls.
     */
    public final int kind;

    public DispatchingIntFunction(final int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Object apply(final int size) {
        Object result;
        switch (kind) {
            case 0: {
                result = LCLocationManagerImpl.createFileArray(size);

                break;
            }
            // Every kind except 0 lands here.
            default: {
                result = CrashReportService.createFileArray(size);
                break;
            }
        }
        return result;
    }

}
