/*
 * Serves each request from a table of method and path patterns that the static block fills once:
 * dispatch takes the first route whose method equals the request's and whose pattern matches the
 * whole path, copies the capture groups into r.groups, and looks up r.me through store.tokens. It
 * answers 401 for a /client/ path with no account, unless the method and exact path are listed in
 * PUBLIC; otherwise it runs the handler, and a path that matches no route answers 404. Handlers
 * read and change the shared store maps. Those that validate collect every field error first and
 * throw them together through check before changing anything. The view methods turn stored records
 * into the maps that the answers carry.
 */
package belrerex.stubserver;

import static belrerex.stubserver.StubServer.*;

import belrerex.stubserver.Store.Account;
import belrerex.stubserver.Store.Activity;
import belrerex.stubserver.Store.Address;
import belrerex.stubserver.Store.CalendarEvent;
import belrerex.stubserver.Store.Comment;
import belrerex.stubserver.Store.Notification;
import belrerex.stubserver.Store.Pet;
import belrerex.stubserver.Store.Photo;
import belrerex.stubserver.Store.Poi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: the routes of shared/notes/server-api.md and the work behind
 * them. Called under the store's lock, one request at a time.
 */
class Api {

    private record Route(String method, Pattern path, Function<Req, Map<String, Object>> handler) {
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static final Set<String> PUBLIC = Set.of("POST /client/accounts", "POST /client/accounts/resetPassword");
    private static final List<String> ACTIVITY_TYPES = List.of("WALKING", "RUNNING", "CYCLING", "FUN_AIR", "FUN_HOME", "TEACHING_AIR",
            "TEACHING_HOME", "HEALTH_DOCTOR", "HEALTH_FOOD", "HEALTH_WATER", "HEALTH_HYGIENE", "CALENDER_EVENT", "ALARM");
    private static final List<String> POI_CATEGORIES = List.of("SHOP", "VET_OFFICE", "PET_FRIENDLY_HOTEL", "PET_FRIENDLY_RESTAURANT",
            "SHELTER", "SCHOOL_AND_TRAINER", "PARK", "ALARM");
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private static void route(String method, String path, Function<Req, Map<String, Object>> handler) {
        ROUTES.add(new Route(method, Pattern.compile(path), handler));
    }

