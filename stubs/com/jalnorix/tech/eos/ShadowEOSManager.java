/*
 * Stand-in for the native Epic Online Services libraries EOSSDK and native-lib (not the real
 * service): a Robolectric shadow of EOSManager's native methods for one local user on this device.
 * Calls queue their results, and Tick delivers them through EOSManager's On* methods. Lobbies live
 * in memory; P2P packets loop back to this device.
 */
package com.jalnorix.tech.eos;

import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

@Implements(EOSManager.class)
public class ShadowEOSManager {

    // EOS_EResult values
    private static final int EOS_Success = 0;
    private static final int EOS_InvalidUser = 3;
    private static final int EOS_NotFound = 18;
    // EOS_ELobbyMemberStatus values
    private static final int MEMBER_JOINED = 0;
    private static final int MEMBER_LEFT = 1;

    @RealObject
    private EOSManager realObject;

    private final Queue<Runnable> pending = new ArrayDeque<>();
    private final Map<String, Lobby> lobbies = new LinkedHashMap<>();
    private final Queue<EOSManager.EOSP2PData> packets = new ArrayDeque<>();
    private final Set<String> sessions = new HashSet<>();
    private String userId;
    private boolean loggedIn;

    private static class Lobby {
        final List<String> members = new ArrayList<>();
        final Map<String, String> data = new HashMap<>();
    }

