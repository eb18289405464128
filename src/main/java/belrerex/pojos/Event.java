package belrerex.pojos;

/**
 * One feed item, read through Gson. entity is the activity as a JSON string; the client parses it
 * into activity.
 */
public class Event {

    private Long id;
    private Account account;
    private String entity;
    private Activity activity;
    private boolean liked;
    private int likeCount;

    public Long getId() {
        return id;
    }

    public Account getAccount() {
        return account;
    }

    public String getEntity() {
        return entity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }
}
