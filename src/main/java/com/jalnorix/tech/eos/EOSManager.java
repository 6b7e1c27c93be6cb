/*
 * Java side of a native EOS bridge for Unity: it wraps native calls for login, lobbies and
 * peer-to-peer packets, and forwards native callbacks to the Unity object named UNITY_OBJECT
 * through UnityCallbackManager. Asynchronous requests take an id from that manager, pass it to
 * native code and return it to the caller. An On-prefixed callback later stores its result under a
 * callback id and sends only that id, and Unity reads the data back with getResult. initialize has
 * to run first, and it starts a repeating Tick only when setup succeeds.
 */
package com.jalnorix.tech.eos;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.evrivel.mobile.eossdk.EOSSDK;
import com.jalnorix.tech.core.UnityCallbackManager;
import com.unity3d.player.UnityPlayer;

/**
 * The static initializer runs on first use of the class, so a missing library surfaces as an error
 * at that first use, not at app start.
 */
public final class EOSManager {

    static {
        // Loads the EOS SDK library this library depends upon.
        System.loadLibrary("EOSSDK");

        // Loads the shared library containing native implementations of the methods prototyped in this class.
        System.loadLibrary("native-lib");
    }

    private EOSManager() {
    }

    public static EOSManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Every UnitySendMessage in this class targets this object name, with one of the
     * _PPEOS_Callback_ strings below as the method.
     */
    private static final String UNITY_OBJECT = "PPEOSManager";

    public static class EOSP2PData {
        boolean success;
        String userId;
        int size;
        byte[] buffer;
        int outSize;
    }

    /**
     * A lobby's details
     */
    public static class EOSLobbyDetails {
        String lobbyId;
        String userName;
        String version;
        String difficult;
        String time;
        String matchmakingBattle;
    }

    private static class InstanceHolder {
        static final EOSManager INSTANCE = new EOSManager();
    }

    /**
     * Set only by initialize and returned as is by getPersonalName, so it is null before
     * initialize runs.
     */
    private String eosPlayerName;
    private Handler handler = null;

    // The function to be called every tick
    private Runnable tickRunnable = null;

    /**
     * Removes the stored data, so a second call with the same id returns null; the id goes back to
     * the pool only through releaseId.
     */
    public Object getResult(String callbackId) {
        return UnityCallbackManager.getInstance().recoverData(callbackId);
    }