    public ShadowEOSManager() {
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Implementation
    public void PassMainActivityInstance() {
        // Nothing to do: no native side needs the activity.
    }

    @Implementation
    public boolean InitializeSDK(String absolutePath) {
        return !TextUtils.isEmpty(absolutePath);
    }

    @Implementation
    public boolean CreatePlatform(String productId, String sandboxId, String deploymentId, String clientId, String clientSecret, boolean bIsServer, int tickSeconds) {
        for (String value : new String[] {productId, sandboxId, deploymentId, clientId, clientSecret}) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    public void Tick() {
        for (Runnable result; (result = pending.poll()) != null; ) {
            result.run();
        }
    }

    @Implementation
    public boolean IsLoggedIn() {
        return loggedIn;
    }

    @Implementation
    public String GetUserId() {
        return loggedIn ? userId : null;
    }

    @Implementation
    public void ConnectEos(String deviceModel, String callbackId) {
        // Login always succeeds and the device model goes unused, whereas the real service can
        // report a failed connect.
        if (userId == null) {
            userId = newId();
        }
        pending.add(() -> {
            loggedIn = true;
            realObject.OnEOSConnect(callbackId, true);
        });
    }

    @Implementation
    public void CreateLobby(String callbackId) {
        if (!loggedIn) {
            pending.add(() -> realObject.OnCreateLobby(callbackId, EOS_InvalidUser, null));
            return;
        }
        pending.add(() -> {
            String lobbyId = newId();
            Lobby lobby = new Lobby();
            lobby.members.add(userId);
            lobbies.put(lobbyId, lobby);
            realObject.OnCreateLobby(callbackId, EOS_Success, lobbyId);
        });
    }

    @Implementation
    public void JoinLobby(String lobbyId, String callbackId) {
        if (!loggedIn) {
            pending.add(() -> realObject.OnJoinLobby(callbackId, EOS_InvalidUser, lobbyId));
            return;
        }
        pending.add(() -> {
            Lobby lobby = lobbies.get(lobbyId);
            if (lobby == null) {
                realObject.OnJoinLobby(callbackId, EOS_NotFound, lobbyId);
                return;
            }
            boolean joined = !lobby.members.contains(userId);
            if (joined) {
                lobby.members.add(userId);
            }
            realObject.OnJoinLobby(callbackId, EOS_Success, lobbyId);
            if (joined) {
                realObject.OnUpdateLobby(MEMBER_JOINED, userId);
            }
        });
    }

    @Implementation
    public void LeaveLobby(String lobbyId, boolean bAttemptToGracefullyLeave) {
        pending.add(() -> {
            Lobby lobby = lobbies.get(lobbyId);
            if (lobby == null || !lobby.members.remove(userId)) {
                return;
            }
            if (lobby.members.isEmpty()) {
                lobbies.remove(lobbyId);
            }
            realObject.OnUpdateLobby(MEMBER_LEFT, userId);
        });
    }

    @Implementation
    public void SetLobbyData(String lobbyId, String key, String value) {
        Lobby lobby = lobbies.get(lobbyId);
        if (lobby != null) {
            lobby.data.put(key, value);
        }
    }

    @Implementation
    public String GetLobbyData(String lobbyId, String dataKey) {
        Lobby lobby = lobbies.get(lobbyId);
        return lobby == null ? null : lobby.data.get(dataKey);
    }

    @Implementation
    public int GetNumLobbyMembers(String lobbyId) {
        Lobby lobby = lobbies.get(lobbyId);
        return lobby == null ? 0 : lobby.members.size();
    }

    @Implementation
    public String GetLobbyMemberByIndex(String lobbyId, int lobbyIndex) {
        Lobby lobby = lobbies.get(lobbyId);
        return lobby == null || lobbyIndex < 0 || lobbyIndex >= lobby.members.size() ? null : lobby.members.get(lobbyIndex);
    }

    @Implementation
    public void RequestLobbyList(int maxResults, String searchKey, String callbackId) {
        boolean allowed = loggedIn;
        pending.add(() -> {
            List<EOSManager.EOSLobbyDetails> found = new ArrayList<>();
            for (Map.Entry<String, Lobby> entry : lobbies.entrySet()) {
                if (!allowed || found.size() >= maxResults) {
                    break;
                }
                Map<String, String> data = entry.getValue().data;
                if (data.containsValue(searchKey)) {
                    EOSManager.EOSLobbyDetails details = new EOSManager.EOSLobbyDetails();
                    details.lobbyId = entry.getKey();
                    details.userName = data.get("userName");
                    details.version = data.get("version");
                    details.difficult = data.get("difficult");
                    details.time = data.get("time");
                    details.matchmakingBattle = data.get("matchmakingBattle");
                    found.add(details);
                }
            }
            realObject.OnRequestLobbyList(callbackId, found.toArray(new EOSManager.EOSLobbyDetails[0]));
        });
    }

    @Implementation
    public void ConnectRequest(String otherPersonalName) {
        pending.add(() -> {
            for (Lobby lobby : lobbies.values()) {
                if (lobby.members.contains(otherPersonalName)) {
                    realObject.OnConnectRequest(otherPersonalName);
                    return;
                }
            }
            realObject.OnConnectRequestFailed("No lobby member " + otherPersonalName);
        });
    }

    @Implementation
    public boolean AcceptP2PSessionWithUser(String localUserId, String remoteUserId) {
        if (!loggedIn || !userId.equals(localUserId)) {
            return false;
        }
        sessions.add(remoteUserId);
        return true;
    }

    @Implementation
    public boolean CloseP2PSessionWithUser(String localUserId, String remoteUserId) {
        return sessions.remove(remoteUserId);
    }

    @Implementation
    public boolean SendP2PPacket(String remoteUserId, byte[] buffer, int bytesToSend, String localUserId) {
        if (!loggedIn) {
            return false;
        }
        // Only packets to this device's own user are queued; a packet for any other peer is
        // dropped yet still reported as sent, where the real service carries it over the network.
        if (userId.equals(remoteUserId)) {
            EOSManager.EOSP2PData packet = new EOSManager.EOSP2PData();
            packet.userId = localUserId;
            packet.buffer = Arrays.copyOf(buffer, bytesToSend);
            packets.add(packet);
        }
        return true;
    }

    @Implementation
    public EOSManager.EOSP2PData IsP2PPacketAvailable() {
        EOSManager.EOSP2PData next = packets.peek();
        EOSManager.EOSP2PData data = new EOSManager.EOSP2PData();
        data.success = next != null;
        data.size = next == null ? 0 : next.buffer.length;
        return data;
    }

    @Implementation
    public EOSManager.EOSP2PData ReadP2PPacket(int maxDataSize, String localUserId) {
        EOSManager.EOSP2PData packet = packets.poll();
        if (packet == null) {
            return new EOSManager.EOSP2PData();
        }
        packet.success = true;
        packet.buffer = Arrays.copyOf(packet.buffer, Math.min(maxDataSize, packet.buffer.length));
        packet.outSize = packet.buffer.length;
        return packet;
    }
}
