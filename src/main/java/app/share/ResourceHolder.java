/*
 * Keeps a ChannelClient and two X8.i_2 instances, built from an IndexedFactory and from a
 * HolderProvider, each given 7.
 */
package app.share;

import factory.IndexedFactory;

import messaging.channel.ChannelClient;

import provider.HolderProvider;

public final class ResourceHolder {
    public final ChannelClient client;
    public final X8.i_2 requestWorker;
    public final X8.i_2 fileWorker;

    public ResourceHolder(ChannelClient client) {
        this.client = client;
        IndexedFactory requestFunction = new IndexedFactory(7);
        requestWorker = new X8.i_2(requestFunction);
        // this is passed while fileWorker is still unset, though client and requestWorker are
        // already assigned.
        HolderProvider fileFunction = new HolderProvider(7, this);
        fileWorker = new X8.i_2(fileFunction);
    }
}
