/*
 * Keeps one shared store of activation codes, per-code file lists, login credentials and stamp
 * strings in a SharedPreferences file read and written through SecurePrefs, and answers questions
 * about them. Every value is stored as text. Act codes form an indexed list: "ActCode_i" entries
 * with matching "ActCodeEnabled_i" and "ActSubType_i" entries, plus an "ActCodeCount" entry. Each
 * file list uses "<category>_<type>_File<i>" keys plus a "_FileCount" key. init must run before
 * use; until then the methods that read or write the store do nothing or return empty or default
 * values. The activity id pair set by init decides which file lists hasFile searches.
 */
package app.actcode;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.core.Base64Decoder;
import app.core.GeoUtils;
import app.core.R;
import app.core.StorageFile;
import app.map.ChartSettings;
import app.prefs.PrefsObfuscator;
import app.prefs.SecurePrefs;

public class ActCodeStore {
    // placeholder salt
    private static final byte[] secret = new byte[20];
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one store and one
     * enabled flag.
     */
    private static ActCodeStore instance = null;
    private SecurePrefs db = null;
    /**
     * Set only by init, after db and the activity ids are assigned; every guard that checks it
     * relies on db being non-null once it is true.
     */
    private boolean enabled = false;
    /**
     * Loaded from resources in init. The pair (-1, 999) means unfiltered; see isFiltered and
     * hasFile.
     */
    private int activityId, activitySubId;

    /**
     * One act code. An empty extra and a variant of -1 mean the optional tail fields of the stored
     * value are absent.
     */
    public static class ActCode {
        public int categoryId;
        public int typeId;
        public String code;
        public boolean active;
        public int subType = 0;
        public String extra = "";
        public int variant = -1;
    }

    private ActCodeStore() {
    }

