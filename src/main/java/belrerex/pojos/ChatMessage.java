package belrerex.pojos;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * One chat message, stored through Sugar ORM under its chat (column "chat"). The date must be set
 * before save(), which fails on a null Date.
 */
public class ChatMessage extends SugarRecord<ChatMessage> {

    private Chat chat;
    private Date date;
    private String massage;
    private boolean read;
    private boolean owner;

    public ChatMessage() {
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMassage() {
        return massage;
    }

    public void setMassage(String massage) {
        this.massage = massage;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
