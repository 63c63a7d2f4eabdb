// Stand-in for the QuickBlox backend behind the stand-in SDK classes: in-memory, in-process, one per JVM
// (see README).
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
 * All server state: users, custom objects, files, recorded push events, the current session.
 * Host API (tests and the start, never the app): reset, createUser, events, objects, user.
 * The other public methods serve the stand-in SDK classes.
 */
public final class StandInBackend {
    public static final String UNAUTHORIZED = "Unauthorized", NO_SESSION = "Session does not exist",
            NOT_FOUND = "Entity you are looking for was not found", LOGIN_TAKEN = "login has already been taken",
            BAD_OLD_PASSWORD = "old password is incorrect";

    /** The stand-in server's own schema setting: custom object class -> its fields declared as arrays. */
    private static final Map<String, Set<String>> ARRAY_FIELDS = Map.of("MessageMetadata", Set.of("toPhoneNumber"));

    private static final TreeMap<Integer, QBUser> users = new TreeMap<>(); // with passwords
    private static final Map<String, List<QBCustomObject>> objects = new HashMap<>(); // in creation order
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final List<QBEvent> events = new ArrayList<>();
    private static int nextUserId = 1;
    private static Integer sessionUserId;

    private StandInBackend() { }

    // ---- host / admin API

    public static synchronized void reset() {
        users.clear(); objects.clear(); files.clear(); events.clear();
        nextUserId = 1; sessionUserId = null;
    }

    /** Creates an account as the backend's admin would (no session needed); a taken login throws. */
    public static synchronized QBUser createUser(String login, String password, String phone, List<String> tags) {
        if (login == null || byLogin(login) != null) throw new IllegalArgumentException("bad or taken login " + login);
        QBUser u = new QBUser(login, password);
        u.setId(nextUserId++); u.setPhone(phone); u.setTags(tags == null ? null : new StringifyArrayList<>(tags));
        users.put(u.getId(), u);
        return copy(u);
    }

    public static synchronized List<QBEvent> events() {
        List<QBEvent> out = new ArrayList<>();
        for (QBEvent e : events) out.add(copy(e));
        return out;
    }

    public static synchronized List<QBCustomObject> objects(String className) {
        List<QBCustomObject> out = new ArrayList<>();
        for (QBCustomObject o : objects.getOrDefault(className, List.of())) out.add(copy(o));
        return out;
    }

    /** The stored user without its password, or null. */
    public static synchronized QBUser user(String login) {
        QBUser u = byLogin(login);
        return u == null ? null : copy(u);
    }

    // ---- requests from the stand-in SDK

    public static synchronized QBSession createSession(QBUser user) throws QBResponseException {
        sessionUserId = null;
        QBUser u = user == null ? null : byLogin(user.getLogin());
        if (u == null || user.getPassword() == null || !user.getPassword().equals(u.getPassword())) throw fail(UNAUTHORIZED);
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
        if (user == null || user.getLogin() == null || user.getLogin().isEmpty()) throw fail("login can't be blank");
        if (user.getPassword() == null || user.getPassword().isEmpty()) throw fail("password can't be blank");
        if (byLogin(user.getLogin()) != null) throw fail(LOGIN_TAKEN);
        return createUser(user.getLogin(), user.getPassword(), user.getPhone(), user.getTags());
    }

