/*
 * Builds an in-memory index of the host app's friends, group chats and system conversations by
 * running SQL against its contact and conversation tables through reflective calls, then hands
 * those lists to callers. load first reads every conversation into a map keyed by username. It
 * then reads contacts and groups, copies unread count, preview, time and pinned state onto them,
 * adds one entry per system conversation, removes duplicate usernames and finally sets loaded.
 * refresh later re-reads only the conversation table and copies those fields onto entries already
 * in the lists. Each successful load or refresh bumps version so readers can detect new data.
 */
package com.norvivik;

import android.database.Cursor;
import android.util.Log;

import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All state lives in static fields and the constructor is private, so the class is used only
 * through its static methods.
 */
final class ConversationIndex {
    /**
     * The three lists are filled by load and mutated in place by refresh; friends(), groups() and
     * system() hand out these same list objects.
     */
    private static final List<Entry> FRIENDS = new ArrayList<>();
    private static final List<Entry> GROUPS = new ArrayList<>();
    private static final List<Entry> SYSTEM = new ArrayList<>();
    /**
     * Written only at the end of a load that got through every query step, so refresh and callers
     * see false until the lists have been filled and deduplicated.
     */
    private static volatile boolean loaded;
    /**
     * Incremented only inside the synchronized load and refresh, so the non-atomic ++ on this
     * volatile is not raced by another writer.
     */
    private static volatile int version;

    private ConversationIndex() {}

    static boolean loaded() { return loaded; }

    // 所有分类的未读数之和，同一 username 只计一次。
    static int totalUnread() {
        // One seen set is shared across the three lists in the order friends, groups, system, so a
        // username's unread count is taken from the first list that has it with unread above zero.
        int total = 0;
        HashSet<String> seen = new HashSet<>();
        total += sumUnread(FRIENDS, seen);
        total += sumUnread(GROUPS, seen);
        total += sumUnread(SYSTEM, seen);
        return total;
    }

    private static int sumUnread(List<Entry> list, HashSet<String> seen) {
        int sum = 0;
        for (Entry entry : list) {
            // A username is recorded only when its unread is positive. For example, friend "a"
            // with 0 and a later system "a" with 5 adds 5, while friend "a" with 3 and system "a"
            // with 5 adds only 3.
            if (entry.unread > 0 && seen.add(entry.username)) sum += entry.unread;
        }
        return sum;
    }
    /**
     * Stays "" until load looks it up, and remains "" when the lookup finds no row or fails.
     */
    private static volatile String selfUsername = "";
    /**
     * Kept from load so refresh can re-query conversations without repeating the reflective
     * lookup; null until load reaches that step.
     */
    private static Object conversationDb;

    static int version() { return version; }

    /* 重新扫一遍会话表，把未读数/预览/时间/置顶写回已有条目——只更新已有条目，不改列表成员。 */
    static synchronized void refresh() {
        // Does nothing until a load has completed, because conversationDb and the lists are only
        // meaningful after load.
        if (!loaded || conversationDb == null) return;
        try {
            // queryConversations catches its own errors and returns whatever rows it read, so a
            // failed query still yields a map (possibly empty) and version is still bumped.
            Map<String, Entry> conversations = queryConversations(conversationDb);
            applyConversations(FRIENDS, conversations);
            applyConversations(GROUPS, conversations);
            applyConversations(SYSTEM, conversations);
            version++;
        } catch (Throwable throwable) {
            Log.e("NorviVik", "HL refresh failed", throwable);
        }
    }

    /**
     * Entries whose username is missing from the map keep their previous values, and
     * hasConversation is only ever set, never cleared; display and list membership are not touched
     * here.
     */
    private static void applyConversations(List<Entry> list, Map<String, Entry> conversations) {
        for (Entry entry : list) {
            Entry conversation = conversations.get(entry.username);
            if (conversation == null) continue;
            entry.hasConversation = true;
            entry.unread = conversation.unread;
            entry.preview = conversation.preview;
            entry.time = conversation.time;
            entry.pinned = conversation.pinned;
        }
    }

