package com.garnoria.android.sdk.positioning.internal.offlineclient;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.InfoReader;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.MapConstraint;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.pathFinding.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Offline version of the indoor positioning and navigation components
 */
public class Client {

    /**
     * Set only by the URL overload of Configure; the other overload leaves it unchanged.
     */
    private static URI serverUri;
    private static String siteName;
    private static String dataVersion;
    /**
     * The name/ID of the current site, set by {@link #Configure(String, String, Context)}
     * or {@link #Configure(Context, String)}.
     * Will return null if neither method is called.
     *
     * @return The name/ID of the current site
     */
    public static String GetSiteName()
    {
        return siteName;
    }
    /**
     * Every Configure call that finds a data version notifies these listeners, in insertion order.
     */
    private static final Collection<SiteSwitchListener> siteSwitchListeners = new LinkedList<>();

    /**
     * Configures the server URL and the current site, then loads the site's data if present.
     *
     * @param url The URL of the server
     * @param siteName The name/ID of the current site
     * @param context Supply application context
     * @throws StreamCorruptedException When the database format is not supported by this library
     * @throws URISyntaxException When the supplied url is invalid
     */
    public static void Configure(String url, String siteName, Context context) throws StreamCorruptedException, URISyntaxException {
        // Built before any field is assigned, so an invalid url throws URISyntaxException and
        // leaves the previous site and paths in place.
        serverUri = new URI(url + "/");
        Client.siteName = siteName;
        Settings.Site.currentSiteId = siteName;
        // Up to SDK 31 the database goes in an app-private directory from getDir; later it goes in
        // a subfolder of the files directory. The trailing "/" lets a site name be appended
        // directly, as readDataVersion does.
        Settings.Paths.database = ((Build.VERSION.SDK_INT <= 31)? context.getDir(context.getResources().getString(R.string.data_path), Context.MODE_PRIVATE)
                :new File(context.getFilesDir(), context.getResources().getString(R.string.data_path))).getAbsolutePath()+"/";
        Logger.d("com.garnoria.android.sdk.Client",
                "Configure db: " + Settings.Paths.database);

        // Runs after the site and database path are already switched, so a SecurityException here
        // leaves them pointing at the new site with nothing loaded.
        checkPermissions(context);

        dataVersion = loadDataVersion(context);

        // A null version means version.json could not be read. In that case no listener is called
        // and no module is reloaded, but the site name has still changed.
        if(dataVersion != null){
            // Pre-switch fires before the modules reload. Post-switch fires only if initModules
            // returns, so an unsupported format ends the switch with no post notification.
            for(SiteSwitchListener siteSwitchListener : siteSwitchListeners) {
                siteSwitchListener.onPreSiteSwitch(siteName);
            }

            initModules(context);

            for(SiteSwitchListener siteSwitchListener : siteSwitchListeners) {
                siteSwitchListener.onPostSiteSwitched(siteName);
            }
        }
    }

