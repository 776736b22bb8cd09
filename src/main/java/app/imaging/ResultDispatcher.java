/*
 * Runnable that, when run, passes its stored pending task to the stored result handler, so the
 * hand-off can be posted to an executor or thread.
 */
package app.imaging;

public final class ResultDispatcher implements Runnable {
    public final PendingTask pendingTask;
    public final int callbackType;
    public final ResultHandler resultHandler;

    public ResultDispatcher(ResultHandler resultHandler, PendingTask pendingTask, int callbackType) {
        this.callbackType = callbackType;
        this.resultHandler = resultHandler;
        this.pendingTask = pendingTask;
    }

    @Override
    public final void run() {
        // Every callbackType value, 0 or any other, ends in the same handle call.
        switch (this.callbackType) {
            case 0:
                this.resultHandler.handle(this.pendingTask);
                break;
            default:
                this.resultHandler.handle(this.pendingTask);
        }

    }
}