    /**
     * Does its work only until one run gets through every step; if any step throws, the lists may
     * be left cleared or partly filled, loaded stays false and the next call starts over.
     */
    static synchronized void load(ClassLoader classLoader) {
        if (loaded) return;
        try {
            // The storage objects are reached by a fixed chain of reflective class, method and
            // field names; any missing name throws and lands in the catch below.
            Class<?> storageClass = XposedHelpers.findClass("l51.i9", classLoader);
            Object storage = XposedHelpers.callStaticMethod(storageClass, "b");
            Object contactStorage = XposedHelpers.callMethod(storage, "r");
            Object conversationStorage = XposedHelpers.callMethod(storage, "s");
            Object contactDatabase = XposedHelpers.getObjectField(contactStorage, "d");
            conversationDb = XposedHelpers.getObjectField(conversationStorage, "d");
            // Conversations are read before contacts so both contact loops below can merge
            // conversation data by username.
            Map<String, Entry> conversations = queryConversations(conversationDb);
            // Friends exclude deleted rows and any username with a chatroom suffix, a "gh" prefix
            // pattern or an "@"; the SQL orders by pyInitial, but contacts() re-sorts anyway.
            List<Entry> contacts = queryContacts(contactDatabase,
                    "select username, nickname, conRemark, pyInitial, conRemarkPYFull from rcontact where (type & 1 != 0) and type & 32 = 0 and type & 8 = 0 and verifyFlag & 8 = 0 and deleteFlag = 0 and username not like '%@chatroom' and username not like '%@im.chatroom' and username not like 'gh_%' and username not like '%@%' order by pyInitial asc");
            // Groups are any username ending in either chatroom suffix; this query has no pinyin
            // columns, so group entries keep empty sort keys.
            List<Entry> groups = queryContacts(contactDatabase,
                    "select username, nickname, conRemark from rcontact where type & 8 = 0 and (username like '%@chatroom' or username like '%@im.chatroom')");
            // The lists are cleared only after both contact queries return, so an exception thrown
            // by the lookup chain above leaves the previous contents intact.
            FRIENDS.clear();
            GROUPS.clear();
            SYSTEM.clear();
            // Read before the friends loop because the loop skips the account's own username.
            selfUsername = querySelfUsername(contactDatabase);
            for (Entry contact : contacts) {
                // When selfUsername is "", nothing is skipped, because queryContacts never returns
                // an entry with an empty username.
                if (contact.username.equals(selfUsername)) continue; // 自己不出现在好友列表
                Entry conversation = conversations.get(contact.username);
                if (conversation != null) {
                    contact.hasConversation = true;
                    contact.unread = conversation.unread;
                    contact.preview = conversation.preview;
                    contact.time = conversation.time;
                    contact.pinned = conversation.pinned;
                    contact.display = contact.display.isEmpty() ? conversation.display : contact.display;
                }
                // Contacts that HomeConversationFilter classifies as system go to SYSTEM instead
                // of FRIENDS.
                if (HomeConversationFilter.isSystem(contact.username)) SYSTEM.add(contact);
                else FRIENDS.add(contact);
            }
            for (Entry group : groups) {
                Entry conversation = conversations.get(group.username);
                if (conversation != null) {
                    group.hasConversation = true;
                    group.unread = conversation.unread;
                    group.preview = conversation.preview;
                    group.time = conversation.time;
                    group.pinned = conversation.pinned;
                }
                GROUPS.add(group);
            }
            // Built from all contact rows so system conversations can be named from remark or
            // nickname.
            Map<String, String> contactNames = queryNameMap(contactDatabase);
            // Every system conversation becomes a fresh entry, even when a system contact with the
            // same username was already added above; dedupe then keeps only one.
            for (Entry conversation : conversations.values()) {
                if (!HomeConversationFilter.isSystem(conversation.username)) continue;
                Entry system = new Entry();
                system.username = conversation.username;
                String name = contactNames.get(conversation.username);
                // Falls back to the built-in name table only when the contact name is missing or
                // empty.
                system.display = name != null && !name.isEmpty() ? name : systemName(conversation.username);
                system.hasConversation = true;
                system.unread = conversation.unread;
                system.preview = conversation.preview;
                system.time = conversation.time;
                system.pinned = conversation.pinned;
                SYSTEM.add(system);
            }
            // dedupe keeps the last occurrence, so in SYSTEM the entry built from the conversation
            // loop wins over an earlier one from the contact loop.
            dedupe(FRIENDS);
            dedupe(GROUPS);
            dedupe(SYSTEM);
            version++;
            // Set before the diagnostic logging below, so a failure while logging is caught
            // without undoing the load.
            loaded = true;
            Log.i("NorviVik", "HL index friends=" + FRIENDS.size() + " (with conv=" + countWithConversation(FRIENDS) + ") groups=" + GROUPS.size() + " (with conv=" + countWithConversation(GROUPS) + ") system=" + SYSTEM.size() + " conversations=" + conversations.size());
            Log.i("NorviVik", "HL pinned friends=" + countPinned(FRIENDS) + " groups=" + countPinned(GROUPS) + " system=" + countPinned(SYSTEM));
            int logged = 0;
            for (Entry e : FRIENDS) {
                // logged++ is evaluated only for pinned friends, so at most eight pinned friends
                // are logged.
                if (e.pinned && logged++ < 8) {
                    Log.i("NorviVik", "HL pinnedFriend " + e.username + " name=" + e.display + " t=" + e.time);
                }
            }
            // These counts go only to the log and do not affect the index.
            logCount(contactDatabase, "rcontact @chatroom", "select count(*) from rcontact where username like '%@chatroom'");
            logCount(contactDatabase, "rcontact @im.chatroom", "select count(*) from rcontact where username like '%@im.chatroom'");
            logCount(contactDatabase, "chatroom table", "select count(*) from chatroom");
            logCount(contactDatabase, "rcontact type&2", "select count(*) from rcontact where type & 2 != 0");
            for (int i = 0; i < Math.min(5, FRIENDS.size()); i++) {
                Entry entry = FRIENDS.get(i);
                Log.i("NorviVik", "HL friend " + entry.username + " name=" + entry.display + " conv=" + entry.hasConversation);
            }
            for (int i = 0; i < Math.min(5, GROUPS.size()); i++) {
                Entry entry = GROUPS.get(i);
                Log.i("NorviVik", "HL group " + entry.username + " name=" + entry.display + " conv=" + entry.hasConversation);
            }
        } catch (Throwable throwable) {
            Log.e("NorviVik", "HL index failed", throwable);
        }
    }

