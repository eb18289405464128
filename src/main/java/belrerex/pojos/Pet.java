package belrerex.pojos;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Date;

import belrerex.pojos.enums.Sex;

/**
 * A pet, read from the server through Gson and stored through Sugar ORM. logIn moves the server id
 * into petId and links the pet to the stored account (column "account").
 */
public class Pet extends SugarRecord<Pet> {

    private Long petId;
    private String name;
    private Sex sex;
    /**
     * Not a column: Sugar cannot save a null Date, and the stored pet never needs it.
     */
    @Ignore
    private Date birthDate;
    private Long breedId;
    private Account account;
    private short physicalActivity;
    private short learning;
    private short fun;
    private short health;

    public Pet() {
    }

    public Long getPetId() {
        return petId;
    }

    public void setPetId(Long petId) {
        this.petId = petId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Long getBreedId() {
        return breedId;
    }

    public void setBreedId(Long breedId) {
        this.breedId = breedId;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public short getPhysicalActivity() {
        return physicalActivity;
    }

    public void setPhysicalActivity(short physicalActivity) {
        this.physicalActivity = physicalActivity;
    }

    public short getLearning() {
        return learning;
    }

    public void setLearning(short learning) {
        this.learning = learning;
    }

    public short getFun() {
        return fun;
    }

    public void setFun(short fun) {
        this.fun = fun;
    }

    public short getHealth() {
        return health;
    }

    public void setHealth(short health) {
        this.health = health;
    }
}