    /**
     * Native code gets the activity first, then the SDK and the platform are set up; if
     * InitializeSDK or CreatePlatform returns false, the method returns quietly and no tick loop
     * runs.
     */
    public void initialize(String playerName, String productId, String sandboxId, String deploymentId, String clientId, String clientSecret, boolean isServer, int tickSeconds) {
        eosPlayerName = playerName;

        this.PassMainActivityInstance();

        EOSSDK.init(UnityPlayer.currentActivity);

        if (this.InitializeSDK(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/")) {
            // tickSeconds only reaches native code; the Java loop keeps its own fixed 100 ms
            // delay.
            if (this.CreatePlatform(productId, sandboxId, deploymentId, clientId, clientSecret, isServer, tickSeconds)) {
                startGameLoop();
            }
        }
    }

    public native void PassMainActivityInstance();

    public native boolean InitializeSDK(String absolutePath);

    public native boolean CreatePlatform(String productId, String sandboxId, String deploymentId, String clientId, String clientSecret, boolean bIsServer, int tickSeconds);

    public boolean isLoggedIn() {
        return this.IsLoggedIn();
    }

    public native boolean IsLoggedIn();

    public void leaveLobby(String lobbyId, boolean bAttemptToGracefullyLeave) {
        this.LeaveLobby(lobbyId, bAttemptToGracefullyLeave);
    }

    public native void LeaveLobby(String lobbyId, boolean bAttemptToGracefullyLeave);

    public void setLobbyData(String lobbyId, String key, String value) {
        this.SetLobbyData(lobbyId, key, value);
    }

    public native void SetLobbyData(String lobbyId, String key, String value);

    /**
     * The device name joins manufacturer and model with a space, e.g. M and X give "M X"; the id
     * is returned right away, before any result exists.
     */
    public String connectEos() {
        String callbackId = UnityCallbackManager.getInstance().acquireNewId();
        ConnectEos(Build.MANUFACTURER + " " + Build.MODEL, callbackId);
        return callbackId;
    }

    public String createLobby() {
        String callbackId = UnityCallbackManager.getInstance().acquireNewId();

        this.CreateLobby(callbackId);

        return callbackId;
    }

    public String joinLobby(String lobbyId) {
        String callbackId = UnityCallbackManager.getInstance().acquireNewId();

        this.JoinLobby(lobbyId, callbackId);

        return callbackId;
    }

    public String requestLobbyList(int maxResults, String searchKey) {
        String callbackId = UnityCallbackManager.getInstance().acquireNewId();

        this.RequestLobbyList(maxResults, searchKey, callbackId);

        return callbackId;
    }

    public String getPersonalName() {
        return eosPlayerName;
    }

    public String getLobbyData(String lobbyId, String dataKey) {
        return this.GetLobbyData(lobbyId, dataKey);
    }

    public String getLobbyMemberByIndex(String lobbyId, int lobbyIndex) {
        return this.GetLobbyMemberByIndex(lobbyId, lobbyIndex);
    }

    public String getUserId() {
        return this.GetUserId();
    }

    public int getNumLobbyMembers(String lobbyId) {
        return this.GetNumLobbyMembers(lobbyId);
    }

    public native String GetLobbyData(String lobbyId, String dataKey);

    public native String GetLobbyMemberByIndex(String lobbyId, int lobbyIndex);

    public native String GetUserId();

    public native int GetNumLobbyMembers(String lobbyId);

    /**
     * EOSData is stored under callbackId and Unity receives only the id; with a null callbackId
     * nothing is stored and Unity gets an empty string.
     */
    public void OnEOSConnect(String callbackId, boolean result) {
        EOSData data = new EOSData();
        data.result = result;

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_Connect", callbackId, data);
    }

    /**
     * Representation of a connect to EOS
     */
    private static class EOSData {
        boolean result;
    }

    /**
     * No request id arrives here, so the overload without one takes a fresh id, stores data under
     * it and sends it; the returned id is dropped, and the data stays until getResult is called
     * with it.
     */
    public void OnUpdateLobby(int result, String userId) {
        EOSLobbyData data = new EOSLobbyData();
        data.result = result;
        data.userId = userId;

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_UpdateLobby", data);
    }

    public void OnCreateLobby(String callbackId, int result, String lobbyId) {
        EOSLobbyData data = new EOSLobbyData();
        data.result = result;
        data.lobbyId = lobbyId;
        data.userId = "";

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_CreateLobby", callbackId, data);
    }

    public void OnJoinLobby(String callbackId, int result, String lobbyId) {
        EOSLobbyData data = new EOSLobbyData();
        data.result = result;
        data.lobbyId = lobbyId;
        data.userId = "";

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_JoinLobby", callbackId, data);
    }

    /**
     * A lobby representation
     */
    private static class EOSLobbyData {
        /**
         * Shared by the lobby and connect-request callbacks; fields that a callback leaves unset
         * stay null or 0.
         */
        String lobbyId;
        String userId;
        int result;
    }

    /**
     * The details are copied into a plain Object[] of the same length; an empty array is still
     * stored and sent, since only null data is skipped.
     */
    public void OnRequestLobbyList(String callbackId, EOSLobbyDetails[] details) {
        Object[] objects = new Object[details.length];
        System.arraycopy(details, 0, objects, 0, details.length);

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_RequestLobbyList", callbackId, objects);
    }

    public native void ConnectEos(String deviceModel, String callbackId);

    public native void CreateLobby(String callbackId);

    public native void JoinLobby(String lobbyId, String callbackId);

    public native void RequestLobbyList(int maxResults, String searchKey, String callbackId);

    public native void ConnectRequest(String otherPersonalName);

    public void connectRequest(String otherPersonalName) {
        this.ConnectRequest(otherPersonalName);
    }

    public native boolean AcceptP2PSessionWithUser(String localUserId, String remoteUserId);

    public boolean acceptP2PSessionWithUser(String localUserId, String remoteUserId) {
        return this.AcceptP2PSessionWithUser(localUserId, remoteUserId);
    }

    public native boolean CloseP2PSessionWithUser(String localUserId, String remoteUserId);

    public boolean closeP2PSessionWithUser(String localUserId, String remoteUserId) {
        return this.CloseP2PSessionWithUser(localUserId, remoteUserId);
    }

    public native boolean SendP2PPacket(String remoteUserId, byte[] buffer, int bytesToSend, String localUserId);

    public boolean sendP2PPacket(String remoteUserId, byte[] buffer, int bytesToSend, String localUserId) {
        return this.SendP2PPacket(remoteUserId, buffer, bytesToSend, localUserId);
    }

    public native EOSP2PData IsP2PPacketAvailable();

    public EOSP2PData isP2PPacketAvailable() {
        return this.IsP2PPacketAvailable();
    }

    public native EOSP2PData ReadP2PPacket(int maxDataSize, String localUserId);

    public EOSP2PData readP2PPacket(int maxDataSize, String localUserId) {
        return this.ReadP2PPacket(maxDataSize, localUserId);
    }

    /**
     * new Handler() binds to the looper of the thread calling initialize, so Tick runs on that
     * thread; nothing in this class removes tickRunnable, so the loop keeps running.
     */
    void startGameLoop() {
        handler = new Handler();
        tickRunnable = () -> {
            Tick();
            // Reposting after Tick returns puts 100 ms between the end of one tick and the start
            // of the next, so a Tick taking 50 ms gives a period of about 150 ms.
            handler.postDelayed(tickRunnable, 100);
        };
        handler.post(tickRunnable);
    }

    public native void Tick();

    /**
     * Like OnUpdateLobby, this gets a fresh id; only userId is set, so lobbyId stays null and
     * result stays 0.
     */
    public void OnConnectRequest(String remoteUserId) {
        EOSLobbyData data = new EOSLobbyData();
        data.userId = remoteUserId;

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_ConnectRequest", data);
    }

    /**
     * OnConnectRequestFailed
     * Callback after failed connect request
     *
     * @param message ignored
     **/
    public void OnConnectRequestFailed(String message) {
        // The null literal selects the overload with a String id, so no id is taken, nothing is
        // stored and Unity receives an empty string.
        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT, "_PPEOS_Callback_ConnectFailed", null);
    }

    public void ShowText(String text) {
        Log.d("EOSManager", text);
    }
}
