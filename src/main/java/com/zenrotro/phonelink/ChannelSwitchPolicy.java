/*
 * Decides whether a phone may follow a replacement from its remembered room to the room it is now
 * authenticated for. All three ids must be 32 lowercase hex characters and the two rooms must
 * differ. The source must equal the remembered room, and the account ids must match and be
 * non-empty.
 */
package com.zenrotro.phonelink;

final class ChannelSwitchPolicy {
    static boolean allowed(String replacementID, String replacementSourceRoom,
            String authenticatedRoom, String replacementAccountID,
            String rememberedRoom, String rememberedAccountID) {
        return replacementID != null && replacementID.matches("[a-f0-9]{32}") &&
                replacementSourceRoom != null && replacementSourceRoom.matches("[a-f0-9]{32}") &&
                authenticatedRoom != null && authenticatedRoom.matches("[a-f0-9]{32}") &&
                !replacementSourceRoom.equals(authenticatedRoom) &&
                replacementSourceRoom.equals(rememberedRoom) &&
                !rememberedAccountID.isEmpty() && rememberedAccountID.equals(replacementAccountID);
    }
}
