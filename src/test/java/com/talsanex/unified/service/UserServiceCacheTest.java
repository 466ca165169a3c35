package com.talsanex.unified.service;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.model.Corridor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** UserService's copies of server data: in memory for ten minutes, on disk for when the server can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceCacheTest {

    private static final long MINUTE = 60_000;

    private BackendServer backend;

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    @Test
    public void corridorsComeFromMemoryForTenMinutesThenFromTheLastCopyWhenOffline() throws Exception {
        backend = MemberHome.startBackendAndSignUp();
        UserService service = UserService.getInstance();
        long now = System.currentTimeMillis();
        assertNull(service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getCorridors));

        List<Corridor> fetched = service.getCorridors(now, Corridor.ListDto::getCorridors).blockingGet();
        assertEquals(5, fetched.size());
        assertSame(fetched, service.getCachedCorridorListIfUpdated(now + 10 * MINUTE - 1, Corridor.ListDto::getCorridors));
        assertNull(service.getCachedCorridorListIfUpdated(now + 10 * MINUTE, Corridor.ListDto::getCorridors));
        assertEquals(1, service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getShareCorridors).size());

        // Offline: the memory copy whatever its age; a fresh one also gives the reverse corridor.
        backend.stop();
        assertSame(fetched, service.getCorridors(now + 60 * MINUTE, Corridor.ListDto::getCorridors).blockingGet());
        assertEquals(2, service.getReverseCorridor(now, fetched.get(0)).blockingGet().getId());

        // After a restart, offline: the copies on disk (corridors, and the accepted terms).
        AppTestSupport.resetSingletons();
        service = UserService.getInstance();
        assertEquals("Deep Ellum hub", service.getCorridors(now, Corridor.ListDto::getShareCorridors).blockingGet().get(0).getOriginAlias());
        assertNull(service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getCorridors));
        assertTrue(service.getNonAcceptedTos().isEmpty().blockingGet());
    }
}
