/*
 * Handles the reply to the configuration request. A successful body is parsed as JSON and its
 * result is decrypted with the engine's decryptKey. The decrypted text is saved as the engine's
 * config file in the app files directory, then parsed again as ServiceConfig to replace the
 * engine's indoor key and secret. After any received response, ResetDetectionTask is posted to the
 * engine's main handler; a failed call only logs and posts ResetStartDetectionEvent, with no
 * restart.
 */
package app.location;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.util.Log;

import com.zenmeria.zeelosdk.lite.location.event.ResetStartDetectionEvent;
import com.zenmeria.zeelosdk.lite.location.model.CoordinateEncryptedConfig;
import com.zenmeria.zeelosdk.lite.location.model.ServiceConfig;
import com.google.gson.Gson;

import crypto.Decryptor;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ConfigResponseCallback implements Callback {
    public final MeldeliaLocationEngine engine;

    public ConfigResponseCallback(MeldeliaLocationEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e("EngineManager", "onFailure():" + e.getMessage());
        EventBus.getDefault().post(new ResetStartDetectionEvent());
    }

    @Override
    public final void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            try {
                CoordinateEncryptedConfig encryptedConfig = new Gson().fromJson(response.body().string(), CoordinateEncryptedConfig.class);
                // A null parse or any nonzero error code skips decryption, leaving the saved file
                // and the credentials as they were.
                if (encryptedConfig != null && encryptedConfig.getErrorCode() == 0) {
                    String decrypted = Decryptor.decrypt(encryptedConfig.getResult(), engine.decryptKey);
                    if (decrypted != null) {
                        try {
                            File filesDir = engine.context.getFilesDir();
                            File file = new File(filesDir, engine.configFileName);
                            // Append is false, so each good response overwrites the file. If
                            // writing throws, the ServiceConfig parse below is skipped too.
                            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                            fileOutputStream.write(decrypted.trim().getBytes("UTF-8"));
                            fileOutputStream.close();
                            ServiceConfig serviceConfig = new Gson().fromJson(decrypted.trim(), new ServiceConfigTypeToken().getType());
                            // Without AlriRexVo, the earlier key and secret stay in use.
                            if (!(serviceConfig == null || serviceConfig.getAlriRexVo() == null)) {
                                engine.indoorKey = serviceConfig.getAlriRexVo().getKey();
                                engine.indoorSecret = serviceConfig.getAlriRexVo().getSecret();
                            }
                        } catch (Exception e) {
                            Log.e("EngineManager", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("EngineManager", e.getMessage());
                e.printStackTrace();
            }
        }
        // Runs even when parsing or decryption failed above, so the restart uses whatever
        // credentials the engine holds now.
        engine.mainHandler.post(new ResetDetectionTask(this));
    }
}
