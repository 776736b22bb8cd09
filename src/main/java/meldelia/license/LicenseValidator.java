package meldelia.license;

import B.P0_2;

import F9.E_2;
import F9.F_2;
import F9.I_2;
import F9.J_2;

import J9.q_2;

import L0.t_2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zenmeria.zeelosdk.lite.location.Configure;
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationManager;
import com.google.gson.j_2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Runs a two-step check. validateAppSignature posts the app id and signing fingerprint, and a
 * passing reply triggers validateLicense for the service code in version. If locationManager is
 * null, results are dropped and the second step never starts.
 */
public final class LicenseValidator {

    public final j_2 gson = new j_2();
    /**
     * This is sent as the only service code, and the license reply is matched against it.
     */
    public final String version = "1.1";
    public final Context context;
    public String baseUrl = "";
    public String apiKey = "";
    public MeldeliaLocationManager locationManager;

    public LicenseValidator(Context context, String apiKey) {
        this.context = context;
        // The endpoint paths below are appended with no separator, so this base must end in '/'.
        this.baseUrl = Configure.getEndPoint2();
        this.apiKey = apiKey;
    }

    public synchronized void validateAppSignature() {

        final String validationUrl = baseUrl + "api/meldelia-api/licenseApp/validation";

        E_2 cfg = new E_2();
        cfg.a(60L);
        cfg.b(60L);
        cfg.c();
        cfg.f = true;
        F_2 client = new F_2(cfg);

        String appId = context.getApplicationContext().getPackageName();
        // getSignature returns null on any failure; the request is still sent.
        String keyStore = getSignature();
        HashMap<String, String> map = new HashMap<>();
        map.put("apiKey", apiKey);
        map.put("appId", appId);
        map.put("keyStore", keyStore);
        map.put("type", "0");
        String json = gson.h(map, new StringMapTypeToken().getType());

        I_2 body = J_2.c(t_2.h("application/json; charset=utf-8"), json);

        A2.b requestBuilder = new A2.b(1);
        requestBuilder.D(body);
        requestBuilder.K(validationUrl);
        P0_2 request = new P0_2(requestBuilder);

        q_2 call = new q_2(client, request);
        // ValidationCallback in mode 0 handles the reply and may chain into validateLicense.
        call.c(new ValidationCallback(this, 0));
    }

    /**
     * Package-private so that ValidationCallback can call it after a passed signature check.
     */
    synchronized void validateLicense() {

        final String validateLicense = baseUrl + "api/meldelia-api/license/check/service";

        E_2 cfg = new E_2();
        cfg.a(60L);
        cfg.b(60L);
        cfg.c();
        cfg.f = true;
        F_2 client = new F_2(cfg);

        HashMap<String, Object> map = new HashMap<>();
        // The service code is sent as a one-element array, not a plain string.
        String[] serviceCode = new String[]{version};
        map.put("apiKey", apiKey);
        map.put("serviceCode", serviceCode);
        String json = gson.h(map, new ObjectMapTypeToken().getType());

        I_2 body = J_2.c(t_2.h("application/json; charset=utf-8"), json);

        A2.b requestBuilder = new A2.b(1);
        requestBuilder.D(body);
        requestBuilder.K(validateLicense);
        P0_2 request = new P0_2(requestBuilder);

        q_2 call = new q_2(client, request);
        call.c(new ValidationCallback(this, 1));
    }

    /**
     * Returns the SHA-256 of the first signing certificate as colon-separated uppercase hex, e.g.
     * bytes 0x0A, 0xFF give "0A:FF". A 32-byte digest gives 95 characters. Any exception yields
     * null.
     */
    private String getSignature() {

        String result;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            Signature signature = packageInfo.signatures[0];
            byte[] bytes = signature.toByteArray();
            byte[] fingerprint = MessageDigest.getInstance("SHA256").digest(bytes);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < fingerprint.length; i++) {
                // Masking stops sign extension, so byte -1 becomes "FF" rather than "FFFFFFFF".
                String _s = Integer.toHexString(0x000000FF & fingerprint[i]).toUpperCase(Locale.US);
                // Pads single digits, so 0x0A becomes "0A", not "A".
                if (_s.length() == 1) {
                    s.append("0");
                }
                s.append(_s).append(":");
            }
            String _s = s.toString();
            // Drops the trailing colon. The digest is never empty, so the string holds at least
            // one colon.
            result = _s.substring(0, _s.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
