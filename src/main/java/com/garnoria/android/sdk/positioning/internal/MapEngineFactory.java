/*
 * Hands out one shared MapEngine kept in a static field, building it by reflectively calling
 * NativeMapEngine's static Create(Context, Map) with a shared parameter map; foreground-service
 * mode stores an EngineServiceWrapper instead.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/*
 Factory class. Access to the MapEngine is done through this class.
 */
class MapEngineFactory {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_FOREGROUND_SERVICE = 1;

    private static String engineClassName = "wherami.lbs.sdk.core.NativeMapEngine";
    private static final Map engineParams = new HashMap<>();
    private static MapEngine engineInstance;

    public static MapEngine Create(Context context) {
        return Create(context, MODE_NORMAL);
    }

    public static MapEngine Create(Context context, int mode) {
        try {
            // Only a held engine whose exact class is NativeMapEngine is reused, and then mode is
            // ignored; any other held engine is rebuilt on each call.
            if (engineInstance == null || engineInstance.getClass() != NativeMapEngine.class) {
                Method method = NativeMapEngine.class.getMethod("Create", Context.class, Map.class);
                MapEngine instance = (MapEngine) method.invoke(null, context, engineParams);
                // Mode 0 stores the reflected engine, any odd mode stores the wrapper, and a mode
                // such as 2 stores nothing and returns the previous engine, possibly null.
                if(mode == MODE_NORMAL) {
                    engineInstance = instance;
                } else if ((mode & MODE_FOREGROUND_SERVICE) > 0) {
                    // This entry stays in the shared map, so later reflective Create calls receive
                    // it too.
                    engineParams.put("EngineServiceWrapper.engineClassName", "com.garnoria.android.sdk.positioning.internal.NativeMapEngine");
                    engineInstance = EngineServiceWrapper.create(context, engineParams);
                }
            }
            return engineInstance;
        } catch (NoSuchMethodException nsme) {
            Log.e("MapEngineFactory", "Not a valid engine: " + engineClassName);
        } catch (IllegalAccessException iae) {
            Log.e("MapEngineFactory", "Illegal access to: " + engineClassName);
        } catch (InvocationTargetException ite) {
            Log.e("MapEngineFactory", "Engine invocation failed: " + engineClassName, ite.getTargetException());
        }
        return engineInstance;
    }
}
