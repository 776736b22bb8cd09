/*
 * Serves two unrelated roles, chosen by constructor, that share the same fields. Built from an
 * ImageReaderProxy, it forwards reader calls under a private lock, wraps each image it hands out
 * in a CachedImageProxy carrying one shared close listener, and counts those images; on finish()
 * it closes the reader at once only if none were handed out. Built from a RemoteApiContext and a
 * command id, it collects a status code and a string payload, and sendResponse() turns them into a
 * JavaScript call run through the session's script executor. Once finished, the payload and status
 * can no longer be set, and a second send throws.
 */
package app.imaging;

import android.view.Surface;

import java.util.concurrent.Executor;

import org.json.JSONObject;

import callbacks.ImageAvailableCallback;
import camera.ImageReaderProxy;
import camera.OnImageAvailableListener;
import R.MessageChannel;
import app.parallel.ApiSession;
import remote.RemoteApiContext;
import scripting.ScriptExecutor;
import scripting.ScriptRunnable;
import util.StringEscaper;

public final class RemoteApiResponder implements ImageReaderProxy {
    /**
     * Reader mode: the ImageCloseListener attached to every image handed out; response mode: the
     * string payload, null until setPayload.
     */
    public Object mPayload;
    /**
     * Reader mode: a private monitor for all reader calls; response mode: the RemoteApiContext
     * that sendResponse casts back.
     */
    public final Object mLock;
    /**
     * Reader mode: the number of images handed out, raised by acquireLatestImage and nextImage;
     * response mode: the status sent, 200 by default.
     */
    public int mStatusCode;
    public boolean mFinished;
    /**
     * Reader mode: the wrapped ImageReaderProxy; response mode: the command id string.
     */
    public final Object mImageReader;
    /**
     * Reader mode: the reader's Surface, taken at construction; response mode: the command name.
     */
    public final Object mCommandName;
    public Object mRequestPayload;

    public RemoteApiResponder(ImageReaderProxy imageReader) {
        this.mLock = new Object();
        this.mStatusCode = 0;
        this.mFinished = false;
        // One listener object is shared by every image this wrapper hands out.
        this.mPayload = new ImageCloseListener(1, this);
        this.mImageReader = imageReader;
        // Captured once so that close() releases this same Surface before closing the reader.
        this.mCommandName = imageReader.getSurface();
    }

    public RemoteApiResponder(RemoteApiContext remoteApiContext, String commandId, String commandName, JSONObject payload) {
        // Only the id is checked; the context, commandName and payload may be null.
        if (commandId == null) {
            throw new IllegalArgumentException("mCommandId must not be null.");
        }
        this.mLock = remoteApiContext;
        this.mImageReader = commandId;
        this.mCommandName = commandName;
        // A null request payload becomes an empty JSONObject, so mRequestPayload is non-null in
        // this mode.
        this.mRequestPayload = payload == null ? new JSONObject() : payload;
        this.mStatusCode = 200;
        this.mPayload = null;
        this.mFinished = false;
    }

    @Override
    public int getMaxImages() {
        Object lock = this.mLock;
        synchronized(lock) {
            return ((ImageReaderProxy) this.mImageReader).getMaxImages();
        }
    }

    @Override
    public ImageProxy acquireLatestImage() {
        Object lock = this.mLock;
        synchronized(lock) {
            // When the reader has no image, null is returned and nothing is counted; otherwise the
            // count rises before the wrapped image is returned.
            ImageProxy imageProxy = ((ImageReaderProxy) this.mImageReader).acquireLatestImage();
            ForwardingImageProxy cacheProxy = null;
            if (imageProxy != null) {
                ++this.mStatusCode;
                cacheProxy = new CachedImageProxy(imageProxy);
                Object onClosedListener = this.mPayload;
                cacheProxy.addOnImageCloseListener((ImageCloseListener) onClosedListener);
            }

            return cacheProxy;
        }
    }

    @Override
    public void setOnImageAvailableListener(OnImageAvailableListener onImageAvailableListener, Executor executor) {
        Object lock = this.mLock;
        synchronized(lock) {
            // The caller's listener is wrapped together with this responder rather than passed to
            // the reader directly.
            ImageAvailableCallback imageAvailableCallback = new ImageAvailableCallback(11, this, onImageAvailableListener);
            ((ImageReaderProxy) this.mImageReader).setOnImageAvailableListener(imageAvailableCallback, executor);
        }
    }

    public void finish() {
        Object lock = this.mLock;
        synchronized(lock) {
            // Marks the responder finished and detaches the listener before deciding on close;
            // with a count of 0 the reader is closed now, otherwise it stays open here.
            this.mFinished = true;
            ((ImageReaderProxy) this.mImageReader).clearOnImageAvailableListener();
            if (this.mStatusCode == 0) {
                this.close();
            }
        }
    }

    @Override
    public void close() {
        Object lock = this.mLock;
        synchronized(lock) {
            // The Surface is released first, then the reader is closed, both under the lock.
            Surface surface = (Surface) this.mCommandName;
            if (surface != null) {
                surface.release();
            }

            ((ImageReaderProxy) this.mImageReader).close();
        }
    }