    static {
        // accounts and tokens
        route("POST", "/client/accounts", Api::register);
        route("PUT", "/client/accounts", Api::updateAccount);
        route("GET", "/client/accounts/(\\d+)", r -> ok("account", account(account(r.id(1)), r.me)));
        route("GET", "/client/accounts/xmppusername/([^/]+)", Api::accountByXmpp);
        route("GET", "/client/accounts/page/(\\d+)", r -> ok("accountList", accounts(r, false)));
        route("PUT", "/client/accounts/password", Api::changePassword);
        route("POST", "/client/accounts/resetPassword", Api::resetPassword);
        route("POST", "/client/accounts/notifications", Api::inviteByEmail);
        route("POST", "/common/tokens", Api::createToken);
        route("POST", "/common/tokens/(facebook|google)", Api::createSocialToken);
        route("DELETE", "/common/tokens", Api::deleteToken);
        route("GET", "/common/version", r -> ok("compatibleWithAppVersion", "1.0"));
        route("GET", "/common/breedlist/(.*)", Api::breeds);
        route("GET", "/common/breed/(\\d+)", Api::breed);
        // pets and photos
        route("POST", "/client/pets", Api::createPet);
        route("PUT", "/client/pets/(\\d+)", r -> {
            readPet(myPet(r), r);
            return ok();
        });
        route("POST", "/client/pets/(\\d+)/photos", r -> ok("photoId", upload(r, "pet", myPet(r).id).id));
        route("PUT", "/client/pets/(\\d+)/photos/profile", r -> {
            myPet(r).profilePhotoId = ownPhoto(r, "pet", r.id(1)).id;
            return ok();
        });
        route("POST", "/client/accounts/(\\d+)/photos", r -> ok("photoId", upload(r, "account", myAccount(r).id).id));
        route("PUT", "/client/accounts/(\\d+)/photos/profile", r -> {
            myAccount(r).profilePhotoId = ownPhoto(r, "account", r.id(1)).id;
            return ok();
        });
        route("GET", "/client/accounts/(\\d+)/photos/profile/(\\w+)", r -> photo(account(r.id(1)).profilePhotoId));
        route("GET", "/client/pets/(\\d+)/photos/profile/(\\w+)", r -> photo(get(store.pets, r.id(1)).profilePhotoId));
        route("GET", "/client/photos/accounts/(\\d+)/pets/(\\d+)/page/(\\d+)", Api::gallery);
        route("DELETE", "/client/photos/([^/]+)", Api::deletePhoto);
        route("GET", "/client/photos/([^/]+)/(small|normal)", r -> photo(r.group(1)));
        // activities, feed, comments, likes
        route("POST", "/client/activities", Api::createActivity);
        route("PUT", "/client/activities/(\\d+)", r -> {
            readActivity(myActivity(r), r, "time");
            return ok();
        });
        route("DELETE", "/client/activities/(\\d+)", Api::deleteActivity);
        route("GET", "/client/activities/(\\d+)", r -> ok("activity", activity(get(store.activities, r.id(1)), r.me)));
        route("GET", "/client/activities/page/(\\d+)", Api::activityList);
        route("POST", "/client/activities/(\\d+)/waypoints", Api::addWaypoint);
        route("POST", "/client/activities/(\\d+)/photos", r -> ok("photoId", upload(r, "activity", myActivity(r).id).id));
        route("GET", "/client/activities/(\\d+)/photos", r -> photoList("activity", get(store.activities, r.id(1)).id));
        route("GET", "/client/activities/(\\d+)/comments/page/(\\d+)", Api::comments);
        route("POST", "/client/activities/(\\d+)/comments", Api::addComment);
        route("POST", "/client/activities/(\\d+)/likes", Api::like);
        route("DELETE", "/client/activities/(\\d+)/likes", r -> {
            get(store.activities, r.id(1)).likes.remove(r.me.id);
            return ok();
        });
        route("GET", "/client/events/page/(\\d+)", r -> feed(r, true));
        route("GET", "/client/events/friends/page/(\\d+)", r -> feed(r, false));
        route("DELETE", "/client/events/(\\d+)", Api::hideEvent);
        route("DELETE", "/client/events/accounts/(\\d+)", r -> {
            r.me.hiddenAccounts.add(account(r.id(1)).id);
            return ok();
        });
        // calendar
        route("GET", "/client/calendarEvents", Api::calendarEvents);
        route("POST", "/client/calendarEvents", Api::createCalendarEvent);
        route("GET", "/client/calendarEvents/(\\d+)", r -> ok("event", calendarEvent(myCalendarEvent(r))));
        route("PUT", "/client/calendarEvents/(\\d+)", r -> {
            readCalendarEvent(myCalendarEvent(r), r);
            return ok();
        });
        route("DELETE", "/client/calendarEvents/(\\d+)", r -> {
            String id = String.valueOf(store.calendarEvents.remove(myCalendarEvent(r).id).id);
            store.notifications.removeIf(n -> n.type.equals("INCOMING_CALENDAR_EVENT") && n.entityId.equals(id));
            return ok();
        });
        // friends, notifications, petbook, places
        route("GET", "/client/friends/page/(\\d+)", r -> ok("friendList", accounts(r, true)));
        route("POST", "/client/friends/(\\d+)", Api::inviteFriend);
        route("PUT", "/client/friends/(\\d+)/accept", Api::acceptFriend);
        route("DELETE", "/client/friends/(\\d+)", Api::removeFriend);
        route("GET", "/client/notifications/page/(\\d+)", Api::notifications);
        route("GET", "/client/notifications/notSeenCount", Api::notSeenCount);
        route("GET", "/client/accounts/petbook/petno/(\\d+)", Api::petbook);
        route("POST", "/client/accounts/(\\d+)/petbook/likes", Api::petbookLike);
        route("POST", "/client/accounts/(\\d+)/petbook/dislikes", r -> {
            r.me.petbookLikes.remove(account(r.id(1)).id);
            return ok();
        });
        route("POST", "/client/pois", Api::createPoi);
        route("POST", "/client/pois/(\\d+)/photos", Api::addPoiPhoto);
        route("GET", "/client/pois/(\\d+)/photos", r -> photoList("poi", get(store.pois, r.id(1)).id));
        route("GET", "/common/pois", r -> ok("poiList", pois(r)));
        route("GET", "/common/pois/page/(\\d+)", r -> ok("poiList", page(pois(r), (int) r.id(1))));
    }

    static Map<String, Object> dispatch(Req r) {
        for (Route route : ROUTES) {
            Matcher m = route.path.matcher(r.path);
            if (!route.method.equals(r.method) || !m.matches()) continue;
            r.groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++)
                r.groups[i] = m.group(i);
            Long id = r.token == null ? null : store.tokens.get(r.token);
            r.me = id == null ? null : store.accounts.get(id);
            if (r.me == null && r.path.startsWith("/client/") && !PUBLIC.contains(r.method + " " + r.path))
                throw fail(401, "401", "X-AUTH-TOKEN", "error.unauthorized");
            return route.handler.apply(r);
        }
        throw fail(404, "404", "", "error.notFound");
    }

    // ---- views (what the app reads) ----

    static Map<String, Object> account(Account a, Account viewer) {
        List<Object> pets = new ArrayList<>();
        for (long id : a.petIds)
            pets.add(pet(store.pets.get(id)));
        long common = viewer == null ? 0 : a.friends.stream().filter(viewer.friends::contains).count();
        return map("id", a.id, "firstName", a.firstName, "lastName", a.lastName, "email", a.email, "description", a.description,
                "xmppUsername", a.xmppUsername, "address", a.address, "petList", pets,
                "isFriend", viewer != null && viewer.friends.contains(a.id), "commonFriendCount", String.valueOf(common));
    }

    static Map<String, Object> pet(Pet p) {
        return map("id", p.id, "name", p.name, "sex", p.sex, "birthDate", p.birthDate, "breedId", p.breedId,
                "physicalActivity", p.physicalActivity, "learning", p.learning, "fun", p.fun, "health", p.health);
    }

