/*
 * Tests SBRemoteConfig loading and SBAPIReceiverService.init against a Firebase database. Helpers
 * initialise FirebaseApp once, write values and wait for them, load a config through a future, and
 * poll the main looper for started services. Each test first writes or deletes the node at CONFIG,
 * so its result does not depend on earlier tests.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.lordevia.api.receiver.SBAPIReceiverService;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs the Firebase stand-in, which stubs/run.sh starts. The app's part, initialising
 * FirebaseApp, is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class SBRemoteConfigTest
{
    static final String CONFIG = "sb_remote_config/sb_api_key_placeholder";
    Application app = RuntimeEnvironment.getApplication();

    /**
     * initializeApp throws if a default app already exists, hence the check. The access token
     * never expires, so no refresh is needed, and the URL comes from the firebase.url property.
     * The handle is also stored in the library's static field.
     */
    static FirebaseDatabase database()
    {
        if (FirebaseApp.getApps().isEmpty())
            FirebaseApp.initializeApp(FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.create(new AccessToken("owner", new Date(Long.MAX_VALUE))))
                    .setDatabaseUrl(System.getProperty("firebase.url")).build());
        return SBAPIReceiverService.firebaseDatabase = FirebaseDatabase.getInstance();
    }

    static void write(String path, Object value) throws Exception
    {
        // Blocks for up to 10 s until the write is acknowledged, so a later read sees it; a null
        // value deletes the node.
        database().getReference(path).setValueAsync(value).get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper until the next intent is there, for 10 s at most.
     */
    static Intent await(Supplier<Intent> next) throws InterruptedException
    {
        Intent intent = next.get();
        for (int i = 0; intent == null && i < 200; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = next.get();
        }
        return intent;
    }

    SBRemoteConfig load() throws Exception
    {
        CompletableFuture<SBRemoteConfig> loaded = new CompletableFuture<>();
        // The listener completes the future from Firebase's thread; get throws TimeoutException if
        // nothing arrives in 10 s.
        new SBRemoteConfig(loaded::complete).init(app);
        return loaded.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void storedConfigReachesTheListener() throws Exception
    {
        write(CONFIG, Map.of("appId", "app-1", "geofencing", true, "notificationInterval", 7000));
        SBRemoteConfig config = load();
        assertEquals("app-1", config.getAppId());
        assertTrue(config.isGeofencing());
        assertEquals(7000, config.getNotificationInterval());
        // The stored map has no company id, and the loaded config reports it as an empty string.
        assertEquals("", config.getCompanyId());
    }

    @Test
    public void missingConfigGivesNull() throws Exception
    {
        write(CONFIG, null);
        assertNull(load());
    }

    @Test
    public void initStartsGeofencingOrTheSBServiceAsTheConfigSays() throws Exception
    {
        write(CONFIG, Map.of("appId", "app-1", "geofencing", true));
        SBAPIReceiverService.init(app);
        assertEquals(SBGeofencing.class.getName(), await(shadowOf(app)::getNextStartedService).getComponent().getClassName());
        assertEquals("app-1", SBAPIReceiverService.remoteConfig.getAppId());

        write(CONFIG, Map.of("appId", "app-1", "geofencing", false));
        SBAPIReceiverService.init(app);
        assertEquals(SBAPIReceiverService.class.getName(), await(shadowOf(app)::getNextStartedService).getComponent().getClassName());
    }

    @Test
    public void initWithoutConfigStartsNothing() throws Exception
    {
        write(CONFIG, null);
        // A non-null stale value lets the loop below detect when the listener replaces it with
        // null.
        SBAPIReceiverService.remoteConfig = new SBRemoteConfig("", "stale", 0, true, false, false);
        SBAPIReceiverService.init(app);
        for (int i = 0; SBAPIReceiverService.remoteConfig != null && i < 200; i++)
            Thread.sleep(50);
        assertNull(SBAPIReceiverService.remoteConfig);
        // Runs anything init posted, then checks that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
