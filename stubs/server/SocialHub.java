/*
 * Stand-in for the platform's sign-in and social hub servers (part of PlatformServer): guests and
 * the accounts of social.json sign in and get sessions; profiles, friends, notifications and saved
 * data come from social.json, and messages, saves and posts are kept while the server runs.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class SocialHub {
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, String> guests = new HashMap<>();
    private static final Map<String, JSONObject> saves = new HashMap<>();
    private static final Map<String, List<String>> inbox = new HashMap<>();
    private static int issuedGuests;

    private SocialHub() {}

    private static JSONArray accounts() throws Exception {
        return PlatformServer.data("social.json").getJSONArray("accounts");
    }

    private static JSONObject account(String key, String value) throws Exception {
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).optString(key).equals(value)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject session(String vid, String uid) throws Exception {
        String session = UUID.randomUUID().toString();
        synchronized (sessions) {
            sessions.put(session, vid);
        }
        return new JSONObject().put("vid", vid).put("uid", uid).put("session", session);
    }

    private static boolean valid(JSONObject request) {
        synchronized (sessions) {
            return request.optString("session_vid", request.optString("vid")).equals(sessions.get(request.optString("session")));
        }
    }

    /**
     * Sign-in: a guest of the device (the same one again with its session), the account of the
     * data (its "did", else the default one; with a guest playing, the player chooses first),
     * the chosen one, and sign-out (signout also forgets the device's guest).
     */
    static synchronized JSONObject auth(String action, JSONObject request) throws Exception {
        String did = request.optString("did");
        switch (action) {
            case "login":
                if (request.optString("type").equals("account")) {
                    JSONObject account = account("did", did);
                    if (account == null) account = account("default", "true");
                    String guest = request.optString("vid");
                    if (!guest.isEmpty() && account("vid", guest) == null) {
                        return new JSONObject().put("vid", account.getString("vid")).put("uid", account.getString("uid")).put("base_vid", guest);
                    }
                    return session(account.getString("vid"), account.getString("uid"));
                }
                if (request.optString("type").equals("auto") && valid(request)) return session(request.getString("vid"), "");
                String first = String.valueOf(PlatformServer.data("social.json").getLong("first_guest_vid"));
                return session(guests.computeIfAbsent(did, d -> String.valueOf(Long.parseLong(first) + issuedGuests++)), "");
            case "select":
                JSONObject chosen = account("vid", request.optString("vid"));
                if (chosen != null) return session(chosen.getString("vid"), chosen.getString("uid"));
                if (request.optString("vid").equals(guests.get(did))) return session(guests.get(did), "");
                return new JSONObject().put("error", "no such player to choose");
            default:
                synchronized (sessions) {
                    sessions.remove(request.optString("session"));
                }
                if (action.equals("signout")) guests.values().remove(request.optString("vid"));
                return new JSONObject();
        }
    }

    /** A profile of the data, with its vid. */
    private static JSONObject profile(String vid) throws Exception {
        JSONObject account = account("vid", vid);
        return account == null ? new JSONObject().put("vid", vid).put("uid", "") : new JSONObject(account.toString());
    }

    /** The hub's requests, as the player of the request's session. */
    static synchronized JSONObject hub(String path, JSONObject request) throws Exception {
        JSONObject social = PlatformServer.data("social.json");
        if (path.startsWith("social/")) {
            return new JSONObject().put("type", path).put("error_code", 1300).put("error_msg", request.optString("service") + " is not connected");
        }
        if (!valid(request)) return new JSONObject().put("type", path).put("error_code", 1002).put("error_msg", "invalid session");
        String vid = request.getString("session_vid");
        JSONObject answer = new JSONObject().put("type", path).put("error_code", 0);
        switch (path) {
            case "users": {
                JSONArray users = new JSONArray();
                JSONArray vids = request.getJSONArray("vids");
                for (int i = 0; i < vids.length(); i++) users.put(profile(vids.getString(i)));
                return answer.put("users", users);
            }
            case "user/me":
                return answer.put("users", new JSONArray().put(profile(vid)));
            case "friends": {
                JSONArray friends = new JSONArray();
                JSONArray all = social.getJSONObject("friends").optJSONArray(vid);
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject friend = all.getJSONObject(i);
                    boolean game = friend.getBoolean("game");
                    String type = request.optString("type");
                    if (type.equals("IN_GAME") && !game || type.equals("OUT_GAME") && game) continue;
                    friends.put(profile(friend.getString("vid")).put("game", game).put("route", friend.getString("route")));
                }
                return answer.put("friends", friends);
            }
            case "user/me/notifications": {
                JSONObject counts = social.getJSONObject("notifications").optJSONObject(vid);
                int received = inbox.getOrDefault(vid, new ArrayList<>()).size();
                return answer.put("new_messages", (counts == null ? 0 : counts.optInt("new_messages")) + received)
                        .put("new_friend_count", counts == null ? 0 : counts.optInt("new_friend_count"))
                        .put("new_friend_request", counts == null ? 0 : counts.optInt("new_friend_request"));
            }
            case "message/write": {
                List<String> uids = new ArrayList<>();
                JSONArray users = new JSONArray();
                for (String key : new String[] {"vid", "uid"}) {
                    for (String id : request.optString(key).split(",")) {
                        JSONObject to = id.isEmpty() ? null : account(key, id);
                        if (to == null || uids.contains(to.getString("uid"))) continue;
                        inbox.computeIfAbsent(to.getString("vid"), v -> new ArrayList<>()).add(request.optString("message"));
                        uids.add(to.getString("uid"));
                        users.put(profile(to.getString("vid")));
                    }
                }
                return answer.put("uid", String.join(",", uids)).put("users", users);
            }
            case "uid_to_vid": {
                JSONArray vids = new JSONArray();
                JSONArray uids = request.getJSONArray("uids");
                for (int i = 0; i < uids.length(); i++) {
                    JSONObject account = account("uid", uids.getString(i));
                    vids.put(account == null ? "0" : account.getString("vid"));
                }
                return answer.put("vids", vids);
            }
            case "savedata/upload":
                saves.put(vid, new JSONObject().put("data", request.optString("data")).put("hash", request.optString("hash")));
                return answer;
            case "savedata/download": {
                JSONObject saved = saves.containsKey(vid) ? saves.get(vid) : social.getJSONObject("saved").optJSONObject(vid);
                return answer.put("retry_required", false).put("data", saved == null ? "" : saved.optString("data"))
                        .put("hash", saved == null ? "" : saved.optString("hash"));
            }
            case "oauth/access_token":
            case "oauth/refresh":
                return answer.put("access_token", "token-" + vid + "-" + request.optString("session").hashCode());
            case "wall/write":
            case "auth":
            case "logout":
            case "session/verify":
            case "pgs/player":
                return answer;
            default:
                return answer.put("error_code", 1404).put("error_msg", "no such request: " + path);
        }
    }
}
