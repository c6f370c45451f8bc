package io.cynotix.prayer.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One document of the "prayers" collection, filled by Firestore's toObject from its field names.
 * Serializable so it travels to the details screen under PRAYER_KEY.
 */
public class Prayer implements Serializable {
    private String prayer;
    private String userName;
    private String userId;
    public String prayerId;
    private String status;
    /** One key per user uid that has prayed for this prayer, each set to true. */
    private Map<String, Boolean> prayedForBy;
    private Date createdAt;
    /**
     * Set only by setupPrayedForCount and addToPrayedForBy, from the size of prayedForBy, so it
     * reads 0 until one of them runs.
     */
    private int prayedForCount;

    public Prayer() {
    }

    public String getPrayer() {
        return prayer;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPrayerId() {
        return prayerId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getPrayedForCount() {
        return prayedForCount;
    }

    /**
     * A missing map counts as 0; a map holding two uids gives 2.
     */
    public void setupPrayedForCount() {
        prayedForCount = prayedForBy == null ? 0 : prayedForBy.size();
    }

    public boolean isPrayedForBy(String uid) {
        return prayedForBy != null && prayedForBy.containsKey(uid);
    }

    public boolean isOwner(String uid) {
        return userId != null && userId.equals(uid);
    }

    /**
     * Adding a uid that is already present replaces its key, so the count does not change.
     */
    public void addToPrayedForBy(String uid) {
        if (prayedForBy == null) {
            prayedForBy = new HashMap<>();
        }
        prayedForBy.put(uid, true);
        setupPrayedForCount();
    }

    /** The creation date as two-digit month, day and year, as the create screen shows it. */
    public String getCreatedAtString() {
        // Gives, for example, 03/04/21, in the default locale and time zone.
        return createdAt == null ? "" : new SimpleDateFormat("MM/dd/yy").format(createdAt);
    }
}