    @Override
    public void clearOnImageAvailableListener() {
        Object lock = this.mLock;
        synchronized(lock) {
            ((ImageReaderProxy) this.mImageReader).clearOnImageAvailableListener();
        }
    }

    public void sendResponse() {
        // mFinished is set before any script is built, so even a send with no context or no
        // command name uses up the one allowed send, and any later call throws.
        if (!this.mFinished) {
            this.mFinished = true;
            RemoteApiContext remoteApiContext = (RemoteApiContext) this.mLock;
            // With a null context, nothing is sent.
            if (remoteApiContext != null) {
                String str = "";
                // For a remote command response, mImageReader and mCommandName hold the command id and name
                String commandName = (String) this.mCommandName;
                if (commandName != null) {
                    String payload = (String) this.mPayload;
                    String commandId = (String) this.mImageReader;
                    // JSONObject.quote yields quoted, escaped string literals, so the id and name
                    // index the response table as JavaScript strings.
                    String quotedCommandId = JSONObject.quote(commandId);
                    String quotedCommandName = JSONObject.quote(commandName);
                    StringEscaper stringEscaper;
                    if (payload != null) {
                        int responseStatus = this.mStatusCode;
                        // The payload is quoted too, so the JavaScript callback receives it as a
                        // string, not as a parsed object.
                        String quotedPayload = JSONObject.quote(payload);
                        str = new StringBuilder("try {\tutag.mobile.remote_api.response[").append(quotedCommandId)
                                .append("][").append(quotedCommandName).append("](").append(responseStatus)
                                .append(", ").append(quotedPayload)
                                .append(");} catch(err) {\tconsole.error(err);};").toString();
                        // stringEscaper serves only as a marker here: non-null means the payload
                        // form was built.
                        stringEscaper = StringEscaper.INSTANCE;
                    } else {
                        stringEscaper = null;
                    }

                    // Status-only form; e.g. id c1, name ping and status 200 give try
                    // {\tutag.mobile.remote_api.response["c1"]["ping"](200);} catch(err)
                    // {\tconsole.error(err);};
                    if (stringEscaper == null) {
                        int responseStatus = this.mStatusCode;
                        str = new StringBuilder("try {\tutag.mobile.remote_api.response[").append(quotedCommandId)
                                .append("][").append(quotedCommandName).append("](").append(responseStatus)
                                .append(");} catch(err) {\tconsole.error(err);};").toString();
                    }
                }

                // str stays empty only when commandName is null, and then no script runs.
                if (str.length() > 0) {
                    // The script goes to the executor reached through the context's session and
                    // message channel; this method does not wait for it to run.
                    ApiSession session = ((ApiSession) remoteApiContext.session);
                    MessageChannel messageChannel = session.messageChannel;
                    ScriptExecutor scriptExecutor = (ScriptExecutor) messageChannel.scriptExecutor;
                    ScriptRunnable responseScriptRunnable = new ScriptRunnable(scriptExecutor, str, 0);
                    scriptExecutor.execute(responseScriptRunnable);
                }
            }
        } else {
            throw new IllegalStateException("Response already sent.");
        }
    }

    public void setPayload(String payload) {
        // The payload may be replaced any number of times until the response is finished.
        if (!this.mFinished) {
            this.mPayload = payload;
        } else {
            throw new IllegalStateException("Response already sent.");
        }
    }

    public void setStatusCode(int statusCode) {
        // The status may likewise change freely until the response is finished, then throws.
        if (!this.mFinished) {
            this.mStatusCode = statusCode;
        } else {
            throw new IllegalStateException("Response already sent.");
        }
    }

    @Override
    public int getHeight() {
        Object lock = this.mLock;
        synchronized(lock) {
            return ((ImageReaderProxy) this.mImageReader).getHeight();
        }
    }

    @Override
    public Surface getSurface() {
        Object lock = this.mLock;
        synchronized(lock) {
            return ((ImageReaderProxy) this.mImageReader).getSurface();
        }
    }

    @Override
    public int getWidth() {
        Object lock = this.mLock;
        synchronized(lock) {
            return ((ImageReaderProxy) this.mImageReader).getWidth();
        }
    }

    @Override
    public int getImageCount() {
        Object lock = this.mLock;
        synchronized(lock) {
            return ((ImageReaderProxy) this.mImageReader).getImageCount();
        }
    }

    @Override
    public ImageProxy nextImage() {
        Object lock = this.mLock;
        synchronized(lock) {
            // Same as acquireLatestImage: null passes through uncounted; otherwise the image is
            // counted and wrapped with the shared close listener.
            ImageProxy imageProxy = ((ImageReaderProxy) this.mImageReader).nextImage();
            ForwardingImageProxy cacheProxy = null;
            if (imageProxy != null) {
                ++this.mStatusCode;
                cacheProxy = new CachedImageProxy(imageProxy);
                Object onClosedListener = this.mPayload;
                cacheProxy.addOnImageCloseListener((ImageCloseListener) onClosedListener);
            }

            return cacheProxy;
        }
    }
}