    /**
     * Collects every missing permission and throws one SecurityException listing them all,
     * comma-separated. BLUETOOTH and BLUETOOTH_ADMIN are replaced by BLUETOOTH_SCAN whatever the
     * SDK level.
     */
    private static void checkPermissions(Context context) {
        ArrayList<String> permissionCheckList = new ArrayList<>(
                List.of(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN));

        permissionCheckList.add(Manifest.permission.BLUETOOTH_SCAN);
        permissionCheckList.remove(Manifest.permission.BLUETOOTH);
        permissionCheckList.remove(Manifest.permission.BLUETOOTH_ADMIN);


        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String perm : permissionCheckList) {
            if(perm.equals(Manifest.permission.POST_NOTIFICATIONS))
                continue;

            int status = context.checkSelfPermission(perm);
            if(status != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(perm);
            }
        }
        if(!missingPermissions.isEmpty()){
            throw new SecurityException("Missing Permission: "+ TextUtils.join(",", missingPermissions));
        }
    }

    /**
     * Reads "<database><name>/version.json" and returns its "data_version" value, skipping other
     * keys. A missing file or malformed JSON returns null, and so does a missing key.
     */
    private static String readDataVersion(String name, Context context){
        try {
            String versionFile = Settings.Paths.database + name + "/version.json";
            Log.i("com.garnoria.android.sdk.Client", versionFile);
            FileInputStream fis = new FileInputStream(versionFile);
            JsonReader reader = new JsonReader(new InputStreamReader(fis));

            reader.beginObject();
            String dataVersion = null;
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("data_version")) {
                    dataVersion = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            return dataVersion;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Uses the files directory of the supplied context as the database location
     * and loads the data of the given site if present.
     *
     * @param context Supply application context
     * @param name The name/ID of the site
     * @throws StreamCorruptedException When the database format is not supported by this library
     */
    public static void Configure(Context context, String name) throws StreamCorruptedException {
        // Unlike the URL overload, this sets no server URI and uses the files directory root as
        // the database path.
        siteName = name;
        Settings.Site.currentSiteId = siteName;
        Settings.Paths.database = context.getFilesDir().getAbsolutePath() + "/";
        Logger.d("33DB", "Configure db: "
                + Settings.Paths.database);

        checkPermissions(context);

        dataVersion = loadDataVersion(context);

        if(dataVersion != null){
            for(SiteSwitchListener siteSwitchListener : siteSwitchListeners) {
                siteSwitchListener.onPreSiteSwitch(siteName);
            }

            initModules(context);

            for(SiteSwitchListener siteSwitchListener : siteSwitchListeners) {
                siteSwitchListener.onPostSiteSwitched(siteName);
            }
        }
    }

    /**
     * For status flag reporting only. Value is set after calling
     * {@link #Configure(String, String, Context)} or
     * {@link #Configure(Context, String)}
     *
     * @return Current data version
     */
    public static String GetDataVersion(){
        return dataVersion;
    }

    /**
     * Use this method if you want to change certain static configuration fields of the library,
     * e.g. those under {@link Settings}.
     *
     * @param parameters The configurations to change, keyed as "fully.qualified.ClassName:fieldName"
     */
    public static void ConfigExtra(Map<String,Object> parameters)
    {
        // A key must contain exactly one colon. For example, "a.b.Settings:x" gives class
        // "a.b.Settings" and field "x". Any other key is logged and skipped.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String[] classToField = entry.getKey().split(":");
            if(classToField.length != 2) {
                Log.e("com.garnoria.android.sdk.Client", "Invalid key format: " + entry.getKey());
                continue;
            }
            try {
                // getDeclaredField finds only fields declared on that exact class, not inherited
                // ones.
                Field field = Class.forName(classToField[0]).getDeclaredField(classToField[1]);
                field.setAccessible(true);
                // The target object is null, so only static fields can be set this way.
                field.set(null, entry.getValue());
            } catch (ClassNotFoundException e) {
                Log.e("com.garnoria.android.sdk.Client",
                        "Not applying option: " + entry.toString() + ". Class not found.");
            } catch (NoSuchFieldException e) {
                Log.e("com.garnoria.android.sdk.Client",
                        "Not applying option: " + entry.toString() + ". Field not found.");
            } catch (IllegalAccessException e) {
                Log.e("com.garnoria.android.sdk.Client",
                        "Not applying option: " + entry.toString() + ". Illegal access.");
            }

        }
    }

    /**
     * The format check runs right after the info file is read, so an unsupported format throws
     * before the other modules build on a half-read site.
     */
    private static void initModules(Context context) throws StreamCorruptedException{
        InfoReader.init();
        if(!InfoReader.checkIfFormatCorrect())
            throw new StreamCorruptedException("Unknown database format");
        Settings.Site.init();
        MapConstraint.init();
        PathFinder.init();
    }

    private static String loadDataVersion(Context context){
        return readDataVersion(siteName, context);
    }

    public interface SiteSwitchListener {
        void onPreSiteSwitch(String siteName);
        void onPostSiteSwitched(String siteName);
    }
    public interface DataUpdateQueryCallback {
        void onLatestVersion();
        void onUpdateAvailable(String version);
        void onQueryFailed(Exception e);
    }


}
