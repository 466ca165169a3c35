package com.talsanex.unified.service;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.NetworkLink;
import com.talsanex.unified.model.Corridor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * UserService's copies of server data: the corridor list (memory for ten minutes, then disk when
 * offline), the terms of service and the upcoming bookings.
 */
@RunWith(RobolectricTestRunner.class)
public class UserServiceCacheTest {

    private static final long MINUTE = 60_000;

    private BackendServer backend;
    private NetworkLink link;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        link = new NetworkLink(backend.getPort());
        MemberHome.signUp(backend);
    }

    @After
    public void tearDown() {
        link.close();
        AppTestSupport.stopBackend(backend);
    }

    @Test
    public void corridorsComeFromMemoryForTenMinutesThenFromTheLastCopyWhenOffline() throws Exception {
        UserService service = UserService.getInstance();
        long now = System.currentTimeMillis();
        assertNull(service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getCorridors));

        List<Corridor> fetched = service.getCorridors(now, Corridor.ListDto::getCorridors).blockingGet();
        assertEquals(5, fetched.size());
        assertSame(fetched, service.getCachedCorridorListIfUpdated(now + 10 * MINUTE - 1, Corridor.ListDto::getCorridors));
        assertNull(service.getCachedCorridorListIfUpdated(now + 10 * MINUTE, Corridor.ListDto::getCorridors));
        assertEquals(1, service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getShareCorridors).size());

        // Offline: the memory copy whatever its age; a fresh one also answers the reverse corridor.
        link.setUp(false);
        assertSame(fetched, service.getCorridors(now + 60 * MINUTE, Corridor.ListDto::getCorridors).blockingGet());
        assertEquals(2, service.getReverseCorridor(now, fetched.get(0)).blockingGet().getId());

        // After a restart, offline: the copy on disk.
        AppTestSupport.resetSingletons();
        service = UserService.getInstance();
        List<Corridor> stored = service.getCorridors(now, Corridor.ListDto::getShareCorridors).blockingGet();
        assertEquals("Deep Ellum hub", stored.get(0).getOriginAlias());
        assertNull(service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getCorridors));

        link.setUp(true);
        List<Corridor> refreshed = service.getCorridors(now, Corridor.ListDto::getCorridors).blockingGet();
        assertNotSame(fetched, refreshed);
        assertSame(refreshed, service.getCachedCorridorListIfUpdated(now, Corridor.ListDto::getCorridors));
    }

    @Test
    public void termsAndUpcomingBookingsAreServedFromStoredCopiesOffline() throws Exception {
        // Sign-up accepted the terms; after a restart, offline, the stored cards still say so.
        AppTestSupport.resetSingletons();
        link.setUp(false);
        assertTrue(UserService.getInstance().getNonAcceptedTos().isEmpty().blockingGet());

        // Bookings: only a network answer opens the five-minute window of the stored list.
        UserService.getInstance().getUpcomingPersistedBookingsIfRecentUpdate().test()
                .awaitDone(10, TimeUnit.SECONDS).assertError(IOException.class);
        link.setUp(true);
        assertEquals(0, UserService.getInstance().getUpcomingBookings().blockingGet().size());
        link.setUp(false);
        assertEquals(0, UserService.getInstance().getUpcomingPersistedBookingsIfRecentUpdate().blockingGet().size());
    }
}
