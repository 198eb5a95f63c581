/*
 * Checks SessionPreferences against the application's storage. Values written through one instance
 * are read back by a new one. The session token comes from SessionTokenCache when the cache holds
 * a non-empty value and from storage otherwise. The unique id survives the clearing of its static
 * copy.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.utils.SessionTokenCache;

import com.beldario.captain.AppTestCase;

import org.junit.Test;

public class SessionPreferencesTest extends AppTestCase {

    @Test
    public void valuesRoundTripThroughStorage() {
        SessionPreferences session = new SessionPreferences(context);
        assertFalse(session.isInTrip());
        session.setUid("u1");
        session.setInstanceId("iid");
        session.setInTrip(true);
        SessionPreferences later = new SessionPreferences(context);
        assertEquals("u1", later.getUid());
        assertEquals("iid", later.getInstanceId());
        assertTrue(later.isInTrip());
        session.setUid(null);
        // A null uid reads back as an empty string, even through the instance created before the
        // change.
        assertEquals("", later.getUid());
    }

    @Test
    public void tokenIsCachedAndFallsBackToStorage() {
        new SessionPreferences(context).setSessionToken("t1");
        assertEquals("t1", SessionTokenCache.sessionToken);
        // With the cache cleared, the token is read from storage, and the read fills the cache
        // again.
        SessionTokenCache.sessionToken = null;
        assertEquals("t1", new SessionPreferences(context).getSessionToken());
        assertEquals("t1", SessionTokenCache.sessionToken);
        SessionTokenCache.sessionToken = "t2";
        assertEquals("t2", new SessionPreferences(context).getSessionToken());
        // An empty cached token counts as missing, so the stored value wins.
        SessionTokenCache.sessionToken = "";
        assertEquals("t1", new SessionPreferences(context).getSessionToken());
        new SessionPreferences(context).setSessionToken(null);
        SessionTokenCache.sessionToken = null;
        assertEquals("", new SessionPreferences(context).getSessionToken());
    }

    @Test
    public void uniqueIdStaysTheSameAfterARestart() {
        SessionPreferences.uniqueId = null;
        try {
            String id = new SessionPreferences(context).getUniqueId();
            assertEquals(36, id.length());
            assertEquals(id, new SessionPreferences(context).getUniqueId());
            SessionPreferences.uniqueId = null;
            // After the static copy is cleared, the same 36-character id comes back, so it is kept
            // in storage and not generated again.
            assertEquals(id, new SessionPreferences(context).getUniqueId());
        } finally {
            SessionPreferences.uniqueId = null;
        }
    }
}