    private static int countPinned(List<Entry> list) {
        int n = 0;
        for (Entry e : list) if (e.pinned) n++;
        return n;
    }

    private static int countWithConversation(List<Entry> list) {
        int count = 0;
        for (Entry entry : list) if (entry.hasConversation) count++;
        return count;
    }

    /**
     * Logs the integer in the first column of the first row; errors are logged and the cursor is
     * always closed.
     */
    private static void logCount(Object database, String label, String sql) {
        Cursor cursor = null;
        try {
            cursor = (Cursor) XposedHelpers.callMethod(database, "A", sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                Log.i("NorviVik", "HL count " + label + "=" + cursor.getInt(0));
            }
        } catch (Throwable throwable) {
            Log.e("NorviVik", "HL count failed: " + label, throwable);
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Column positions are looked up by name, so the same code serves queries with different
     * column lists; a missing optional column leaves the field at its default.
     */
    private static List<Entry> queryContacts(Object database, String sql) {
        ArrayList<Entry> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = (Cursor) XposedHelpers.callMethod(database, "A", sql, null);
            if (cursor == null) return result;
            int usernameIndex = cursor.getColumnIndex("username");
            int nicknameIndex = cursor.getColumnIndex("nickname");
            int remarkIndex = cursor.getColumnIndex("conRemark");
            int pyInitialIndex = cursor.getColumnIndex("pyInitial");
            while (cursor.moveToNext()) {
                String username = cursor.getString(usernameIndex);
                // Rows with a null or empty username are dropped, so every returned entry has a
                // non-empty username.
                if (username == null || username.isEmpty()) continue;
                Entry entry = new Entry();
                entry.username = username;
                String remark = remarkIndex >= 0 ? cursor.getString(remarkIndex) : null;
                String nickname = nicknameIndex >= 0 ? cursor.getString(nicknameIndex) : null;
                // Remark wins over nickname, and username is the last resort: remark "" with
                // nickname "Bob" gives "Bob", and both empty gives the username.
                entry.display = (remark != null && !remark.isEmpty()) ? remark : nickname;
                if (entry.display == null || entry.display.isEmpty()) entry.display = username;
                // 排序用 pyInitial（首字母）；有备注时再取 conRemarkPYFull（备注全拼）。
                entry.pyInitial = pyInitialIndex >= 0 ? cursor.getString(pyInitialIndex) : "";
                int remarkPyIndex = cursor.getColumnIndex("conRemarkPYFull");
                // remarkPy is taken only when the row has a non-empty remark, so sorting uses the
                // remark's pinyin only for contacts shown under a remark.
                if (remarkPyIndex >= 0 && remark != null && !remark.isEmpty()) {
                    entry.remarkPy = cursor.getString(remarkPyIndex);
                }
                result.add(entry);
            }
        } catch (Throwable throwable) {
            // Passed on, so load keeps the previous lists and loaded stays false for a retry.
            Log.e("NorviVik", "HL query failed: " + sql, throwable);
            throw throwable;
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * Produces one entry per username carrying the conversation fields; the result is a HashMap,
     * so the SQL row order is not kept and a repeated username keeps the later row.
     */
    private static Map<String, Entry> queryConversations(Object database) {
        HashMap<String, Entry> result = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = (Cursor) XposedHelpers.callMethod(database, "A", "select username, digest, content, msgType, conversationTime, unReadCount, flag from rconversation order by flag desc, conversationTime desc", null);
            if (cursor == null) return result;
            int usernameIndex = cursor.getColumnIndex("username");
            int digestIndex = cursor.getColumnIndex("digest");
            int contentIndex = cursor.getColumnIndex("content");
            int msgTypeIndex = cursor.getColumnIndex("msgType");
            int timeIndex = cursor.getColumnIndex("conversationTime");
            int unreadIndex = cursor.getColumnIndex("unReadCount");
            int flagIndex = cursor.getColumnIndex("flag");
            int logged = 0;
            while (cursor.moveToNext()) {
                String username = cursor.getString(usernameIndex);
                // Null usernames are skipped, but unlike queryContacts an empty username is kept.
                if (username == null) continue;
                Entry entry = new Entry();
                entry.username = username;
                entry.hasConversation = true;
                String digest = digestIndex >= 0 ? cursor.getString(digestIndex) : "";
                String content = contentIndex >= 0 ? cursor.getString(contentIndex) : "";
                int msgType = msgTypeIndex >= 0 ? cursor.getInt(msgTypeIndex) : 0;
                entry.preview = formatPreview(digest, content, msgType);
                entry.time = timeIndex >= 0 ? cursor.getLong(timeIndex) : 0;
                entry.unread = unreadIndex >= 0 ? cursor.getInt(unreadIndex) : 0;
                // flag 的 0x4000000000000000 位表示置顶
                if (flagIndex >= 0) entry.pinned = (cursor.getLong(flagIndex) & 0x4000000000000000L) != 0;
                result.put(username, entry);
                // Logs the raw flag of at most the first 15 rows; logged++ runs only when the flag
                // column exists.
                if (flagIndex >= 0 && logged++ < 15) {
                    Log.i("NorviVik", "HL flag " + username + " 0x" + Long.toHexString(cursor.getLong(flagIndex)));
                }
            }
        } catch (Throwable throwable) {
            Log.e("NorviVik", "HL conv query failed", throwable);
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * Errors are swallowed and whatever names were read so far are returned; usernames without a
     * usable name are simply absent.
     */
    private static Map<String, String> queryNameMap(Object database) {
        // 用来给系统会话补显示名：备注优先，其次昵称。
        HashMap<String, String> names = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = (Cursor) XposedHelpers.callMethod(database, "A", "select username, nickname, conRemark from rcontact", null);
            if (cursor == null) return names;
            int usernameIndex = cursor.getColumnIndex("username");
            int nicknameIndex = cursor.getColumnIndex("nickname");
            int remarkIndex = cursor.getColumnIndex("conRemark");
            while (cursor.moveToNext()) {
                String username = cursor.getString(usernameIndex);
                if (username == null) continue;
                String remark = remarkIndex >= 0 ? cursor.getString(remarkIndex) : null;
                String nickname = nicknameIndex >= 0 ? cursor.getString(nicknameIndex) : null;
                String display = (remark == null || remark.isEmpty()) ? nickname : remark;
                if (display != null && !display.isEmpty()) names.put(username, display);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {}
        }
        return names;
    }

    /**
     * The language is read from the default locale on every call; Japanese and Chinese get their
     * own placeholders, everything else English. For example, msgType 34 under a "zh" locale
     * returns "[语音]".
     */
    private static String formatPreview(String digest, String content, int msgType) {
        String lang = Locale.getDefault().getLanguage();
        boolean ja = "ja".equals(lang);
        boolean zh = "zh".equals(lang);
        switch (msgType) {
        case 3: return ja ? "[写真]" : (zh ? "[图片]" : "[Photo]");
        case 34: return ja ? "[音声]" : (zh ? "[语音]" : "[Voice]");
        case 43: return ja ? "[動画]" : (zh ? "[视频]" : "[Video]");
        case 47: return ja ? "[ステッカー]" : (zh ? "[表情]" : "[Sticker]");
        case 48: return ja ? "[位置情報]" : (zh ? "[位置]" : "[Location]");
        case 49: {
            // 链接等：优先从 content 的 xml 里抽 <title>，再试 digest。
            String title = xmlTitle(content);
            if (title != null && !title.isEmpty()) return title;
            title = xmlTitle(digest);
            if (title != null && !title.isEmpty()) return title;
            // Reached when neither content nor digest has a non-empty title.
            return ja ? "[リンク]" : (zh ? "[链接]" : "[Link]");
        }
        case 42: return ja ? "[連絡先]" : (zh ? "[名片]" : "[Contact]");
        case 10000: {
            // 系统通知：先用 digest，取不到再用 content。
            String text = plain(digest);
            if (text == null || text.isEmpty()) text = plain(content);
            return text == null ? "" : text;
        }
        default: {
            String text = plain(digest);
            if (text == null || text.isEmpty()) text = plain(content);
            return text == null ? "" : text;
        }
        }
    }

    /**
     * Uses the first "<title>" and first "</title>" and skips the 7 characters of the opening tag.
     * For "<a><title>Hi</title></a>", start is 3 and end is 12, giving substring(10, 12) = "Hi";
     * missing tags or a closing tag before the opening one give null.
     */
    private static String xmlTitle(String value) {
        if (value == null) return null;
        int start = value.indexOf("<title>");
        int end = value.indexOf("</title>");
        return (start >= 0 && end > start) ? value.substring(start + 7, end) : null;
    }

    private static String plain(String value) {
        if (value == null) return null;
        // Text starting with "<" is treated as XML and yields only its title or null, never the
        // raw markup.
        String text = value.trim();
        // 带 xml 就只取 <title>；取不到就丢掉。
        if (text.startsWith("<")) return xmlTitle(text);
        // A string made only of 24 or more hex digits is discarded as null, letting the caller try
        // content or fall back to "".
        if (text.matches("[0-9a-fA-F]{24,}")) return null;
        // Removes "%s" placeholders with an ASCII or full-width colon, then bare ones: "%s: hello"
        // becomes "hello".
        text = text.replace("%s:", "").replace("%s：", "").replace("%s", "").trim();
        while (text.startsWith(":") || text.startsWith("：")) text = text.substring(1).trim();
        return text;
    }

    /**
     * Used only when rcontact has no non-empty remark or nickname for a system username; "newsapp"
     * returns the same text in every locale, any other "gh_" username gets a generic name, and
     * anything unknown shows its raw username.
     */
    private static String systemName(String username) {
        String language = Locale.getDefault().getLanguage();
        boolean ja = "ja".equals(language);
        boolean zh = "zh".equals(language);
        switch (username) {
            case "filehelper": return ja ? "ファイル転送" : (zh ? "文件传输助手" : "File Transfer");
            case "newsapp": return "腾讯新闻";
            case "weixinpay": case "wxpay": return ja ? "Weixin Pay" : (zh ? "微信支付" : "WeChat Pay");
            case "weixin": return ja ? "Weixinチーム" : (zh ? "微信团队" : "WeChat Team");
            case "qqmail": return ja ? "QQメール" : (zh ? "QQ邮箱提醒" : "QQ Mail");
            case "fmessage": return ja ? "友だちのおすすめ" : (zh ? "朋友推荐" : "Friend Recommendations");
            case "officialaccounts": return ja ? "公式アカウント" : (zh ? "公众号" : "Official Accounts");
            case "brandsessionholder": return ja ? "購読" : (zh ? "订阅号" : "Subscriptions");
            case "service_officialaccounts": return ja ? "サービスアカウント" : (zh ? "服务号" : "Service Accounts");
            case "notifymessage": return ja ? "サービス通知" : (zh ? "服务通知" : "Service Notifications");
            case "floatbottle": return ja ? "ボトルメール" : (zh ? "漂流瓶" : "Bottle");
            case "medianote": return ja ? "ボイスメモ" : (zh ? "语音记事本" : "Voice Notes");
            case "mphelper": return ja ? "公式プラットフォームアシスタント" : (zh ? "公众平台助手" : "MP Helper");
            case "brandservicesessionholder": return ja ? "サービスアカウント" : (zh ? "服务号" : "Services");
            default:
                if (username.startsWith("gh_")) return ja ? "公式アカウント" : (zh ? "公众号" : "Official Account");
                return username;
        }
    }

    /**
     * Returns the live list in SQL order; changes made through it change the index itself.
     */
    static List<Entry> friends() { return FRIENDS; }
    /** 好友列表的副本，按 sortKey（备注全拼或拼音首字母）排序，相同时按显示名。 */
    static List<Entry> contacts() {
        // Sorts a copy so the order of FRIENDS, which friends() exposes, is left unchanged.
        List<Entry> sorted = new ArrayList<>(FRIENDS);
        Collections.sort(sorted, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                // Case-insensitive, so sort keys "zhang" and "Zhang" tie and the display names
                // decide.
                int byPy = a.sortKey().compareToIgnoreCase(b.sortKey());
                if (byPy != 0) return byPy;
                return safe(a.display).compareToIgnoreCase(safe(b.display));
            }
        });
        return sorted;
    }

    /**
     * Walks from the end and removes any username already seen, so the last occurrence survives;
     * entries with a null username are never removed.
     */
    private static void dedupe(List<Entry> list) {
        Set<String> seen = new HashSet<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            String username = list.get(i).username;
            if (username == null) continue;
            if (!seen.add(username)) list.remove(i);
        }
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Returns "" when the row is missing, its value is null, or the query throws.
     */
    private static String querySelfUsername(Object database) {
        Cursor cursor = null;
        try {
            cursor = (Cursor) XposedHelpers.callMethod(database, "A",
                    "select value from userinfo where id=2 and type=3 limit 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                return value == null ? "" : value;
            }
        } catch (Throwable throwable) {
            Log.e("NorviVik", "self lookup failed", throwable);
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {}
        }
        return "";
    }

    /**
     * Same live list that load and refresh write to, not a copy.
     */
    static List<Entry> groups() { return GROUPS; }
    static List<Entry> system() { return SYSTEM; }
    static String selfUsername() { return selfUsername; }

    /**
     * One record per username merging contact and conversation fields; an entry with no
     * conversation keeps empty preview, zero time and unread, and false pinned.
     */
    static final class Entry {
        String username = "";
        String display = "";
        String pyInitial = "";  // 拼音首字母，用于排序
        String remarkPy = "";   // 备注全拼，存在时优先用于排序
        String preview = "";
        long time;
        /** 未读数 */
        int unread;
        boolean group;
        boolean hasConversation;
        /** 是否置顶 */
        boolean pinned;

        /**
         * A non-empty remarkPy wins, otherwise pyInitial with null read as "": remarkPy "laowang"
         * and pyInitial "W" give "laowang".
         */
        String sortKey() {
            return (remarkPy != null && !remarkPy.isEmpty()) ? remarkPy : safe(pyInitial);
        }
    }
}
