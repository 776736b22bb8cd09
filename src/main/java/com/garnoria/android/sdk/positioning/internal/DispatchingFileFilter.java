/*
 * Chooses one of two file tests by an integer code: kind 0 uses
 * LCLocationManagerImpl.acceptLogFile and every other value uses CrashReportService.isCsvFile.
 */
package com.garnoria.android.sdk.positioning.internal;

import com.garnoria.android.sdk.positioning.internal.survey.service.CrashReportService;

import java.io.File;
import java.io.FileFilter;

public final class DispatchingFileFilter implements FileFilter {

    /**
     * Selects which filter {@link #accept(File)} applies.
     */
    public final int kind;

    public DispatchingFileFilter(final int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean accept(final File file) {
        boolean result;
        switch (kind) {
            case 0: {
                result = LCLocationManagerImpl.acceptLogFile(file);

                break;
            }
            // Any kind other than 0, negative values included, gets the CSV test.
            default: {
                result = CrashReportService.isCsvFile(file);
                break;
            }
        }
        return result;
    }

}
