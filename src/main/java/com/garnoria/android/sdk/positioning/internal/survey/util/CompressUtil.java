package com.garnoria.android.sdk.positioning.internal.survey.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Prepares files for upload in the cache folder "upload". The source file is left in place.
 */
public class CompressUtil {
    /**
     * Gzips file to "<tag><name>.gz". The tag is left out when the name already starts with it or
     * when it is null.
     */
    public static File compress(Context context, File file, String tag) {
        String prefix = tag == null || file.getName().startsWith(tag) ? "" : tag;
        File target = new File(uploadDir(context), prefix + file.getName() + ".gz");
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new IllegalStateException("compress failed: " + file, e);
        }
        return target;
    }

    /**
     * Gzips file, then encrypts it with AES/CBC/PKCS5Padding, to "<name>.gz.enc". key and iv are
     * 16 characters each.
     */
    public static File compress(Context context, File file, String key, String iv) {
        File target = new File(uploadDir(context), file.getName() + ".gz.enc");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new GZIPOutputStream(new CipherOutputStream(new FileOutputStream(target), cipher))) {
                in.transferTo(out);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("compress failed: " + file, e);
        }
        return target;
    }

    private static File uploadDir(Context context) {
        File dir = new File(context.getCacheDir(), "upload");
        dir.mkdirs();
        return dir;
    }
}
