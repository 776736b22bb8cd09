/*
 * Starts a MeldeliaServer on port 0 with a temporary service config and service code, fetches the
 * app info endpoint, and checks Decryptor against its encrypted result. Decryption must give back
 * the config text for the matching code, and null for a wrong code or for text that was never
 * encrypted.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import meldelia.server.MeldeliaServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class DecryptorTest {
    @Test
    public void theServersConfigOpensWithItsServiceCodeOnly() throws Exception {
        Path config = Files.createTempFile("service-config", ".json");
        Files.writeString(config, "{\"alriRexVo\":{\"key\":\"k\",\"secret\":\"s\"}}");
        MeldeliaServer server = new MeldeliaServer(0, config, "code-1");
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "api/meldelia-api/service/getInfo/app?platform=aos").build()).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            String encrypted = reply.get("result").getAsString();
            assertEquals("{\"alriRexVo\":{\"key\":\"k\",\"secret\":\"s\"}}", Decryptor.decrypt(encrypted, "code-1"));
            // A wrong service code yields null rather than an exception or garbled text.
            assertNull(Decryptor.decrypt(encrypted, "code-2"));
            assertNull(Decryptor.decrypt("not encrypted", "code-1"));
        } finally {
            // The server is stopped and the temporary config deleted even when an assertion fails.
            server.stop();
            Files.delete(config);
        }
    }
}
