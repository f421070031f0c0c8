// Stand-in for Capacitor's bridge (not served here): loads the registered plugins and hands them the web
// side's calls by plugin name and method name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The web side's pluginName.methodName(options); the returned call settles now or later. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            // The method runs at once on the calling thread, unlike Capacitor, whose bridge posts
            // each plugin call to its own background handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause()));
        }
        return call;
    }
}
