/*
 * Tests EOSManager the way Unity drives it. Each asynchronous call returns an id; once the main
 * looper has run, Unity is sent that id and getResult gives the payload. Covered here are
 * initialising without a client id, connecting the device user, creating, listing, joining and
 * leaving lobbies, and P2P packets that the local user sends to itself.
 */
package com.jalnorix.tech.eos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnorix.spaceland.extras.AppTest;

import org.junit.Test;

import java.time.Duration;

public class EOSManagerTest extends AppTest {

    private final EOSManager eos = EOSManager.getInstance();

    /**
     * Runs main-looper tasks due within the next 100 ms, so delayed posts run as well as immediate
     * ones.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void initialize(String clientId) {
        // Only the client id changes between tests; every other argument is fixed.
        eos.initialize("Pilot", "product", "sandbox", "deployment", clientId, "secret", false, 1);
    }

    /**
     * The create-lobby payload's result is an int that must be 0, unlike the connect payload,
     * whose result is a boolean.
     */
    private String lobby(String created) throws Exception {
        Object data = eos.getResult(created);
        assertEquals(0, field(data, "result"));
        return (String) field(data, "lobbyId");
    }

    @Test
    public void withoutIdsNothingTicks() {
        initialize("");
        // With an empty client id, connect still returns an id, but after a tick nothing is sent
        // and there is no result.
        String id = eos.connectEos();
        tick();

        assertNull(sent("_PPEOS_Callback_Connect"));
        assertNull(eos.getResult(id));
    }

    @Test
    public void connectLogsTheDeviceIn() throws Exception {
        initialize("client");
        String id = eos.connectEos();
        tick();

        assertEquals(id, sent("_PPEOS_Callback_Connect"));
        assertEquals(true, field(eos.getResult(id), "result"));
        assertTrue(eos.isLoggedIn());
        // The user id is 32 characters long.
        assertEquals(32, eos.getUserId().length());
        assertEquals("Pilot", eos.getPersonalName());
    }

    @Test
    public void lobbiesAreCreatedFoundJoinedAndLeft() throws Exception {
        initialize("client");
        eos.connectEos();
        tick();
        String first = eos.createLobby();
        // Both lobbies are created before one tick; sent() reports the last callback, which
        // belongs to the second lobby.
        String second = eos.createLobby();
        tick();
        assertEquals(second, sent("_PPEOS_Callback_CreateLobby"));
        String lobbyId = lobby(first);
        String season = "season " + lobbyId;
        // Both lobbies share this version, but only the first gets a userName. With a limit of 1,
        // the search must return just the first lobby.
        eos.setLobbyData(lobbyId, "version", season);
        eos.setLobbyData(lobbyId, "userName", "Pilot");
        eos.setLobbyData(lobby(second), "version", season);

        String list = eos.requestLobbyList(1, season);
        String none = eos.requestLobbyList(10, "season none");
        // An unknown lobby id must fail with a nonzero result.
        String join = eos.joinLobby("no such lobby");
        tick();

        Object[] found = (Object[]) eos.getResult(list);
        assertEquals(1, found.length);
        EOSManager.EOSLobbyDetails details = (EOSManager.EOSLobbyDetails) found[0];
        assertEquals(lobbyId, details.lobbyId);
        assertEquals("Pilot", details.userName);
        assertEquals(season, details.version);
        assertEquals(0, ((Object[]) eos.getResult(none)).length);
        assertEquals(join, sent("_PPEOS_Callback_JoinLobby"));
        assertNotEquals(0, field(eos.getResult(join), "result"));
        assertEquals(season, eos.getLobbyData(lobbyId, "version"));
        // The lobby's creator is its only member, at index 0.
        assertEquals(1, eos.getNumLobbyMembers(lobbyId));
        assertEquals(eos.getUserId(), eos.getLobbyMemberByIndex(lobbyId, 0));

        eos.leaveLobby(lobbyId, true);
        tick();
        // Leaving sends an update whose payload holds result 1 and the leaving user's id;
        // afterwards the lobby has no members.
        Object update = eos.getResult(sent("_PPEOS_Callback_UpdateLobby"));
        assertEquals(1, field(update, "result"));
        assertEquals(eos.getUserId(), field(update, "userId"));
        assertEquals(0, eos.getNumLobbyMembers(lobbyId));
    }

    @Test
    public void packetsComeBackToTheLocalUser() {
        initialize("client");
        eos.connectEos();
        tick();
        String me = eos.getUserId();
        // The local user is both ends of the session, so a sent packet can be read back at once
        // without a tick.
        assertTrue(eos.acceptP2PSessionWithUser(me, me));

        // A length of 5 sends only the first 5 of the 6 bytes.
        assertTrue(eos.sendP2PPacket(me, new byte[] {1, 2, 3, 4, 5, 6}, 5, me));
        EOSManager.EOSP2PData available = eos.isP2PPacketAvailable();
        assertTrue(available.success);
        assertEquals(5, available.size);
        // A read limit of 16, larger than the packet, returns the packet's 5 bytes, not a 16-byte
        // buffer.
        EOSManager.EOSP2PData whole = eos.readP2PPacket(16, me);
        assertEquals(me, whole.userId);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, whole.buffer);

        eos.sendP2PPacket(me, new byte[] {7, 8, 9}, 3, me);
        // A limit of 2 on a 3-byte packet cuts it to 2 bytes; the third byte is not left waiting,
        // since nothing is available afterwards.
        EOSManager.EOSP2PData cut = eos.readP2PPacket(2, me);
        assertEquals(2, cut.outSize);
        assertArrayEquals(new byte[] {7, 8}, cut.buffer);
        assertFalse(eos.isP2PPacketAvailable().success);
        assertTrue(eos.closeP2PSessionWithUser(me, me));

        // A connect request to an unknown user must send the failure callback with an empty
        // argument.
        eos.connectRequest("nobody");
        tick();
        assertEquals("", sent("_PPEOS_Callback_ConnectFailed"));
    }
}
