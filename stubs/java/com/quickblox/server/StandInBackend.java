// Stand-in for the QuickBlox backend behind the stand-in SDK classes: in-memory, in-process (see README).
package com.quickblox.server;

import android.os.*;
import com.quickblox.auth.model.QBSession;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.*;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;
import java.io.*;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.*;

/**
 * Server state and requests. Host API (tests and start-up, never the app): reset, createUser, events, objects, user.
 */
public final class StandInBackend {
    /** The stand-in server's own schema setting: custom object class -> its fields declared as arrays. */
    private static final Map<String, Set<String>> ARRAY_FIELDS = Map.of("MessageMetadata", Set.of("toPhoneNumber"));

    private static final TreeMap<Integer, QBUser> users = new TreeMap<>(); // with passwords
    private static final Map<String, List<QBCustomObject>> objects = new HashMap<>(); // in creation order
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final List<QBEvent> events = new ArrayList<>();
    private static int nextUserId = 1;
    /**
     * The whole process shares one session, and each createSession replaces it, whereas the
     * QuickBlox service gives each client its own session token.
     */
    private static Integer sessionUserId;

    // ---- host / admin API

    public static synchronized void reset() {
        users.clear();
        objects.clear();
        files.clear();
        events.clear();
        nextUserId = 1;
        sessionUserId = null;
    }

    /** Creates an account as the backend's admin would (no session needed); a taken login throws. */
    public static synchronized QBUser createUser(String login, String password, String phone, List<String> tags) {
        if (login == null || byLogin(login) != null) throw new IllegalArgumentException("bad or taken login " + login);
        QBUser u = new QBUser(login, password);
        u.setId(nextUserId++);
        u.setPhone(phone);
        u.setTags(tags == null ? null : new StringifyArrayList<>(tags));
        users.put(u.getId(), u);
        return copy(u);
    }

    public static synchronized List<QBEvent> events() {
        List<QBEvent> out = new ArrayList<>();
        for (QBEvent e : events) out.add(copy(e));
        return out;
    }

    public static synchronized List<QBCustomObject> objects(String className) {
        return select(className, null);
    }

    public static synchronized QBUser user(String login) {
        QBUser u = byLogin(login);
        return u == null ? null : copy(u);
    }

    // ---- requests from the stand-in SDK

