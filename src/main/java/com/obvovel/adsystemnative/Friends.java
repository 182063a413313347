/*
 * Passes each friends callback (invite responses, friend progress, challenger lists and their
 * failures) to native code for the native handle given at construction. Once Release zeroes the
 * handle, every callback returns without reaching native code. Invite statuses are turned into int
 * codes before crossing, and the other arguments go across unchanged.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Friends.EInviteStatus;

import java.util.HashMap;
import java.util.Map;

public class Friends implements com.obvovel.adsystem.Friends.IFriends {
    /**
     * Zero means unbound or released. Each callback checks it before any native call.
     */
    private long nativeHandle = 0L;

    Friends(long aNativeHandle) { nativeHandle = aNativeHandle; }

    /**
     * Only the constructor ever sets a non-zero handle, so this stops native delivery for the rest
     * of the object's life.
     */
    void Release() { nativeHandle = 0L; }

    @Override
    public void OnFriendsInviteFailed(int err)
    {
        if (nativeHandle == 0) return;

        nativeOnFriendsInviteFailed(nativeHandle, err);
    }

    @Override
    public void OnFriendsInviteResponseReceived(int reqId, Map<String, EInviteStatus> statuses)
    {
        if (nativeHandle == 0) return;

        // Each status becomes its asInt() code under the same key, so native code gets plain
        // integers. An empty map is forwarded as an empty map.
        Map<String, Integer> preparedStatuses = new HashMap<String, Integer>();
        for (Map.Entry<String, EInviteStatus> entry : statuses.entrySet())
        {
            preparedStatuses.put(entry.getKey(), entry.getValue().asInt());
        }
        nativeOnFriendsInviteResponseReceived(nativeHandle, reqId, preparedStatuses);
    }

    @Override
    public void OnFriendsProgressFailed(int err)
    {
        if (nativeHandle == 0) return;

        nativeOnFriendsProgressFailed(nativeHandle, err);
    }

    @Override
    public void OnFriendsProgressReceived(int reqId, Map<String, byte[]> friendsProgress)
    {
        if (nativeHandle == 0) return;

        nativeOnFriendsProgressReceived(nativeHandle, reqId, friendsProgress);
    }

    @Override
    public void OnFriendsChallengersFailed(int err)
    {
        if (nativeHandle == 0) return;

        nativeOnFriendsChallengersFailed(nativeHandle, err);
    }

    @Override
    public void OnFriendsChallengersReceived(int reqId, String[] challengers)
    {
        if (nativeHandle == 0) return;

        nativeOnFriendsChallengersReceived(nativeHandle, reqId, challengers);
    }

    native void nativeOnFriendsInviteFailed(long handle, int err);
    native void nativeOnFriendsInviteResponseReceived(long handle, int reqId, Map<String, Integer> statuses);
    native void nativeOnFriendsProgressFailed(long handle, int err);
    native void nativeOnFriendsProgressReceived(long handle, int reqId, Map<String, byte[]> friendsProgress);
    native void nativeOnFriendsChallengersFailed(long handle, int err);
    native void nativeOnFriendsChallengersReceived(long handle, int reqId, String[] challengers);
}
