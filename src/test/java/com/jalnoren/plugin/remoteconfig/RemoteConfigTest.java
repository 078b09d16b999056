/*
 * Robolectric tests of the remote-config module, which they get from AppModuleManager under
 * AppModuleName.RemoteConfig. The remote values live in a properties file named by the system
 * property firebase.remoteconfig.file. That file is written once, before any App starts, so the
 * start-up fetch reads it. Tests drain the main looper before reading results, because fetch
 * completion arrives through it. They also change shared state: App's debug flag,
 * FirebaseConfigManager.firebaseConfig and the property itself.
 */
package com.jalnoren.plugin.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnoren.app.App;
import com.jalnoren.base.constants.AppModuleName;
import com.jalnoren.plugins.interfaces.IFireBaseRemoteConfig;
import com.ralbetec.jalnoren.baseservice.AppModuleManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * callbacksByModuleName points this property at a file that does not exist, to make one fetch
     * fail.
     */
    private static final String VALUES_FILE = "firebase.remoteconfig.file";
    private static File values;

    /** The remote values, set before App starts and fetches them. */
    @BeforeClass
    public static void writeValues() throws Exception {
        values = File.createTempFile("remote-config", ".properties");
        // Keys carry the "jalnoren_common_" prefix that the getters add:
        // getStringConfig("wall_view_config") reads jalnoren_common_wall_view_config, or in debug
        // the "_test" key. That key holds {"rows":1}, so the two can be told apart.
        Files.writeString(values.toPath(), "jalnoren_common_switch_rate=true\n"
                + "jalnoren_common_wall_view_config={\"rows\":3}\n"
                + "jalnoren_common_wall_view_config_test={\"rows\":1}\n");
        // Set in @BeforeClass because the App's start-up fetch happens before any test method body
        // runs.
        System.setProperty(VALUES_FILE, values.getPath());
    }

    @AfterClass
    public static void dropValues() {
        // Runs after all tests of the class, so later classes' apps don't fetch from this file.
        System.clearProperty(VALUES_FILE);
        values.delete();
    }

    private static IFireBaseRemoteConfig module() {
        return AppModuleManager.get().getModule(AppModuleName.RemoteConfig);
    }

    /** The App's start fetched the values; they and the XML defaults land in CommonConfig, saved. */
    @Test
    public void startSyncsFetchedValuesIntoCommonConfig() {
        // Drains the main looper so the fetch result is delivered and CommonConfig is saved before
        // it is read.
        ShadowLooper.idleMainLooper();
        String saved = App.get().getSharedPreferences("jalnoren_common_config", 0).getString("config", "");
        assertTrue(saved, saved.contains("\"switchRate\":true"));
        // wallViewConfig is saved as a string holding JSON text, so its quotes appear escaped
        // inside the saved JSON.
        assertTrue(saved, saved.contains("\"wallViewConfig\":\"{\\\"rows\\\":3}\""));
        // 60 is not in the values file, so it can only come from the defaults.
        assertTrue(saved, saved.contains("\"interstitialInterval\":60"));
    }

    /** Getters read prefixed keys, the "_test" ones in debug, and give null before Firebase is set up. */
    @Test
    public void gettersReadPrefixedKeys() {
        IFireBaseRemoteConfig config = module();
        assertEquals("{\"rows\":3}", config.getStringConfig("wall_view_config"));
        // interstitial_interval_seconds_show is not in the values file either; the 60 comes from
        // the defaults.
        assertEquals(Long.valueOf(60), config.getLongConfig("interstitial_interval_seconds_show"));
        assertTrue(config.getBooleanConfig("switch_rate"));
        // From here on, the getter reads jalnoren_common_wall_view_config_test.
        App.get().debug = true;
        assertEquals("{\"rows\":1}", config.getStringConfig("wall_view_config"));
        // With no Firebase instance the getters give null rather than a default.
        FirebaseConfigManager.firebaseConfig = null;
        assertNull(config.getStringConfig("wall_view_config"));
    }

    /** A callback added after the fetch gets true at once, then later results (false on a failed fetch), none once removed. */
    @Test
    public void callbacksByModuleName() {
        ShadowLooper.idleMainLooper();
        List<Boolean> results = new ArrayList<>();
        // The fetch has already succeeded, so adding the callback calls it with true at once.
        module().addRemoteConfigCallback("game", results::add);
        assertEquals(List.of(true), results);
        // Points the fetch at a missing file so it fails; the finally restores the path even if
        // the fetch throws.
        System.setProperty(VALUES_FILE, values.getPath() + ".missing");
        try {
            FirebaseConfigManager.getInstance().fetchRemoteConfig();
            ShadowLooper.idleMainLooper();
        } finally {
            System.setProperty(VALUES_FILE, values.getPath());
        }
        assertEquals(List.of(true, false), results);
        module().removeRemoteConfigCallback("game");
        // This fetch succeeds, but "game" has been removed, so the list stays at true, false.
        FirebaseConfigManager.getInstance().fetchRemoteConfig();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true, false), results);
    }
}
