/*
 * Stand-in for Unity's player (an engine that is not served): the Unity plugins send their results
 * through UnitySendMessage, which prints and records each message.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println("UnitySendMessage: " + line);
        messages.add(line);
    }
}
