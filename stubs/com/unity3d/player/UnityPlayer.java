// Stand-in for the Unity engine's UnityPlayer: prints each message sent to the game and keeps it for tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, as {object, method, message}, oldest first. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage(" + object + ", " + method + ", " + message + ")");
        sentMessages.add(new String[]{object, method, message});
    }
}
