package belrerex.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend: the in-memory data of the stub server (lost when it stops).
 * Breeds are read at start from a text file, one name a line (# starts a comment line).
 */
class Store {

    static class Address {
        String country, city, street, zipCode;
    }

    static class Account {
        long id;
        String email, password, firstName, lastName, description, xmppUsername, xmppPassword, deviceToken, profilePhotoId;
        Address address;
        Double latitude, longitude;
        List<Long> petIds = new ArrayList<>();
        Set<Long> friends = new HashSet<>(), invitedBy = new HashSet<>(), petbookLikes = new HashSet<>();
        Set<Long> hiddenEvents = new HashSet<>(), hiddenAccounts = new HashSet<>();
    }

    static class Pet {
        long id, accountId;
        String name, sex, profilePhotoId;
        Date birthDate;
        Long breedId;
        Short physicalActivity, learning, fun, health;
    }

    static class Activity {
        long id, accountId, eventId;
        String activityType, description, privateDescription;
        Date creationDate = new Date();
        Double distance;
        Long duration;
        List<Long> friendIdList = new ArrayList<>();
        List<double[]> waypoints = new ArrayList<>();
        Set<Long> likes = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        long id, accountId;
        String content;
        Date creationDate = new Date();
    }

    static class CalendarEvent {
        long id, accountId;
        String name, calendarEventType, location, description;
        Date eventDate;
        boolean reminded;
    }

    static class Notification {
        long id, accountId, sourceAccountId;
        String type, entityId, body;
        Date creationDate = new Date();
        boolean seen;
    }

    static class Poi {
        long id, accountId;
        String name, category, phoneNumber, email, description;
        Address address;
    }

    /** A stored JPEG; owner is "account", "pet", "activity" or "poi" with its id. */
    static class Photo {
        String id, owner;
        long ownerId, uploaderId;
        byte[] jpeg;
    }

    long nextId = 1;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Pet> pets = new LinkedHashMap<>();
    final Map<Long, Activity> activities = new LinkedHashMap<>();
    final Map<Long, CalendarEvent> calendarEvents = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<Long, Poi> pois = new LinkedHashMap<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final Map<Long, String> breeds = new LinkedHashMap<>();

    Store(String breedFile) throws IOException {
        long id = 1;
        for (String line : Files.readAllLines(Paths.get(breedFile), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                breeds.put(id++, line.trim());
    }

    long id() {
        return nextId++;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }
}
