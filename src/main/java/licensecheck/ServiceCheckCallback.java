package licensecheck;

import B.Request;

import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The map SDK's licence reply: isLicensePass becomes true only for errorCode 0 and a result entry
 * of the request's service code that is validated (the last such entry decides), as the location
 * SDK's ValidationCallback reads it.
 */
public final class ServiceCheckCallback implements Callback {
    public final Request holder;

    public ServiceCheckCallback(Request holder) {
        this.holder = holder;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (holder.listener != null) {
            MeldeliaMapSDK.isLicensePass = false;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean validated = false;
        if (response.isSuccessful()) {
            Map<String, Object> reply = (Map<String, Object>) holder.extra.fromJson(response.body().string(), Object.class);
            List<Map<String, Object>> services = (List<Map<String, Object>>) reply.get("result");
            if (((Double) reply.get("errorCode")).intValue() == 0 && services != null) {
                for (Map<String, Object> service : services) {
                    if (holder.code.equals(service.get("serviceCode"))) {
                        validated = Boolean.TRUE.equals(service.get("validated"));
                    }
                }
            }
        }
        if (holder.listener != null) {
            MeldeliaMapSDK.isLicensePass = validated;
        }
    }
}
