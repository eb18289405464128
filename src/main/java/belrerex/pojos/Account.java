package belrerex.pojos;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * A user account, read from the server through Gson and stored through Sugar ORM. The first stored
 * row is the logged-in account: logIn moves its server id into accountId.
 */
public class Account extends SugarRecord<Account> {

    private Long accountId;
    private String authorizationToken;
    private String xmppUsername;
    private String xmppPassword;
    private String firstName;
    private String lastName;
    private String email;
    private String description;
    private String commonFriendCount;
    private Address address;
    /**
     * Not a column, but Gson fills it from the JSON "petList".
     */
    @Ignore
    private List<Pet> petList;
    private boolean isFriend;
    private Boolean isPicker;
    private boolean isSocial;

    public Account() {
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getXmppUsername() {
        return xmppUsername;
    }

    public void setXmppUsername(String xmppUsername) {
        this.xmppUsername = xmppUsername;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCommonFriendCount() {
        return commonFriendCount;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * On the stored logged-in account (accountId set) the list is not loaded, so the pets stored
     * for it are read instead.
     */
    public List<Pet> getPetList() {
        if (petList == null && accountId != null) {
            petList = find(Pet.class, "account = ?", String.valueOf(getId()));
        }
        return petList;
    }

    public void setPetList(List<Pet> petList) {
        this.petList = petList;
    }

    /**
     * Returns the pet logIn stored for this account, or null when there is none.
     */
    public Pet getCurrentPet() {
        List<Pet> pets = find(Pet.class, "account = ?", String.valueOf(getId()));
        return pets.size() > 0 ? pets.get(0) : null;
    }

    public boolean getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public Boolean getIsPicker() {
        return isPicker;
    }

    public void setIsPicker(Boolean isPicker) {
        this.isPicker = isPicker;
    }

    public boolean getIsSocial() {
        return isSocial;
    }

    public void setIsSocial(boolean isSocial) {
        this.isSocial = isSocial;
    }
}
