/*
 * Persists a chat between the current account and another account as a Sugar ORM record, and finds
 * chats by either party. A chat's messages are not stored on its row. They live in ChatMessage
 * rows linked through a chat column, and a separate query loads them.
 */
package belrerex.pojos;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Date;
import java.util.List;

public class Chat extends SugarRecord<Chat>{

    private Long communicateAccountId;
    private Long currentAccountId;
    private Date lastConversation;
    @Ignore
    private List<ChatMessage> massageList;

    public Chat() {
    }

    /**
     * Queries ChatMessage rows whose chat column equals chatId as text; for example, 42 is matched
     * as "42". It neither reads nor fills massageList.
     */
    public List<ChatMessage> getMassageList(Long chatId){
        return ChatMessage.find(ChatMessage.class, "chat = ?", String.valueOf(chatId));
    }

    public void setMassageList(List<ChatMessage> massageList) {
        this.massageList = massageList;
    }

    public Long getCommunicateAccountId() {
        return communicateAccountId;
    }

    public void setCommunicateAccountId(Long communicateAccountId) {
        this.communicateAccountId = communicateAccountId;
    }

    public List<ChatMessage> getMassageList() {
        return massageList;
    }

    public Long getCurrentAccountId() {
        return currentAccountId;
    }

    public void setCurrentAccountId(Long currentAccountId) {
        this.currentAccountId = currentAccountId;
    }

    public Date getLastConversation() {
        return lastConversation;
    }

    public void setLastConversation(Date lastConversation) {
        this.lastConversation = lastConversation;
    }

    /**
     * Returns the account's chats newest first, sorted on last_conversation descending.
     */
    public static List<Chat> getByCurrentAccountId(Long currentAccountId){
        return Select.from(Chat.class).
                where(Condition.prop("current_account_id").eq(currentAccountId)).
                orderBy("last_conversation" + " DESC").list();
    }

    /**
     * Both ids must match, and only the first matching row is returned.
     */
    public static Chat getByCurrentAccountIdAndCommunicateAccountId(Long currentAccountId, Long communicateAccountId){
        return Select.from(Chat.class).
                where(Condition.prop("current_account_id").eq(currentAccountId),
                        Condition.prop("communicate_account_id").eq(communicateAccountId)).first();
    }
}