    /** Sets password (the old one must match), phone and tags where given; anyone may update anyone. */
    public static synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        session();
        QBUser u = stored(user == null ? null : user.getId());
        if (user.getPassword() != null) {
            if (user.getOldPassword() == null || !user.getOldPassword().equals(u.getPassword())) throw fail(BAD_OLD_PASSWORD);
            u.setPassword(user.getPassword());
        }
        if (user.getPhone() != null) u.setPhone(user.getPhone());
        if (user.getTags() != null) u.setTags(new StringifyArrayList<>(user.getTags()));
        return copy(u);
    }

    /** One page of the users whose phone (byPhone) or login is among keys, in id order. */
    public static synchronized ArrayList<QBUser> findUsers(boolean byPhone, Collection<String> keys,
            QBPagedRequestBuilder paging) throws QBResponseException {
        session();
        List<QBUser> found = new ArrayList<>();
        for (QBUser u : users.values()) {
            String key = byPhone ? u.getPhone() : u.getLogin();
            if (key != null && keys != null && keys.contains(key)) found.add(copy(u));
        }
        if (paging == null) paging = new QBPagedRequestBuilder();
        int perPage = Math.max(1, paging.getPerPage());
        int from = (int) Math.min((Math.max(1, paging.getPage()) - 1L) * perPage, found.size());
        return new ArrayList<>(found.subList(from, Math.min(from + perPage, found.size())));
    }

    public static synchronized ArrayList<QBCustomObject> createObjects(List<QBCustomObject> list) throws QBResponseException {
        int owner = session();
        ArrayList<QBCustomObject> out = new ArrayList<>();
        for (QBCustomObject o : list == null ? List.<QBCustomObject>of() : list)
            if (o == null || o.getClassName() == null) throw fail("class name can't be blank");
        for (QBCustomObject o : list == null ? List.<QBCustomObject>of() : list) {
            QBCustomObject s = new QBCustomObject(o.getClassName());
            s.setCustomObjectId(newId().substring(0, 24)); s.setUserId(owner); s.setCreatedAt(System.currentTimeMillis());
            for (Map.Entry<String, Object> f : o.getFields().entrySet()) s.put(f.getKey(), toStored(s.getClassName(), f.getKey(), f.getValue()));
            objects.computeIfAbsent(s.getClassName(), k -> new ArrayList<>()).add(s);
            out.add(copy(s));
        }
        return out;
    }

    /** The objects of the class that meet every condition of the builder, in creation order. */
    public static synchronized ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder)
            throws QBResponseException {
        session();
        ArrayList<QBCustomObject> out = new ArrayList<>();
        for (QBCustomObject o : objects.getOrDefault(className, List.of())) if (matches(o, builder)) out.add(copy(o));
        return out;
    }

    public static synchronized QBCustomObject deleteObject(String className, String id) throws QBResponseException {
        session();
        for (Iterator<QBCustomObject> it = objects.getOrDefault(className, new ArrayList<>()).iterator(); it.hasNext(); ) {
            QBCustomObject o = it.next();
            if (o.getCustomObjectId().equals(id)) {
                it.remove();
                return copy(o);
            }
        }
        throw fail(NOT_FOUND);
    }

    public static synchronized QBFile upload(File file) throws QBResponseException {
        session();
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            String uid = newId();
            files.put(uid, data);
            return new QBFile(uid);
        } catch (IOException | RuntimeException e) {
            throw fail("file can't be read: " + file);
        }
    }

    public static synchronized InputStream download(String uid) throws QBResponseException {
        session();
        byte[] data = files.get(uid);
        if (data == null) throw fail(NOT_FOUND);
        return new ByteArrayInputStream(data.clone());
    }

    public static synchronized QBEvent createEvent(QBEvent event) throws QBResponseException {
        session();
        if (event == null || event.getUserIds() == null || event.getUserIds().isEmpty()) throw fail("user_ids can't be blank");
        events.add(copy(event));
        return copy(event);
    }

    public interface Request<T> { T run() throws QBResponseException; }

    /** Does the request now on this thread, then posts its answer to the callback on the main thread. */
    public static <T> void deliver(QBEntityCallback<T> callback, Request<T> request) {
        T result = null;
        List<String> errors = null;
        try {
            result = request.run();
        } catch (QBResponseException e) {
            errors = e.getErrors();
        }
        T r = result;
        List<String> errs = errors;
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> {
            if (errs != null) callback.onError(errs);
            else callback.onSuccess(r, new Bundle());
        });
    }

    // ---- internals

    private static QBResponseException fail(String error) { return new QBResponseException(error); }

    private static String newId() { return UUID.randomUUID().toString().replace("-", ""); }

    private static int session() throws QBResponseException {
        if (sessionUserId == null) throw fail(NO_SESSION);
        return sessionUserId;
    }

    private static QBUser byLogin(String login) {
        for (QBUser u : users.values()) if (u.getLogin().equals(login)) return u;
        return null;
    }

    private static QBUser stored(Integer id) throws QBResponseException {
        QBUser u = id == null ? null : users.get(id);
        if (u == null) throw fail(NOT_FOUND);
        return u;
    }

    /** Values are kept as text, as the server returns them; declared array fields as lists of text. */
    private static Object toStored(String className, String field, Object value) {
        if (value == null) return null;
        if (!ARRAY_FIELDS.getOrDefault(className, Set.of()).contains(field)) return String.valueOf(value);
        ArrayList<String> list = new ArrayList<>();
        for (Object v : value instanceof Collection ? (Collection<?>) value : List.of(value))
            list.add(v == null ? null : String.valueOf(v));
        return list;
    }

    private static boolean matches(QBCustomObject o, QBRequestGetBuilder builder) {
        for (QBRequestGetBuilder.Rule rule : builder == null ? List.<QBRequestGetBuilder.Rule>of() : builder.getRules()) {
            Object stored = o.getFields().get(rule.field);
            boolean ok = false;
            for (Object v : rule.values) ok |= "gt".equals(rule.op) ? greater(stored, v) : same(stored, v);
            if (!ok) return false;
        }
        return true;
    }

    private static boolean same(Object stored, Object value) {
        String want = value == null ? null : String.valueOf(value);
        return stored instanceof List ? ((List<?>) stored).contains(want) : Objects.equals(stored, want);
    }

    private static boolean greater(Object stored, Object value) {
        try {
            return stored instanceof String && value != null
                    && new BigDecimal(((String) stored).trim()).compareTo(new BigDecimal(String.valueOf(value).trim())) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static QBUser copy(QBUser u) {
        QBUser c = new QBUser(u.getLogin(), null);
        c.setId(u.getId()); c.setPhone(u.getPhone()); c.setTags(u.getTags() == null ? null : new StringifyArrayList<>(u.getTags()));
        return c;
    }

    private static QBCustomObject copy(QBCustomObject o) {
        QBCustomObject c = new QBCustomObject(o.getClassName());
        c.setCustomObjectId(o.getCustomObjectId()); c.setUserId(o.getUserId()); c.setCreatedAt(o.getCreatedAt());
        o.getFields().forEach((k, v) -> c.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
        return c;
    }

    private static QBEvent copy(QBEvent e) {
        QBEvent c = new QBEvent();
        c.setNotificationType(e.getNotificationType()); c.setEnvironment(e.getEnvironment()); c.setMessage(e.getMessage());
        c.setUserIds(e.getUserIds() == null ? null : new StringifyArrayList<>(e.getUserIds()));
        return c;
    }
}
