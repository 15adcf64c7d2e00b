package org.torvatro.game;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the process environment, which Robolectric does not keep: Os.setenv and Os.getenv
 * use this map, so the native side's stand-in reads what the app published.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowEnvironment extends ShadowLinux {
    /**
     * Values live only in this map, cleared by the resetter, where Os.setenv changes the actual
     * process environment.
     */
    private static final Map<String, String> VARIABLES = new ConcurrentHashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) VARIABLES.put(name, value); else VARIABLES.putIfAbsent(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return VARIABLES.get(name);
    }

    @Resetter
    public static void reset() {
        VARIABLES.clear();
    }
}