    public synchronized static ActCodeStore getInstance() {
        if (instance == null) {
            instance = new ActCodeStore();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clearActCodes() {
        if (!enabled) return;
        int count = getActCodeCount();
        for (int i = 0; i < count; i++) {
            ActCode actCode = new ActCode();
            loadActCode(i, actCode);
            String propName = "ActCode_" + i;
            db.remove(propName);
            propName = "ActCodeEnabled_" + i;
            db.remove(propName);
        }
        // Resetting the count to "0" makes getActCodeCount return 0 and makes the next addActCode
        // write at index 0.
        db.putString("ActCodeCount", "0");
        db.commit();
    }

    public void clearCredentials() {
        if (!enabled) return;
        db.remove("Email");
        db.remove("PasswordNew");
        db.commit();
    }

    public void saveCredentials(String email, String passwordNew) {
        if (!enabled) return;
        db.putString("Email", email);
        db.putString("PasswordNew", passwordNew);
        db.commit();
    }

    public void saveUserId(String userId) {
        if (!enabled) return;
        db.putString("UserID", userId);
        db.commit();
    }

    /**
     * Clears the old list first, so File<i> keys beyond the new size do not remain. For example,
     * category 3, type 5 and two names give "3_5_FileCount"="2", "3_5_File0" and "3_5_File1". An
     * empty list leaves the category cleared.
     */
    public void saveFiles(int categoryId, int typeId, ArrayList<String> fileNames) {
        if (!enabled) return;
        clearFiles(categoryId, typeId);
        if (fileNames.size() > 0) {
            String propName = String.valueOf(categoryId) + "_" + String.valueOf(typeId) + "_FileCount";
            db.putString(propName, String.valueOf(fileNames.size()));
            for (int i = 0; i < fileNames.size(); i++) {
                propName = String.valueOf(categoryId) + "_" + String.valueOf(typeId) + "_File" + String.valueOf(i);
                db.putString(propName, fileNames.get(i));
            }
            db.commit();
        }
    }

    /**
     * Appends at the index equal to the current count, as
     * "categoryId_typeId_code[_extra][_variant]"; an extra of "-1" counts as absent. For example,
     * (2, 4, "AB", "x_y", 1) becomes "2_4_AB_x_y_1". Because loadActCode splits on "_", code must
     * not contain "_", and extra is read back as two underscore-joined fields.
     */
    public void addActCode(ActCode ac) {
        if (!enabled) return;
        int cnt = getActCodeCount() + 1;
        String propName = "ActCode_" + String.valueOf(cnt - 1);
        String propValue = String.valueOf(ac.categoryId) + "_" + String.valueOf(ac.typeId) + "_" + ac.code;
        if (ac.extra.length() > 0 && !ac.extra.equals("-1")) {
            propValue += "_" + ac.extra;
        }
        if (ac.variant != -1) {
            propValue += "_" + ac.variant;
        }
        db.putString(propName, propValue);
        propName = "ActCodeEnabled_" + String.valueOf(cnt - 1);
        propValue = ac.active ? "1" : "0";
        db.putString(propName, propValue);
        propName = "ActSubType_" + String.valueOf(cnt - 1);
        db.putString(propName, String.valueOf(ac.subType));
        // The count is raised only together with the entry keys, in the same commit.
        db.putString("ActCodeCount", String.valueOf(cnt));
        db.commit();
    }

    public void saveStamp(String key, String email, String deviceIdSha1, int version) {
        if (!enabled) return;
        // For example, version 3 gives "<email>_<deviceIdSha1>_3_<current millis>".
        String stamp = email + "_" + deviceIdSha1 + "_" + String.valueOf(version) + "_" + String.valueOf(System.currentTimeMillis());
        db.putString(key, stamp);
        db.commit();
    }

    public String getActCodeValue(String key, String emailFallback) {
        // Returns the second field of the stored value, joined with the third when there are four fields
        if (!enabled) return "";
        String encryptedActCode = db.getString(key, "");
        if (encryptedActCode.isEmpty()) return "";
        // For example, "a_b_c_d" yields "b_c", "a_b_c" yields "b", and fewer than three fields
        // yields "".
        String[] vals = encryptedActCode.split("_");
        if (vals.length < 3) return "";
        String retVal = vals[1];
        if (vals.length == 4) {
            retVal += ("_" + vals[2]);
        }
        return retVal;
    }

    public int getActCodeNumber(String key, String userId, int defaultVal) {
        // Returns the third field of a four-field stored value as a number
        if (!enabled) return defaultVal;
        String propValue = db.getString(key, "");
        if (propValue.isEmpty()) return defaultVal;

        String[] vals = propValue.split("_");
        // Only four-field values count. "x_y_42_z" yields 42, while a non-numeric third field
        // keeps defaultVal.
        if (vals.length != 4) return defaultVal;
        int retVal = defaultVal;
        try {
            retVal = Integer.valueOf(vals[2]);
        } catch (NumberFormatException ex) {
            // Nothing to do
        }
        return retVal;
    }

    /**
     * Removes File0 through File<cnt-1>, then the count key, and commits only when something was
     * removed. Before init, getFileCount returns 0, so nothing is touched.
     */
    public void clearFiles(int categoryId, int typeId) {
        int cnt = getFileCount(categoryId, typeId);
        for(int i = 0; i < cnt; i++) {
            String propName = String.valueOf(categoryId) + "_" + String.valueOf(typeId) + "_File" + String.valueOf(i);
            db.remove(propName);
        }
        if (cnt > 0) {
            String propName = String.valueOf(categoryId) + "_" + String.valueOf(typeId) + "_FileCount";
            db.remove(propName);
            db.commit();
        }
    }

    public boolean hasFile(int categoryId, int typeId, String fileName) {
        // Determine if a file is referenced by an act-code
        int cnt;
        // For the unfiltered pair, the given category/type list is searched. Otherwise the
        // category must equal activityId and typeId's bits must lie within activitySubId, and then
        // the configured activity's own list is searched. For example, with activitySubId 6,
        // typeId 2 passes (2&6=2) but typeId 1 fails (1&6=0).
        if (activityId == -1 && activitySubId == 999) {
            cnt = getFileCount(categoryId, typeId);
            for (int i = 0; i < cnt; i++) {
                if (getFileName(categoryId, typeId, i).compareTo(fileName) == 0) {
                    return true;
                }
            }
        } else {
            if (categoryId == activityId && ((typeId & activitySubId) == typeId)) {
                cnt = getFileCount(activityId, activitySubId);
                for (int i = 0; i < cnt; i++) {
                    if (getFileName(activityId, activitySubId, i).compareTo(fileName) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the list so indices stay contiguous from 0. It reads and deletes every entry,
     * resets the count, then re-adds the non-matching codes. For example, [(1,2),(3,4),(1,2)]
     * minus (1,2) leaves (3,4) alone at index 0, with a count of 1.
     */
    public void removeActCodes(int categoryId, int typeId) {
        if (!enabled) return;
        int cnt = getActCodeCount();
        ArrayList<ActCode> codes = new ArrayList<ActCode>();
        for (int i = 0; i < cnt; i++) {
            ActCode ac = new ActCode();
            loadActCode(i, ac);
            String propName = "ActCode_" + i;
            db.remove(propName);
            propName = "ActCodeEnabled_" + i;
            db.remove(propName);
            propName = "ActSubType_" + i;
            db.remove(propName);
            if (ac.categoryId != categoryId || ac.typeId != typeId) {
                codes.add(ac);
            }
        }
        db.putString("ActCodeCount", "0");
        db.commit();
        for (int i = 0; i < codes.size(); i++) {
            addActCode(codes.get(i));
        }
    }

    public void clearKey(String key) {
        if (!enabled) return;
        db.remove(key);
        db.commit();
    }

    /**
     * Returns the index of the first entry with this category and type, or -1 when none matches or
     * before init.
     */
    public int indexOfActCode(int categoryId, int typeId) {
        if (!enabled) return -1;
        int index = -1;
        int cnt = getActCodeCount();
        ActCode ac = new ActCode();
        for (int i = 0; i < cnt; i++) {
            loadActCode(i, ac);
            if (ac.typeId == typeId && ac.categoryId == categoryId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The parameters shadow the fields of the same name, so the key is built from the arguments,
     * not from init's ids.
     */
    public String getActCodeKey(int activityId, int activitySubId) {
        if (!enabled) return "";
        String propName = String.valueOf(activityId) + "_" + String.valueOf(activitySubId) + "_ActCode";
        return db.getString(propName, "");
    }

    /**
     * Fills ac only when the entry exists and has three to six fields; otherwise ac keeps its
     * current values. Integer.valueOf throws NumberFormatException on non-numeric id fields.
     */
    public void loadActCode(int index, ActCode ac) {
        if (!enabled) return;
        String propName = "ActCode_" + index;
        String propValue = db.getString(propName, "");
        if (propValue.length() == 0) return;
        String vals[] = propValue.split("_");
        if (vals.length < 3 || vals.length > 6) return;
        ac.categoryId = Integer.valueOf(vals[0]);
        ac.typeId = Integer.valueOf(vals[1]);
        ac.code = vals[2];
        // With five or six fields, fields 3 and 4 rejoin into extra. With four, the fourth field
        // is dropped and extra is "".
        if (vals.length > 4) {
            ac.extra = vals[3] + "_" + vals[4];
        } else {
            ac.extra = "";
        }
        // For example, "2_4_AB_x_y_1" loads category 2, type 4, code "AB", extra "x_y" and variant
        // 1.
        ac.variant = (vals.length == 6) ? Integer.valueOf(vals[5]) : -1;
        propName = "ActCodeEnabled_" + index;
        // A missing enabled entry means active, and a missing subtype entry means 0.
        String actValue = db.getString(propName, "1");
        ac.active = (actValue.compareTo("1") == 0) ? true : false;
        propName = "ActSubType_" + index;
        actValue = db.getString(propName, "0");
        ac.subType = Integer.valueOf(actValue);
    }

    public int getActCodeCount() {
        if (!enabled) return 0;
        // Integer.valueOf throws NumberFormatException if the stored count is not numeric.
        return Integer.valueOf(db.getString("ActCodeCount", "0"));
    }

    public String getFileName(int categoryId, int typeId, int index) {
        if (!enabled) return "";
        String propName = String.valueOf(categoryId) + "_" + String.valueOf(typeId) + "_File" + String.valueOf(index);
        return db.getString(propName, "");
    }

    public int getFileCount(int categoryId, int typeId) {
        if (!enabled) return 0;
        String propName = String.valueOf(categoryId) + "_" + String.valueOf(typeId) + "_FileCount";
        return Integer.valueOf(db.getString(propName, "0"));
    }

    /**
     * Counts act codes whose file list, as hasFile decides, contains fileName; repeated codes are
     * each counted.
     */
    public int countMatchingFiles(String fileName) {
        if (!enabled) return 0;
        int cnt = getActCodeCount();
        int retVal = 0;
        ActCode ac = null;
        for (int i = 0; i < cnt; i++) {
            ac = new ActCode();
            loadActCode(i, ac);
            if (hasFile(ac.categoryId, ac.typeId, fileName)) retVal++;
        }
        return retVal;
    }

    /**
     * True when the current chart folder exists and each listed name exists in it, so an empty
     * list, or no init, gives true whenever the folder exists.
     */
    public boolean areFilesUploaded(int categoryId, int typeId) {
        StorageFile f = ChartSettings.getInstance().getCurrentDir();
        if (!f.exists2()) return false;
        int cnt = getFileCount(categoryId, typeId);
        String fileName;
        for (int i = 0; i < cnt; i++) {
            fileName = getFileName(categoryId, typeId, i);
            StorageFile c = new StorageFile(f, fileName);
            if (!c.exists2())
                return false;
        }
        return true;
    }

    public boolean hasCredentials() {
        if (!enabled) return false;
        return db.contains("Email") && db.contains("PasswordNew");
    }

    public String getUserId() {
        if (!enabled) return "";
        return db.getString("UserID", "");
    }

    public String getEmail() {
        if (!enabled) return "";
        return db.getString("Email", "");
    }

    public String createToken(int categoryId, String extra) {
        if (!enabled) return "";
        String email = db.getString("Email", "");
        if (email.isEmpty()) return "";
        // For example, category 7 and extra "x" give "7_<email>_x" before encoding; a null or
        // empty extra adds nothing.
        String retVal = String.valueOf(categoryId) + "_" + email;
        if (extra != null && !extra.isEmpty()) retVal += "_" + extra;
        return Base64Decoder.encode(retVal.getBytes());
    }

    public String getPassword() {
        if (!enabled) return "";
        return db.getString("PasswordNew", "");
    }

    public String getStoragePath(Context c, boolean fileNameToo) {
        int actCodeNumber = getActCodeNumber(c.getPackageName(), DeviceId.getDeviceId2(c), c.getResources().getInteger(R.integer.settings_pass));
        String path;
        // The deeper folder is chosen only when the number stored under the package-name key
        // equals one of the two key_work_plat resources. When no number is stored, the
        // settings_pass resource is used as the default.
        if (actCodeNumber == c.getResources().getInteger(R.integer.key_work_plat_pass)
                || actCodeNumber == c.getResources().getInteger(R.integer.key_work_plat_pu)) {
            path = GeoUtils.getStorageRoot() + "/seltefen/899925/";
        } else {
            path = GeoUtils.getStorageRoot() + "/seltefen/";
        }
        if (fileNameToo) {
            path += "WaterwayNetwork.stwwn";
        }
        return path;
    }

    /**
     * Only the first call builds the store; later calls change nothing.
     */
    public void init(Context context){
        if(!enabled) {
            DeviceId deviceId = new DeviceId(context);
            SharedPreferences prefs = context.getSharedPreferences("ActDB", Context.MODE_PRIVATE);

            db = new SecurePrefs(prefs, new PrefsObfuscator(secret, context.getPackageName(), deviceId.buildShortId()));
            activityId = context.getResources().getInteger( R.integer.act_category_id);
            activitySubId = context.getResources().getInteger( R.integer.act_category_type_id);
            enabled = true;
        }
    }

    public boolean isFiltered(){
        // False only for the unfiltered pair (-1, 999) that hasFile treats specially.
        return activityId != -1 || activitySubId != 999;
    }

    public boolean isFlagSet(int flags) {
        // Tests only bit 17. For example, 0x00020001 gives true and 0x00010000 gives false.
        return ((flags & 0x00020000) == 0x00020000);
    }
}
