package com.jalnorix.tech.core;

import com.unity3d.player.UnityPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base Callback Manager
 * Unity accesses native calls and expects a callback for them.
 * Unity defines how the responses will get delivered but Android, has to pick the class, method and the
 * data to deliver.
 */
public final class UnityCallbackManager {

    public static UnityCallbackManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Pool of Ids
     */
    private Queue<String> mIdPool;

    /**
     * Look up table for callback data
     */
    private ConcurrentMap<String, Object> mCallbackData;

    /**
     * Id Generator. Produces ids to link unity callback's
     */
    private AtomicInteger mNextId;

    private UnityCallbackManager() {
        mIdPool = new ConcurrentLinkedQueue<>();
        mCallbackData = new ConcurrentHashMap<>();
        mNextId = new AtomicInteger(0);
    }

    /**
     * Reuses a released id before minting a new one. The counter starts at 0, so fresh ids run
     * "0", "1", "2".
     */
    public String acquireNewId() {
        String id = mIdPool.poll();
        return id == null ? Integer.toString(mNextId.getAndIncrement()) : id;
    }

    public void releaseId(String id) {
        if (id == null) {
            return;
        }

        // Dropping unrecovered data means a reused id never hands out an earlier call's payload.
        mCallbackData.remove(id);
        mIdPool.add(id);
    }

    public void notifyUnityObject(String object, String method, String id, Object data) {
        // Data is stored before Unity is messaged, so it can be recovered as soon as Unity handles
        // the message. A null id or null data stores nothing.
        if (id != null && data != null) {
            mCallbackData.put(id, data);
        }

        UnityPlayer.UnitySendMessage(object, method, id == null ? "" : id);
    }

    public String notifyUnityObject(String object, String method, Object data) {
        // An id is taken only when there is data to store; otherwise Unity gets an empty string
        // and the caller gets null.
        String id = data != null ? acquireNewId() : null;

        notifyUnityObject(object, method, id, data);
        return id;
    }

    public void notifyUnityObject(String object, String method, String id) {
        UnityPlayer.UnitySendMessage(object, method, id == null ? "" : id);
    }

    public Object recoverData(String id) {
        if (id == null) {
            return null;
        }

        // Removal makes recovery one-shot: a second call with the same id returns null. The id is
        // not returned to the pool here.
        return mCallbackData.remove(id);
    }

    /**
     * Holder class: the instance is built on the first getInstance call, guarded by class
     * initialization.
     */
    private static class InstanceHolder {
        public static final UnityCallbackManager INSTANCE = new UnityCallbackManager();
    }
}