    public static synchronized QBSession createSession(QBUser user) throws QBResponseException {
        sessionUserId = null;
        QBUser u = user == null ? null : byLogin(user.getLogin());
        String password = user == null ? null : user.getPassword();
        if (u == null || password == null || !password.equals(u.getPassword())) throw fail("Unauthorized");
        sessionUserId = u.getId();
        return new QBSession(sessionUserId);
    }

    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        return copy(users.get(createSession(user).getUserId()));
    }

    public static synchronized QBUser getUser(int id) throws QBResponseException {
        session();
        return copy(stored(id));
    }

    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        session();
        if (user.getLogin() == null || user.getPassword() == null) throw fail("login and password can't be blank");
        if (byLogin(user.getLogin()) != null) throw fail("login has already been taken");
        return createUser(user.getLogin(), user.getPassword(), user.getPhone(), user.getTags());
    }

    /** Sets the password (the old one must match), phone and tags where given; no check on who asks. */
    public static synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        session();
        QBUser u = stored(user.getId());
        if (user.getPassword() != null) {
            if (!Objects.equals(user.getOldPassword(), u.getPassword())) throw fail("old password is incorrect");
            u.setPassword(user.getPassword());
        }
        if (user.getPhone() != null) u.setPhone(user.getPhone());
        if (user.getTags() != null) u.setTags(new StringifyArrayList<>(user.getTags()));
        return copy(u);
    }

    /** One page of the users whose phone (byPhone) or else login is among keys, in id order. */
    public static synchronized ArrayList<QBUser> findUsers(boolean byPhone, Collection<String> keys,
            QBPagedRequestBuilder paging) throws QBResponseException {
        session();
        List<QBUser> found = new ArrayList<>();
        for (QBUser u : users.values()) {
            String key = byPhone ? u.getPhone() : u.getLogin();
            if (key != null && keys.contains(key)) found.add(copy(u));
        }
        if (paging == null) paging = new QBPagedRequestBuilder();
        int perPage = Math.max(1, paging.getPerPage());
        int from = (int) Math.min((Math.max(1, paging.getPage()) - 1L) * perPage, found.size());
        return new ArrayList<>(found.subList(from, Math.min(from + perPage, found.size())));
    }

    public static synchronized ArrayList<QBCustomObject> createObjects(List<QBCustomObject> list)
            throws QBResponseException {
        int owner = session();
        ArrayList<QBCustomObject> out = new ArrayList<>();
        for (QBCustomObject o : list) {
            QBCustomObject s = new QBCustomObject(o.getClassName());
            s.setCustomObjectId(newId().substring(0, 24));
            s.setUserId(owner);
            s.setCreatedAt(System.currentTimeMillis());
            o.getFields().forEach((field, value) -> s.put(field, toStored(o.getClassName(), field, value)));
            objects.computeIfAbsent(s.getClassName(), k -> new ArrayList<>()).add(s);
            out.add(copy(s));
        }
        return out;
    }

    /** The objects of the class that meet every condition of the builder, in creation order. */
    public static synchronized ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder)
            throws QBResponseException {
        session();
        return select(className, builder);
    }

    public static synchronized QBCustomObject deleteObject(String className, String id) throws QBResponseException {
        session();
        for (QBCustomObject o : objects.getOrDefault(className, List.of())) {
            if (o.getCustomObjectId().equals(id)) {
                objects.get(className).remove(o);
                return copy(o);
            }
        }
        throw fail("Entity you are looking for was not found");
    }

    public static synchronized QBFile upload(File file) throws QBResponseException {
        session();
        try {
            String uid = newId();
            files.put(uid, Files.readAllBytes(file.toPath()));
            return new QBFile(uid);
        } catch (IOException | RuntimeException e) {
            throw fail("file can't be read: " + file);
        }
    }

    public static synchronized InputStream download(String uid) throws QBResponseException {
        session();
        if (!files.containsKey(uid)) throw fail("Entity you are looking for was not found");
        return new ByteArrayInputStream(files.get(uid));
    }

    public static synchronized QBEvent createEvent(QBEvent event) throws QBResponseException {
        session();
        if (event.getUserIds() == null || event.getUserIds().isEmpty()) throw fail("user_ids can't be blank");
        // The event is only recorded, and no push or email goes out, whereas the QuickBlox service
        // would deliver it to the listed users.
        events.add(copy(event));
        return copy(event);
    }

    public interface Request<T> {
        T run() throws QBResponseException;
    }

    /** Does the request now on this thread, then posts its answer to the callback on the main thread. */
    public static <T> void deliver(QBEntityCallback<T> callback, Request<T> request) {
        // The request runs before anything is posted, so a caller on the main thread waits for it,
        // unlike the SDK, whose async calls work in the background.
        Runnable answer;
        try {
            T result = request.run();
            answer = () -> callback.onSuccess(result, new Bundle());
        } catch (QBResponseException e) {
            answer = () -> callback.onError(e.getErrors());
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // ---- internals

    private static QBResponseException fail(String error) { return new QBResponseException(error); }

    private static String newId() { return UUID.randomUUID().toString().replace("-", ""); }

    private static int session() throws QBResponseException {
        if (sessionUserId == null) throw fail("Session does not exist");
        return sessionUserId;
    }

    private static QBUser byLogin(String login) {
        for (QBUser u : users.values()) if (u.getLogin().equals(login)) return u;
        return null;
    }

    private static QBUser stored(Integer id) throws QBResponseException {
        if (id == null || !users.containsKey(id)) throw fail("Entity you are looking for was not found");
        return users.get(id);
    }

    /** Values are kept as text, as the server returns them; declared array fields as lists of text. */
    private static Object toStored(String className, String field, Object value) {
        if (value == null || !ARRAY_FIELDS.getOrDefault(className, Set.of()).contains(field)) {
            return value == null ? null : String.valueOf(value);
        }
        ArrayList<String> list = new ArrayList<>();
        for (Object v : value instanceof Collection ? (Collection<?>) value : List.of(value)) {
            list.add(v == null ? null : String.valueOf(v));
        }
        return list;
    }

    private static ArrayList<QBCustomObject> select(String className, QBRequestGetBuilder builder) {
        ArrayList<QBCustomObject> out = new ArrayList<>();
        List<QBRequestGetBuilder.Rule> rules = builder != null ? builder.getRules() : List.of();
        for (QBCustomObject o : objects.getOrDefault(className, List.of())) {
            boolean all = true;
            for (QBRequestGetBuilder.Rule rule : rules) {
                Object stored = o.getFields().get(rule.field);
                boolean any = false;
                for (Object v : rule.values) any |= "gt".equals(rule.op) ? greater(stored, v) : same(stored, v);
                all &= any;
            }
            if (all) out.add(copy(o));
        }
        return out;
    }

    private static boolean same(Object stored, Object value) {
        String want = value == null ? null : String.valueOf(value);
        return stored instanceof List ? ((List<?>) stored).contains(want) : Objects.equals(stored, want);
    }

    private static boolean greater(Object stored, Object value) {
        try {
            return new BigDecimal(((String) stored).trim()).compareTo(new BigDecimal(String.valueOf(value).trim())) > 0;
        } catch (RuntimeException e) { // missing, not text or not a number
            return false;
        }
    }

    private static QBUser copy(QBUser u) {
        QBUser c = new QBUser(u.getLogin(), null);
        c.setId(u.getId());
        c.setPhone(u.getPhone());
        c.setTags(u.getTags() == null ? null : new StringifyArrayList<>(u.getTags()));
        return c;
    }

    private static QBCustomObject copy(QBCustomObject o) {
        QBCustomObject c = new QBCustomObject(o.getClassName());
        c.setCustomObjectId(o.getCustomObjectId());
        c.setUserId(o.getUserId());
        c.setCreatedAt(o.getCreatedAt());
        o.getFields().forEach((k, v) -> c.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
        return c;
    }

    private static QBEvent copy(QBEvent e) {
        QBEvent c = new QBEvent();
        c.setNotificationType(e.getNotificationType());
        c.setEnvironment(e.getEnvironment());
        c.setMessage(e.getMessage());
        c.setUserIds(e.getUserIds() == null ? null : new StringifyArrayList<>(e.getUserIds()));
        return c;
    }
}
