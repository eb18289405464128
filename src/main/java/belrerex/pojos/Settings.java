/*
 * Stores one account's preferences as a Sugar ORM record, found by account_id. Every flag starts
 * true, so a newly built Settings has everything switched on until a setter changes it and the
 * record is saved.
 */
package belrerex.pojos;

import com.orm.SugarRecord;

import java.util.List;

public class Settings extends SugarRecord<Settings> {

    /**
     * Links the row to an account; getCurrentSetting matches on this through the account_id
     * column.
     */
    private Long accountId;
    /**
     * The physical, education, fun and health flags each default to true.
     */
    private boolean isPhysical = true;
    private boolean isEducation = true;
    private boolean isFun = true;
    private boolean isHealth = true;
    /**
     * The Tuturial flags all default to true. Sugar ORM derives column names from field names, so
     * renaming a field changes its column.
     */
    private boolean isReportTuturial = true;
    private boolean isPetbookTuturial = true;
    private boolean isPoiTuturial = true;
    private boolean isHistoryTuturial = true;
    private boolean isFriendTuturial = true;
    private boolean isPhysicalTuturial = true;
    private boolean isHealthTuturial = true;
    private boolean isFunTuturial = true;
    private boolean isEducationTuturial = true;
    /**
     * The splash screen flag defaults to true.
     */
    private boolean isSplashScreen = true;
    /**
     * The push, vibes, LED and sound flags each default to true.
     */
    private boolean isPush = true;
    private boolean isVibes = true;
    private boolean isLed = true;
    private boolean isSound = true;

    /**
     * Sugar ORM creates instances through this no-argument constructor, so the field initialisers
     * supply the defaults for new objects.
     */
    public Settings() {
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Each getter returns the flag as it is held on this object, which may not yet be saved.
     */
    public boolean isPhysical() {
        return isPhysical;
    }

    /**
     * Setters change only this object; the row is written when save() is called on the record.
     */
    public void setIsPhysical(boolean isPhysical) {
        this.isPhysical = isPhysical;
    }

    public boolean isEducation() {
        return isEducation;
    }

    public void setIsEducation(boolean isEducation) {
        this.isEducation = isEducation;
    }

    public boolean isFun() {
        return isFun;
    }

    public void setIsFun(boolean isFun) {
        this.isFun = isFun;
    }

    public boolean isHealth() {
        return isHealth;
    }

    public void setIsHealth(boolean isHealth) {
        this.isHealth = isHealth;
    }

    public boolean isReportTuturial() {
        return isReportTuturial;
    }

    public void setIsReportTuturial(boolean isReportTuturial) {
        this.isReportTuturial = isReportTuturial;
    }

    public boolean isPetbookTuturial() {
        return isPetbookTuturial;
    }

    public void setIsPetbookTuturial(boolean isPetbookTuturial) {
        this.isPetbookTuturial = isPetbookTuturial;
    }

    public boolean isPoiTuturial() {
        return isPoiTuturial;
    }

    public void setIsPoiTuturial(boolean isPoiTuturial) {
        this.isPoiTuturial = isPoiTuturial;
    }

    public boolean isHistoryTuturial() {
        return isHistoryTuturial;
    }

    public void setIsHistoryTuturial(boolean isHistoryTuturial) {
        this.isHistoryTuturial = isHistoryTuturial;
    }

    public boolean isFriendTuturial() {
        return isFriendTuturial;
    }

    public void setIsFriendTuturial(boolean isFriendTuturial) {
        this.isFriendTuturial = isFriendTuturial;
    }

    public boolean isPhysicalTuturial() {
        return isPhysicalTuturial;
    }

    public void setIsPhysicalTuturial(boolean isPhysicalTuturial) {
        this.isPhysicalTuturial = isPhysicalTuturial;
    }

    public boolean isHealthTuturial() {
        return isHealthTuturial;
    }

    public void setIsHealthTuturial(boolean isHealthTuturial) {
        this.isHealthTuturial = isHealthTuturial;
    }

    public boolean isFunTuturial() {
        return isFunTuturial;
    }

    public void setIsFunTuturial(boolean isFunTuturial) {
        this.isFunTuturial = isFunTuturial;
    }

    public boolean isEducationTuturial() {
        return isEducationTuturial;
    }

    public void setIsEducationTuturial(boolean isEducationTuturial) {
        this.isEducationTuturial = isEducationTuturial;
    }

    public boolean isSplashScreen() {
        return isSplashScreen;
    }

    public void setIsSplashScreen(boolean isSplashScreen) {
        this.isSplashScreen = isSplashScreen;
    }

    public boolean isPush() {
        return isPush;
    }

    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }

    public boolean isVibes() {
        return isVibes;
    }

    public void setIsVibes(boolean isVibes) {
        this.isVibes = isVibes;
    }

    public boolean isLed() {
        return isLed;
    }

    public void setIsLed(boolean isLed) {
        this.isLed = isLed;
    }

    public boolean isSound() {
        return isSound;
    }

    public void setIsSound(boolean isSound) {
        this.isSound = isSound;
    }

    /**
     * Finds rows whose account_id equals the id as text and returns the first one, or null when
     * the account has none. No ordering is given, so if duplicate rows exist the first one the
     * query returns wins.
     */
    public static Settings getCurrentSetting(Long accountId) {
        List<Settings> settingsList = find(Settings.class, "account_id = ?", String.valueOf(accountId));
        return settingsList.size() > 0 ? settingsList.get(0) : null;
    }
}