    /** The vet's private note is shown to the owner only. */
    static Map<String, Object> activity(Activity a, Account viewer) {
        List<Object> waypoints = new ArrayList<>();
        for (double[] w : a.waypoints)
            waypoints.add(map("latitude", w[0], "longitude", w[1]));
        return map("id", a.id, "activityType", a.activityType, "description", a.description,
                "privateDescription", a.accountId == viewer.id ? a.privateDescription : null, "creationDate", a.creationDate,
                "distance", a.distance, "duration", a.duration, "likeCount", a.likes.size(),
                "account", account(store.accounts.get(a.accountId), viewer), "friendIdList", a.friendIdList, "waypointList", waypoints);
    }

    /** A feed item: the activity goes as a JSON string in "entity". */
    static Map<String, Object> event(Activity a, Account viewer) {
        return map("id", a.eventId, "eventType", "CREATE_ACTIVITY", "creationDate", a.creationDate,
                "account", account(store.accounts.get(a.accountId), viewer), "entity", GSON.toJson(activity(a, viewer)),
                "liked", a.likes.contains(viewer.id), "likeCount", a.likes.size());
    }

    static Map<String, Object> calendarEvent(CalendarEvent e) {
        return map("id", e.id, "name", e.name, "calendarEventType", e.calendarEventType, "eventDate", e.eventDate,
                "location", e.location, "description", e.description, "creationDate", e.eventDate);
    }

    static Map<String, Object> notification(Notification n, Account viewer) {
        Activity a = n.type.startsWith("ACTIVITY_") ? store.activities.get(Long.valueOf(n.entityId)) : null;
        CalendarEvent e = n.type.equals("INCOMING_CALENDAR_EVENT") ? store.calendarEvents.get(Long.valueOf(n.entityId)) : null;
        return map("id", n.id, "notificationType", n.type, "creationDate", n.creationDate, "entityId", n.entityId,
                "sourceAccount", account(store.accounts.get(n.sourceAccountId), viewer), "body", n.body,
                "activity", a == null ? null : activity(a, viewer), "event", e == null ? null : calendarEvent(e));
    }

    static Map<String, Object> poi(Poi p) {
        return map("id", String.valueOf(p.id), "name", p.name, "category", p.category, "phoneNumber", p.phoneNumber,
                "email", p.email, "description", p.description, "address", p.address);
    }

    // ---- accounts and tokens ----

    static Map<String, Object> register(Req r) {
        String email = r.str("email"), password = r.str("password");
        List<Map<String, Object>> errors = new ArrayList<>();
        if (email == null || !email.matches(EMAIL))
            errors.add(error("203", "email", "error.email"));
        else if (store.byEmail(email) != null)
            errors.add(error("204", "email", "error.uniqueEmail"));
        checkPassword(password, "password", errors);
        check(errors);
        Account a = newAccount(email, password);
        return ok("accountId", String.valueOf(a.id), "authorizationToken", token(a), "xmppId", a.xmppUsername, "xmppPassword", a.xmppPassword);
    }

    /** Makes the account and its XMPP user (xmppUsername and xmppPassword). */
    static Account newAccount(String email, String password) {
        Account a = new Account();
        a.id = store.id();
        a.email = email;
        a.password = password;
        a.xmppUsername = "u" + a.id + "-" + UUID.randomUUID().toString().substring(0, 8);
        a.xmppPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        store.accounts.put(a.id, a);
        Xmpp.createUser(a.xmppUsername, a.xmppPassword);
        return a;
    }

