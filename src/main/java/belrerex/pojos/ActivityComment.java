package belrerex.pojos;

import java.util.Date;

/**
 * A comment on an activity, read through Gson.
 */
public class ActivityComment {

    private Account account;
    private String content;
    private Date creationDate;

    public Account getAccount() {
        return account;
    }

    public String getContent() {
        return content;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
