package belrerex.pojos;

import java.util.List;

/**
 * One page of the feed, read through Gson.
 */
public class FriendEvent {

    private List<Event> eventList;

    public List<Event> getEventList() {
        return eventList;
    }
}
