/*
 * Sets up each Robolectric test's surroundings and runs the main looper for code that answers on
 * other threads. setUp empties the backend, creates the application account from two environment
 * variables, registers the contacts and media providers under their authorities, sets the SIM
 * country and returns the verification server. Tests call setUp before anything else. idleUntil
 * polls a condition while draining the main looper, gives up after ten seconds and then fails the
 * test.
 */
package com.selnelia.huayumessenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;


import com.quickblox.server.StandInBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.MediaProvider;
import standin.VerificationServer;

/**
 * The host's part under Robolectric: the phone's providers and SIM, the verification server, and
 * the backend with the application account that its admin creates.
 */
public final class Host {

    public static VerificationServer setUp() {
        // The reset comes first, so each test starts from a backend holding only what this method
        // and the test itself add.
        StandInBackend.reset();
        StandInBackend.createUser(System.getenv("HUAYU_QB_URN"), System.getenv("HUAYU_QB_URP"), null, null);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        VerificationServer verificationServer = VerificationServer.startOnce();
        // Cleared on every call, so a test sees only its own requests.
        verificationServer.clear();
        return verificationServer;
    }

    /**
     * Runs the main looper until the condition holds, as the phone would while other threads
     * answer.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        boolean holds;
        // holds keeps the last check, so the assertion judges that check and does not call the
        // condition again. The 10 ms sleep gives the other threads time to move.
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs callbacks that were posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", holds);
    }
}
