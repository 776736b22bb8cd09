/*
 * Stand-in for the App Center SDK's task that hands a completed future's value to a consumer, as
 * AppCenterProvider uses it inline. The future here (ChannelAdapter's latch role) completes with no
 * value: without the App Center SDK there is no install id, so the consumer gets null.
 */
package tasks;

import callback.Acceptor;

import messaging.channel.ChannelAdapter;

public class ReadyRunnable implements Runnable {
    private final Acceptor acceptor;

    public ReadyRunnable(ChannelAdapter future, Acceptor acceptor) {
        this.acceptor = acceptor;
    }

    @Override
    public void run() {
        acceptor.accept(null);
    }
}
