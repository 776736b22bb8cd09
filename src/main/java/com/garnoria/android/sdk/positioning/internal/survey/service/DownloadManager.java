/*
 * Fetches a file over HTTP with OkHttp, stores it in app storage, unpacks it when needed and
 * reports the outcome through a DownloadCompletion callback. downloadFile expects a ZIP and
 * extracts it into a folder under the files directory. downloadTraceFile picks by content type
 * between a gzip that is inflated to a CSV and a plain CSV, and both land in the cache directory.
 * Each download builds its own client with 30-second connect and read timeouts and runs
 * asynchronously, so the callback fires on an OkHttp worker thread. activeCall holds only the most
 * recently started call, and that is the call cancelDownload cancels.
 */
package com.garnoria.android.sdk.positioning.internal.survey.service;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {
    /**
     * Receives either a local file or folder with a null error, or a null path with the exception
     * that stopped the download.
     */
    public interface DownloadCompletion {
        void onComplete(File localPath, Exception error);
    }
    private final Context context;
    /**
     * Each new download overwrites this field, so an earlier call that is still running can no
     * longer be cancelled through it.
     */
    private Call activeCall;

    public DownloadManager(Context context) {
        this.context = context;
    }

    public void cancelDownload() {
        if (activeCall != null) {
            activeCall.cancel();
            // Clearing the field makes a repeated cancel do nothing until another download starts.
            activeCall = null;
        }
    }

    public void downloadFile(String urlStr, String filename, DownloadCompletion completion) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build(); // 30 second timeout
        Request request = new Request.Builder().url(urlStr).build();

        Call call = client.newCall(request); // 継承クラス利用
        activeCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                // Connection errors, timeouts and cancelled calls arrive here with no file
                // written.
                completion.onComplete(null, e);
            }

            @Override
            public void onResponse(Call respondedCall, Response response) {
                // An unsuccessful response writes nothing and reports an IOException whose message
                // includes response.message().
                if (!response.isSuccessful()) {
                    completion.onComplete(null, new IOException("Failed to download file: " + response.message()));
                    return;
                }

                File documentsDir = context.getFilesDir();
                // With filename "map", the archive is saved as files/map.zip and extracted into
                // files/map/.
                File zipPath = new File(documentsDir, filename + ".zip");
                File unzipPath = new File(documentsDir, filename);

                // ディレクトリの作成
                if (!unzipPath.exists()) {
                    // The folder must exist before extraction because unzipArchive resolves
                    // entries against it and writes them directly beneath it.
                    unzipPath.mkdirs();
                }

                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream outputStream = new FileOutputStream(zipPath)) {
                    byte[] buffer = new byte[2048];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                    
                    // ZIPファイル解凍
                    if (unzipArchive(zipPath, unzipPath)) {
                        zipPath.delete(); // ZIPファイル削除
                        completion.onComplete(unzipPath, null);
                    } else {
                        completion.onComplete(null, new IOException("Failed to unzip file"));
                    }
                } catch (Exception e) {
                    // Covers I/O errors while streaming the body to disk, so that failure also
                    // reaches the completion.
                    completion.onComplete(null, e);
                }
            }
        });
    }

    // 計測情報のダウンロード
    public void downloadTraceFile(String urlStr, String filename, DownloadCompletion completion) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build(); // 30 second timeout
        Request request = new Request.Builder().url(urlStr).build();

        Call call = client.newCall(request); // 継承クラス利用
        activeCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                completion.onComplete(null, e);
            }

            @Override
            public void onResponse(Call respondedCall, Response response) {
                if (!response.isSuccessful()) {
                    completion.onComplete(null, new IOException("Failed to download file: " + response.message()));
                    return;
                }

                // Trace files go to the cache directory, whereas downloadFile writes into the
                // files directory.
                File documentsDir = context.getCacheDir();

                // A missing header becomes "", which matches none of the types below and lands in
                // the unsupported branch instead of throwing.
                String contentType = response.header("content-type", "");
                // ファイルの種類に応じたダウンロード処理
                if (contentType.contains("application/gzip") || contentType.contains("binary/octet-stream")) {
                    File gzipPath = new File(documentsDir, filename + ".gz");
                    File unzipPath = new File(documentsDir, filename);
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(gzipPath)) {
                        byte[] buffer = new byte[2048];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                        // GZIPファイル解凍
                        if (decompressGzip(gzipPath, unzipPath)) {
                            gzipPath.delete(); // GZIPファイル削除
                            // decompressGzip writes to the destination path plus ".csv", so the
                            // same suffix is added here. With filename "trace", the caller
                            // receives cache/trace.csv.
                            completion.onComplete(new File(unzipPath.getPath() + ".csv"), null);
                        } else {
                            completion.onComplete(null, new IOException("Failed to unzip file"));
                        }
                    } catch (Exception e) {
                        completion.onComplete(null, e);
                    }
                } else if (contentType.contains("text/csv")) {
                    File csvFile = new File(documentsDir, filename + ".csv");
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(csvFile)) {
                        byte[] buffer = new byte[2048];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                        completion.onComplete(csvFile, null);
                    } catch (Exception e) {
                        completion.onComplete(null, e);
                    }
                } else {
                    // This branch reads no body, so the response is closed here to release it.
                    response.close();
                    completion.onComplete(null, new IOException("Unsupported content type: " + contentType));
                }
            }
        });
    }


    // ZIPファイル解凍メソッド
    private boolean unzipArchive(File zipFile, File targetDir) {
        // Any IOException, including the path check below, is caught at the end and turned into
        // false. Entries written before the failure remain on disk.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            String targetCanonicalPath = targetDir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String filePath = targetDir.getPath() + File.separator + entry.getName();
                String entryCanonicalPath = new File(filePath).getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry named "../x" that lands
                // outside targetDir is rejected, while "sub/x" passes.
                if (!entryCanonicalPath.equals(targetCanonicalPath)
                        && !entryCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // ディレクトリ作成
                    new File(filePath).mkdirs();
                } else {
                    // ファイル解凍
                    try (FileOutputStream fos = new FileOutputStream(filePath)) {
                        byte[] buffer = new byte[2048];
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                // closeEntry positions the stream so that the next getNextEntry starts at the
                // following entry.
                zipInputStream.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // GZIPファイル解凍メソッド
    private boolean decompressGzip(File sourceFile, File destinationFile) {
        byte[] buffer = new byte[1024];
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(sourceFile))) {
            // Output goes to destinationFile with ".csv" appended, not to destinationFile itself.
            try (FileOutputStream outputStream = new FileOutputStream(destinationFile.getPath() + ".csv")) {
                int len;
                while (true) {
                    len = gzipInputStream.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // 書き込み失敗時は出力せずに失敗を返す
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reached only after both streams closed without error, so true means the whole
        // decompressed CSV was written.
        return true;
    }
}
