/*
 * Makes sure a destination directory exists and returns a File inside it named after the source
 * file. f builds a fresh instance through j, which carries the same source and destination with
 * the new completion, and runs its body l at once with m_2.a.
 */
package app.share;

import X8.m_2;

import j9.p_2;

import java.io.File;

import u9.w_2;

public final class FileCopyTask extends d9.h_2 implements p_2 {
    public final File source;
    public final String destinationPath;

    public FileCopyTask(File source, String destinationPath, b9.f_2 completion) {
        super(2, completion);
        this.source = source;
        this.destinationPath = destinationPath;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        w_2 typedScope = (w_2) scope;
        return ((FileCopyTask) j((b9.f_2) completion, typedScope)).l(m_2.a);
    }

    @Override
    public final b9.f_2 j(b9.f_2 completion, Object scope) {
        return new FileCopyTask(source, destinationPath, completion);
    }

    @Override
    public final Object l(Object result) {
        J3.b.z(result);
        String absolutePath = source.getAbsolutePath();
        k9.h_2.e(absolutePath, "getAbsolutePath(...)");
        String destinationDir = this.destinationPath;
        k9.h_2.f(destinationDir, "destinationDirPath");
        File sourceFile = new File(absolutePath);
        File destinationDirFile = new File(destinationDir);
        if (!destinationDirFile.exists()) {
            destinationDirFile.mkdirs();
        }
        // Only the source's last name is kept: source /a/b/photo.jpg and destination /x/y give
        // /x/y/photo.jpg, and h9.b.t receives both files before the target is returned.
        File targetFile = new File(destinationDirFile, sourceFile.getName());
        h9.b.t(sourceFile, targetFile);
        return targetFile;
    }
}