    static String token(Account a) {
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, a.id);
        return token;
    }

    static Map<String, Object> tokenAnswer(Account a) {
        String token = token(a);
        return ok("token", token, "authorizationToken", token, "accountId", a.id, "xmppUsername", a.xmppUsername, "xmppPassword", a.xmppPassword);
    }

    static Map<String, Object> createToken(Req r) {
        Account a = r.str("email") == null ? null : store.byEmail(r.str("email"));
        if (a == null || !a.password.equals(r.str("password")))
            throw fail(400, "207", "password", "error.wrongLoginOrPassword");
        a.deviceToken = r.str("deviceToken");
        return tokenAnswer(a);
    }

    /** Facebook/Google sign-in: the account of the form's e-mail, made when there is none. */
    static Map<String, Object> createSocialToken(Req r) {
        String email = r.str("email");
        if (email == null || !email.matches(EMAIL))
            throw fail(400, "203", "email", "error.email");
        Account a = store.byEmail(email);
        if (a == null)
            a = newAccount(email, UUID.randomUUID().toString());
        a.deviceToken = r.str("deviceToken");
        return tokenAnswer(a);
    }

    static Map<String, Object> deleteToken(Req r) {
        if (r.token == null || store.tokens.remove(r.token) == null)
            throw fail(401, "401", "X-AUTH-TOKEN", "error.unauthorized");
        return ok();
    }

    static Map<String, Object> updateAccount(Req r) {
        Account me = r.me;
        JsonObject body = r.json();
        JsonObject address = body.has("address") && body.get("address").isJsonObject() ? body.getAsJsonObject("address") : null;
        List<Map<String, Object>> errors = new ArrayList<>();
        for (String field : new String[] {"firstName", "lastName"})
            checkLength(r.str(field), 50, field, errors);
        for (String field : new String[] {"country", "city", "street", "zipCode"})
            checkLength(text(address, field), 50, "address." + field, errors);
        checkLength(r.str("description"), 300, "description", errors);
        String email = r.str("email");
        if (email != null && !email.equalsIgnoreCase(me.email)) {
            if (!email.matches(EMAIL))
                errors.add(error("203", "email", "error.email"));
            else if (store.byEmail(email) != null)
                errors.add(error("204", "email", "error.uniqueEmail"));
        }
        check(errors);
        if (email != null)
            me.email = email;
        me.firstName = r.str("firstName");
        me.lastName = r.str("lastName");
        me.description = r.str("description");
        me.address = address == null ? null : readAddress(address);
        return ok();
    }

    static Map<String, Object> accountByXmpp(Req r) {
        for (Account a : store.accounts.values())
            if (a.xmppUsername.equals(r.group(1)))
                return ok("account", account(a, r.me));
        throw fail(404, "404", "xmppUsername", "error.notFound");
    }

    /** Friends (or all other accounts) whose name or e-mail holds searchTerm, by name, one page. */
    static List<Object> accounts(Req r, boolean friendsOnly) {
        String term = r.q("searchTerm") == null ? "" : r.q("searchTerm").toLowerCase();
        List<Account> found = new ArrayList<>();
        for (Account a : store.accounts.values())
            if (a != r.me && (!friendsOnly || r.me.friends.contains(a.id)) && (name(a) + " " + a.email).toLowerCase().contains(term))
                found.add(a);
        found.sort(Comparator.comparing(a -> name(a).toLowerCase()));
        List<Object> out = new ArrayList<>();
        for (Account a : page(found, (int) r.id(1)))
            out.add(account(a, r.me));
        return out;
    }

    static String name(Account a) {
        return Objects.toString(a.firstName, "") + " " + Objects.toString(a.lastName, "");
    }

    static Map<String, Object> changePassword(Req r) {
        List<Map<String, Object>> errors = new ArrayList<>();
        if (!r.me.password.equals(r.str("oldPassword")))
            errors.add(error("233", "oldPassword", "error.invalidOldPassword"));
        checkPassword(r.str("newPassword"), "newPassword", errors);
        check(errors);
        r.me.password = r.str("newPassword");
        return ok();
    }

    /** Sets a new password and "mails" it (printed: the stub sends no e-mail). */
    static Map<String, Object> resetPassword(Req r) {
        Account a = r.str("email") == null ? null : store.byEmail(r.str("email"));
        if (a == null)
            throw fail(400, "207", "email", "error.wrongLogin");
        a.password = UUID.randomUUID().toString().substring(0, 8);
        System.out.println("mail to " + a.email + ": your new password is " + a.password);
        return ok();
    }

    /** Invitation e-mails to the given addresses (printed: the stub sends no e-mail). */
    static Map<String, Object> inviteByEmail(Req r) {
        List<String> emails = new ArrayList<>();
        if (r.json().has("emailList"))
            for (JsonElement e : r.json().getAsJsonArray("emailList"))
                emails.add(e.getAsString());
        for (String email : emails)
            if (!email.matches(EMAIL))
                throw fail(400, "203", "emailList", "error.email");
        for (String email : emails)
            System.out.println("mail to " + email + ": " + name(r.me).trim() + " invites you to the app");
        return ok();
    }

    // ---- breeds ----

    /** Breeds whose name holds the term: the exact name first, then names starting with it. */
    static Map<String, Object> breeds(Req r) {
        String term = r.group(1).trim().toLowerCase();
        List<Map.Entry<Long, String>> found = new ArrayList<>();
        for (Map.Entry<Long, String> b : store.breeds.entrySet())
            if (b.getValue().toLowerCase().contains(term))
                found.add(b);
        found.sort(Comparator.comparing((Map.Entry<Long, String> b) -> b.getValue().equalsIgnoreCase(term) ? 0 : b.getValue().toLowerCase().startsWith(term) ? 1 : 2)
                .thenComparing(Map.Entry::getValue));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, String> b : found)
            out.add(map("id", b.getKey(), "name", b.getValue()));
        return ok("breedList", out);
    }

    static Map<String, Object> breed(Req r) {
        String name = store.breeds.get(r.id(1));
        if (name == null)
            throw fail(404, "404", "breedId", "error.notFound");
        return ok("breed", map("id", r.id(1), "name", name));
    }

    // ---- pets and photos ----

    static Map<String, Object> createPet(Req r) {
        Pet p = new Pet();
        p.id = store.id();
        p.accountId = r.me.id;
        readPet(p, r);
        store.pets.put(p.id, p);
        r.me.petIds.add(p.id);
        return ok("petId", p.id);
    }

    static void readPet(Pet p, Req r) {
        List<Map<String, Object>> errors = new ArrayList<>();
        checkLength(r.str("name"), 50, "name", errors);
        String sex = r.str("sex");
        if (sex != null && !List.of("MALE", "FEMALE", "NONE").contains(sex))
            errors.add(error("206", "sex", "error.invalid"));
        check(errors);
        p.name = r.str("name");
        p.sex = sex;
        p.birthDate = parseDate(r.str("birthDate"));
        p.breedId = r.str("breedId") == null ? null : Long.valueOf(r.str("breedId"));
        p.physicalActivity = rating(r.str("physicalActivity"));
        p.learning = rating(r.str("learning"));
        p.fun = rating(r.str("fun"));
        p.health = rating(r.str("health"));
    }

    static Short rating(String s) {
        return s == null ? null : Short.valueOf(s);
    }

    /** Stores the "picture" part; too large a photo answers 413. */
    static Photo upload(Req r, String owner, long ownerId) {
        byte[] part = Multipart.part(r.contentType, r.body, "picture");
        if (part == null)
            throw fail(400, "400", "picture", "error.noPicture");
        byte[] jpeg = Multipart.jpeg(part);
        if (jpeg.length > Integer.getInteger("stub.maxPhotoBytes", 5 << 20))
            throw fail(413, "413", "picture", "error.tooLarge");
        Photo p = new Photo();
        p.id = UUID.randomUUID().toString();
        p.owner = owner;
        p.ownerId = ownerId;
        p.uploaderId = r.me.id;
        p.jpeg = jpeg;
        store.photos.put(p.id, p);
        return p;
    }

    /** The photo named by the body's photoId, which must belong to owner/ownerId. */
    static Photo ownPhoto(Req r, String owner, long ownerId) {
        Photo p = store.photos.get(r.str("photoId"));
        if (p == null || !p.owner.equals(owner) || p.ownerId != ownerId)
            throw fail(404, "404", "photoId", "error.notFound");
        return p;
    }

    static Map<String, Object> photo(String id) {
        Photo p = id == null ? null : store.photos.get(id);
        if (p == null)
            throw fail(404, "404", "photoId", "error.notFound");
        return ok("id", p.id, "photo", Base64.getEncoder().encodeToString(p.jpeg));
    }

    /** The photos of one owner in upload order. */
    static Map<String, Object> photoList(String owner, long ownerId) {
        List<Object> out = new ArrayList<>();
        for (Photo p : store.photos.values())
            if (p.owner.equals(owner) && p.ownerId == ownerId)
                out.add(map("id", p.id, "normal", Base64.getEncoder().encodeToString(p.jpeg)));
        return ok("photoList", out);
    }

    /** The photos of an account and of its pet, newest first. */
    static Map<String, Object> gallery(Req r) {
        List<Photo> found = new ArrayList<>();
        for (Photo p : store.photos.values())
            if (p.owner.equals("account") && p.ownerId == r.id(1) || p.owner.equals("pet") && p.ownerId == r.id(2))
                found.add(p);
        List<Object> out = new ArrayList<>();
        for (Photo p : page(reversed(found), (int) r.id(3)))
            out.add(map("id", p.id, "normal", Base64.getEncoder().encodeToString(p.jpeg)));
        return ok("photoList", out);
    }

    static Map<String, Object> deletePhoto(Req r) {
        Photo p = store.photos.get(r.group(1));
        if (p == null)
            throw fail(404, "404", "photoId", "error.notFound");
        if (p.uploaderId != r.me.id)
            throw fail(403, "403", "photoId", "error.forbidden");
        store.photos.remove(p.id);
        for (Account a : store.accounts.values())
            if (p.id.equals(a.profilePhotoId)) a.profilePhotoId = null;
        for (Pet pet : store.pets.values())
            if (p.id.equals(pet.profilePhotoId)) pet.profilePhotoId = null;
        return ok();
    }

    // ---- activities ----

    static Map<String, Object> createActivity(Req r) {
        Activity a = new Activity();
        a.id = store.id();
        a.eventId = store.id();
        a.accountId = r.me.id;
        readActivity(a, r, "duration");
        store.activities.put(a.id, a);
        return ok("activityId", String.valueOf(a.id));
    }

    /** Reads the app's hand-made body (numbers as strings); newly tagged friends are notified. */
    static void readActivity(Activity a, Req r, String durationKey) {
        String type = r.str("activityType");
        List<Map<String, Object>> errors = new ArrayList<>();
        if (type == null ? a.activityType == null : !ACTIVITY_TYPES.contains(type))
            errors.add(error("206", "activityType", "error.invalid"));
        checkLength(r.str("description"), 300, "description", errors);
        check(errors);
        if (type != null)
            a.activityType = type;
        a.description = r.str("description");
        if (r.json().has("privateDescription"))
            a.privateDescription = r.str("privateDescription");
        if (r.str("distance") != null)
            a.distance = Double.valueOf(r.str("distance"));
        if (r.str(durationKey) != null)
            a.duration = (long) Double.parseDouble(r.str(durationKey));
        if (r.json().has("friendIdList")) {
            Set<Long> tagged = new LinkedHashSet<>();
            for (JsonElement e : r.json().getAsJsonArray("friendIdList"))
                if (r.me.friends.contains(e.getAsLong()))
                    tagged.add(e.getAsLong());
            for (long id : tagged)
                if (!a.friendIdList.contains(id))
                    notify(id, r.me.id, "ACTIVITY_FRIEND", a.id, null);
            a.friendIdList = new ArrayList<>(tagged);
        }
    }

    static Map<String, Object> deleteActivity(Req r) {
        Activity a = myActivity(r);
        store.activities.remove(a.id);
        store.photos.values().removeIf(p -> p.owner.equals("activity") && p.ownerId == a.id);
        store.notifications.removeIf(n -> n.type.startsWith("ACTIVITY_") && n.entityId.equals(String.valueOf(a.id)));
        return ok();
    }

    /** The caller's own activities of the listed types, newest first. */
    static Map<String, Object> activityList(Req r) {
        List<String> types = r.q("activityTypeList") == null ? ACTIVITY_TYPES : Arrays.asList(r.q("activityTypeList").split(","));
        List<Activity> found = new ArrayList<>();
        for (Activity a : store.activities.values())
            if (a.accountId == r.me.id && types.contains(a.activityType))
                found.add(a);
        List<Object> out = new ArrayList<>();
        for (Activity a : page(reversed(found), (int) r.id(1)))
            out.add(activity(a, r.me));
        return ok("activityList", out);
    }

    /** Adds a point to the route; answers the route's length in metres. Also the owner's last location. */
    static Map<String, Object> addWaypoint(Req r) {
        Activity a = myActivity(r);
        double[] w = {Double.parseDouble(r.str("latitude")), Double.parseDouble(r.str("longitude"))};
        a.waypoints.add(w);
        r.me.latitude = w[0];
        r.me.longitude = w[1];
        double metres = 0;
        for (int i = 1; i < a.waypoints.size(); i++)
            metres += km(a.waypoints.get(i - 1)[0], a.waypoints.get(i - 1)[1], a.waypoints.get(i)[0], a.waypoints.get(i)[1]) * 1000;
        return ok("distance", String.valueOf(Math.round(metres)));
    }

    static Map<String, Object> comments(Req r) {
        List<Object> out = new ArrayList<>();
        for (Comment c : page(reversed(get(store.activities, r.id(1)).comments), (int) r.id(2)))
            out.add(map("id", c.id, "content", c.content, "creationDate", c.creationDate, "account", account(store.accounts.get(c.accountId), r.me)));
        return ok("commentList", out);
    }

    /** Notifies the owner and everyone else who commented. */
    static Map<String, Object> addComment(Req r) {
        Activity a = get(store.activities, r.id(1));
        String content = r.str("content");
        if (content == null || content.trim().isEmpty())
            throw fail(400, "200", "content", "error.notBlank");
        Set<Long> told = new LinkedHashSet<>();
        told.add(a.accountId);
        for (Comment c : a.comments)
            told.add(c.accountId);
        told.remove(r.me.id);
        for (long id : told)
            notify(id, r.me.id, "ACTIVITY_COMMENT", a.id, null);
        Comment c = new Comment();
        c.id = store.id();
        c.accountId = r.me.id;
        c.content = content;
        a.comments.add(c);
        return ok();
    }

    static Map<String, Object> like(Req r) {
        Activity a = get(store.activities, r.id(1));
        if (a.likes.add(r.me.id) && a.accountId != r.me.id)
            notify(a.accountId, r.me.id, "ACTIVITY_LIKE", a.id, null);
        return ok();
    }

    /** The caller's and friends' posts (or friends' only), newest first, without hidden ones. */
    static Map<String, Object> feed(Req r, boolean withOwn) {
        Account me = r.me;
        List<Activity> found = new ArrayList<>();
        for (Activity a : store.activities.values())
            if ((withOwn && a.accountId == me.id || me.friends.contains(a.accountId))
                    && !me.hiddenEvents.contains(a.eventId) && !me.hiddenAccounts.contains(a.accountId))
                found.add(a);
        List<Object> out = new ArrayList<>();
        for (Activity a : page(reversed(found), (int) r.id(1)))
            out.add(event(a, me));
        return ok("eventList", out);
    }

    static Map<String, Object> hideEvent(Req r) {
        for (Activity a : store.activities.values())
            if (a.eventId == r.id(1)) {
                r.me.hiddenEvents.add(a.eventId);
                return ok();
            }
        throw fail(404, "404", "eventId", "error.notFound");
    }

    // ---- calendar ----

    /** The caller's events from dateFrom to dateTo (whole days, UTC), latest first. */
    static Map<String, Object> calendarEvents(Req r) {
        Date from = r.q("dateFrom") == null ? new Date(0) : parseDate(r.q("dateFrom"));
        Date to = r.q("dateTo") == null ? new Date(Long.MAX_VALUE) : new Date(parseDate(r.q("dateTo")).getTime() + 86400000L);
        List<CalendarEvent> found = new ArrayList<>();
        for (CalendarEvent e : store.calendarEvents.values())
            if (e.accountId == r.me.id && !e.eventDate.before(from) && e.eventDate.before(to))
                found.add(e);
        found.sort(Comparator.comparing((CalendarEvent e) -> e.eventDate).reversed());
        List<Object> out = new ArrayList<>();
        for (CalendarEvent e : found)
            out.add(calendarEvent(e));
        return ok("eventList", out);
    }

    static Map<String, Object> createCalendarEvent(Req r) {
        CalendarEvent e = new CalendarEvent();
        e.id = store.id();
        e.accountId = r.me.id;
        readCalendarEvent(e, r);
        store.calendarEvents.put(e.id, e);
        return ok("event", calendarEvent(e));
    }

    static void readCalendarEvent(CalendarEvent e, Req r) {
        List<Map<String, Object>> errors = new ArrayList<>();
        checkLength(r.str("name"), 50, "name", errors);
        checkLength(r.str("location"), 50, "location", errors);
        checkLength(r.str("description"), 300, "description", errors);
        if (r.str("eventDate") == null)
            errors.add(error("200", "eventDate", "error.notNull"));
        String type = r.str("calendarEventType");
        if (type != null && !type.equals("DOCTOR_VISIT"))
            errors.add(error("206", "calendarEventType", "error.invalid"));
        check(errors);
        e.name = r.str("name");
        e.calendarEventType = "DOCTOR_VISIT";
        e.location = r.str("location");
        e.description = r.str("description");
        e.eventDate = parseDate(r.str("eventDate"));
        e.reminded = false;
    }

    // ---- friends and notifications ----

    static Map<String, Object> inviteFriend(Req r) {
        Account to = account(r.id(1));
        if (to == r.me)
            throw fail(400, "206", "accountId", "error.invalid");
        if (r.me.friends.contains(to.id) || to.invitedBy.contains(r.me.id))
            throw fail(400, "101", "accountId", "error.alreadyInvited");
        to.invitedBy.add(r.me.id);
        notify(to.id, r.me.id, "FRIEND_INVITATION", r.me.id, null);
        return ok();
    }

    static Map<String, Object> acceptFriend(Req r) {
        Account from = account(r.id(1));
        if (!r.me.invitedBy.remove(from.id))
            throw fail(404, "404", "accountId", "error.notInvited");
        from.invitedBy.remove(r.me.id);
        r.me.friends.add(from.id);
        from.friends.add(r.me.id);
        store.notifications.removeIf(n -> n.accountId == r.me.id && n.sourceAccountId == from.id && n.type.equals("FRIEND_INVITATION"));
        notify(from.id, r.me.id, "FRIEND_INVITATION_ACCPETED", r.me.id, null);
        return ok();
    }

    static Map<String, Object> removeFriend(Req r) {
        Account other = account(r.id(1));
        if (!r.me.friends.remove(other.id))
            throw fail(404, "404", "accountId", "error.notFriend");
        other.friends.remove(r.me.id);
        return ok();
    }

    static void notify(long to, long from, String type, Object entityId, String body) {
        Notification n = new Notification();
        n.id = store.id();
        n.accountId = to;
        n.sourceAccountId = from;
        n.type = type;
        n.entityId = entityId == null ? null : String.valueOf(entityId);
        n.body = body;
        store.notifications.add(n);
    }

    /** Reminds of the caller's calendar events of the coming 24 hours, once each. */
    static void remind(Account me) {
        long now = System.currentTimeMillis();
        for (CalendarEvent e : store.calendarEvents.values())
            if (e.accountId == me.id && !e.reminded && e.eventDate.getTime() >= now && e.eventDate.getTime() - now <= 86400000L) {
                e.reminded = true;
                notify(me.id, me.id, "INCOMING_CALENDAR_EVENT", e.id, null);
            }
    }

    /** Newest first; the listed ones count as seen. */
    static Map<String, Object> notifications(Req r) {
        remind(r.me);
        List<Notification> mine = new ArrayList<>();
        for (Notification n : store.notifications)
            if (n.accountId == r.me.id)
                mine.add(n);
        List<Object> out = new ArrayList<>();
        for (Notification n : page(reversed(mine), (int) r.id(1))) {
            n.seen = true;
            out.add(notification(n, r.me));
        }
        return ok("notificationList", out);
    }

    static Map<String, Object> notSeenCount(Req r) {
        remind(r.me);
        int count = 0;
        for (Notification n : store.notifications)
            if (n.accountId == r.me.id && !n.seen)
                count++;
        return ok("notSeenCount", count);
    }

    // ---- petbook ----

    /**
     * The inc-th other account (by id) whose first pet fits the filters; an account without id
     * past the end. The given location becomes the caller's; accounts with no known location pass
     * the distance filter.
     */
    static Map<String, Object> petbook(Req r) {
        Account me = r.me;
        Double lat = number(r.q("latitude")), lng = number(r.q("longitude")), distance = number(r.q("distance"));
        Double ageFrom = number(r.q("ageFrom")), ageTo = number(r.q("ageTo"));
        Long breedId = r.q("breedId") == null ? null : Long.valueOf(r.q("breedId"));
        String sex = r.q("sexStr");
        if (lat != null && lng != null) {
            me.latitude = lat;
            me.longitude = lng;
        }
        List<Account> found = new ArrayList<>();
        for (Account a : store.accounts.values()) {
            if (a == me || a.petIds.isEmpty()) continue;
            Pet p = store.pets.get(a.petIds.get(0));
            if (sex != null && !sex.equals(p.sex) || breedId != null && !breedId.equals(p.breedId)) continue;
            if (ageFrom != null || ageTo != null) {
                if (p.birthDate == null) continue;
                int age = Period.between(p.birthDate.toInstant().atOffset(ZoneOffset.UTC).toLocalDate(), java.time.LocalDate.now(ZoneOffset.UTC)).getYears();
                if (ageFrom != null && age < ageFrom || ageTo != null && age > ageTo) continue;
            }
            if (distance != null && lat != null && lng != null && a.latitude != null && km(lat, lng, a.latitude, a.longitude) > distance) continue;
            found.add(a);
        }
        int inc = (int) r.id(1);
        return ok("account", inc >= 1 && inc <= found.size() ? account(found.get(inc - 1), me) : map());
    }

    static Map<String, Object> petbookLike(Req r) {
        Account liked = account(r.id(1));
        if (liked != r.me && r.me.petbookLikes.add(liked.id))
            notify(liked.id, r.me.id, "PETBOOK_LIKE", r.me.id, null);
        return ok();
    }

    // ---- places ----

    static Map<String, Object> createPoi(Req r) {
        JsonObject address = r.json().has("address") && r.json().get("address").isJsonObject() ? r.json().getAsJsonObject("address") : new JsonObject();
        String name = r.str("name"), category = r.str("category"), email = r.str("email"), phone = r.str("phoneNumber");
        String zip = text(address, "zipCode");
        List<Map<String, Object>> errors = new ArrayList<>();
        if (name == null || name.trim().isEmpty())
            errors.add(error("200", "name", "error.notBlank"));
        checkLength(name, 50, "name", errors);
        if (!POI_CATEGORIES.contains(category))
            errors.add(error("206", "category", "error.invalid"));
        if (email != null && !email.trim().isEmpty() && !email.trim().matches(EMAIL))
            errors.add(error("203", "email", "error.email"));
        if (phone != null && !phone.trim().isEmpty() && !phone.trim().matches("\\+?[0-9 ()-]{6,20}"))
            errors.add(error("206", "phoneNumber", "error.phoneNumber"));
        if (zip != null && !zip.trim().isEmpty() && !zip.trim().matches("[0-9]{2,5}([ -]?[0-9]{3,4})?"))
            errors.add(error("206", "address.zipCode", "error.zipCode"));
        checkLength(r.str("description"), 300, "description", errors);
        check(errors);
        Poi p = new Poi();
        p.id = store.id();
        p.accountId = r.me.id;
        p.name = name.trim();
        p.category = category;
        p.email = email;
        p.phoneNumber = phone;
        p.description = r.str("description");
        p.address = readAddress(address);
        store.pois.put(p.id, p);
        return ok("poiId", String.valueOf(p.id));
    }

    static Map<String, Object> addPoiPhoto(Req r) {
        Poi p = get(store.pois, r.id(1));
        if (p.accountId != r.me.id)
            throw fail(403, "403", "poiId", "error.forbidden");
        String id = upload(r, "poi", p.id).id;
        return ok("id", id, "photoId", id);
    }

    /**
     * Places of the listed categories whose name, description, city or street holds searchTerm,
     * by name. Places have no coordinates, so latitude/longitude/distance do not filter.
     */
    static List<Object> pois(Req r) {
        List<String> categories = r.q("poiCategoryList") == null ? POI_CATEGORIES : Arrays.asList(r.q("poiCategoryList").split(","));
        String term = r.q("searchTerm") == null ? "" : r.q("searchTerm").toLowerCase();
        List<Poi> found = new ArrayList<>();
        for (Poi p : store.pois.values())
            if (categories.contains(p.category) && (p.name + " " + p.description + " " + p.address.city + " " + p.address.street).toLowerCase().contains(term))
                found.add(p);
        found.sort(Comparator.comparing(p -> p.name.toLowerCase()));
        List<Object> out = new ArrayList<>();
        for (Poi p : found)
            out.add(poi(p));
        return out;
    }

    // ---- helpers ----

    /** Blank values and the text "null" (the app adds a space to the street) count as absent. */
    static Address readAddress(JsonObject o) {
        String[] v = new String[4];
        String[] keys = {"country", "city", "street", "zipCode"};
        for (int i = 0; i < 4; i++) {
            v[i] = text(o, keys[i]) == null ? "" : text(o, keys[i]).trim();
            v[i] = v[i].isEmpty() || v[i].equals("null") ? null : v[i];
        }
        Address a = new Address();
        a.country = v[0];
        a.city = v[1];
        a.street = v[2];
        a.zipCode = v[3];
        return a;
    }

    static void checkPassword(String password, String field, List<Map<String, Object>> errors) {
        if (password == null || password.length() < 6)
            errors.add(error("201", field, "error.passwordTooShort"));
        else
            checkLength(password, 50, field, errors);
    }

    static void checkLength(String value, int max, String field, List<Map<String, Object>> errors) {
        if (value != null && value.length() > max)
            errors.add(error("202", field, "error.tooLong"));
    }

    static void check(List<Map<String, Object>> errors) {
        if (!errors.isEmpty())
            throw new ApiError(400, errors);
    }

    static <T> T get(Map<Long, T> map, long id) {
        T t = map.get(id);
        if (t == null)
            throw fail(404, "404", "id", "error.notFound");
        return t;
    }

    static Account account(long id) {
        return get(store.accounts, id);
    }

    static Account myAccount(Req r) {
        if (r.id(1) != r.me.id)
            throw fail(403, "403", "accountId", "error.forbidden");
        return r.me;
    }

    static Pet myPet(Req r) {
        Pet p = get(store.pets, r.id(1));
        if (p.accountId != r.me.id)
            throw fail(403, "403", "petId", "error.forbidden");
        return p;
    }

    static Activity myActivity(Req r) {
        Activity a = get(store.activities, r.id(1));
        if (a.accountId != r.me.id)
            throw fail(403, "403", "activityId", "error.forbidden");
        return a;
    }

    static CalendarEvent myCalendarEvent(Req r) {
        CalendarEvent e = get(store.calendarEvents, r.id(1));
        if (e.accountId != r.me.id)
            throw fail(404, "404", "id", "error.notFound");
        return e;
    }

    static Double number(String s) {
        return s == null ? null : Double.valueOf(s);
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }
}
