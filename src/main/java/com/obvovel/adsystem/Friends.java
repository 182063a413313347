/*
 * Declares the invite statuses and the callbacks for friend invites, progress and challengers;
 * results carry the request ID, failures an error code.
 */
package com.obvovel.adsystem;

import java.util.Map;

public class Friends
{
    public enum EInviteStatus
    {
        PENDING,
        ACCEPTED,
        DECLINED;

        public int asInt()
        {
            return ordinal();
        }
    }

    public interface IFriends
    {
        void OnFriendsInviteFailed(int err);
        void OnFriendsInviteResponseReceived(int reqId, Map<String, EInviteStatus> statuses);
        void OnFriendsProgressFailed(int err);
        void OnFriendsProgressReceived(int reqId, Map<String, byte[]> friendsProgress);
        void OnFriendsChallengersFailed(int err);
        void OnFriendsChallengersReceived(int reqId, String[] challengers);
    }
}
