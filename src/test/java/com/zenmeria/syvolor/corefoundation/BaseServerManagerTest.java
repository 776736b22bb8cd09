/*
 * Checks BaseServerManager's two HTTP calls against a local UploadServer. post sends its JSON body
 * unchanged under a JSON UTF-8 content type, get requests the given path, and the test compares
 * the text each call returns.
 */
package com.zenmeria.syvolor.corefoundation;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class BaseServerManagerTest {
    private UploadServer server;

    @Before
    public void startTheHost() throws Exception {
        server = new UploadServer();
    }

    @After
    public void stopTheHost() {
        server.close();
    }

    @Test
    public void postSendsTheJsonAndGetAsksThePath() throws Exception {
        BaseServerManager manager = new BaseServerManager(RuntimeEnvironment.getApplication());

        assertEquals("", manager.post(server.url("/post"), "{\"a\":1}"));
        // Each next(5000) waits up to 5 s for the request the call above made.
        UploadServer.Received post = server.next(5000);
        assertEquals("/post", post.path);
        assertEquals("{\"a\":1}", post.body);
        assertEquals("application/json; charset=utf-8", post.headers.getFirst("Content-Type"));

        assertEquals("", manager.get(server.url("/get")));
        assertEquals("/get", server.next(5000).path);
    }
}
