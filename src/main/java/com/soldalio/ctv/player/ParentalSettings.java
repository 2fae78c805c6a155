/*
 * Keeps parental-control settings (a password, an age limit, three content flags and an unblock
 * flag) in the app's default SharedPreferences and pushes the age and content flags onto a
 * CiplPlayer. Each setter writes one key and commits it. Each getter reads with a default of
 * false, 0 or an empty string. applyContentFilter rebuilds the player properties from whatever the
 * setters last committed.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import com.soldalio.cipl.CiplPlayer;

public class ParentalSettings {

    /**
     * Created lazily and shared; it holds no settings itself, since every value lives in
     * preferences.
     */
    private static ParentalSettings instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static ParentalSettings getInstance() {
        if (null == instance) {
            instance = new ParentalSettings();
        }
        return instance;
    }

    private ParentalSettings() {

    }

    /**
     * An unwritten key reads as false.
     */
    private Boolean readBoolean(String prop, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(prop, false);
    }

    private void writeBoolean(String prop, boolean val, Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = settings.edit();
        edit.putBoolean(prop, val);
        // commit writes synchronously, so a read or applyContentFilter call right after sees the
        // new value.
        edit.commit();
    }

    public String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("parentalpassword", "");
    }

    public void setAge(Context context, int age) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = settings.edit();
        // Age is stored as a long; getAge casts it back to int.
        edit.putLong("parentalage", age);
        edit.commit();
    }

    /**
     * apply the content filters to the media player if it is created
     */
    public void applyContentFilter(Context context, CiplPlayer mediaPlayer) {
        // If either argument is null, nothing is set on the player.
        if (null != context && null != mediaPlayer) {
            int age = getAge(context);
            boolean drugs = isDrugs(context);
            boolean violence = isViolence(context);
            boolean sex = isSex(context);
            String content = "";
            // combine records whether a name has already been appended, so '|' goes only between
            // names; for example, drugs and sex set without violence gives "drugs|sex".
            boolean combine = false;
            if (drugs) {
                content = "drugs";
                combine = true;
            }

            if (violence) {
                if (combine) {
                    content += "|";
                }
                content += "violence";
                combine = true;
            }

            if (sex) {
                if (combine) {
                    content += "|";
                }
                content += "sex";
                combine = true;
            }

            if (combine) {
                mediaPlayer.setProperty("parentalcontent", content);
            } else {
                // With no flag set, the player gets "none" instead of an empty string.
                mediaPlayer.setProperty("parentalcontent", "none");
            }

            // The age is sent even when it is 0, the value for an age never saved.
            mediaPlayer.setIntProperty("parentalage", age);
        }
    }

    public void setPassword(Context context, String pass) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = settings.edit();
        edit.putString("parentalpassword", pass);
        edit.commit();
    }

    public void setUnblocked(Context context, boolean unblock) {
        writeBoolean("parentalunblock", unblock, context);
    }

    public Boolean isUnblocked(Context context) {
        return readBoolean("parentalunblock", context);
    }

    public void setSex(Context context, boolean sex) {
        writeBoolean("parentalsex", sex, context);
    }

    /**
     * Returns 0 when no age has been saved.
     */
    public int getAge(Context context) {
        return (int) PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("parentalage", 0);
    }

    public void setDrugs(Context context, boolean drugs) {
        writeBoolean("parentaldrugs", drugs, context);
    }

    public void setViolence(Context context, boolean violence) {
        writeBoolean("parentalviolence", violence, context);
    }

    public boolean isSex(Context context) {
        return readBoolean("parentalsex", context);
    }

    public boolean isDrugs(Context context) {
        return readBoolean("parentaldrugs", context);
    }

    public boolean isViolence(Context context) {
        return readBoolean("parentalviolence", context);
    }
}
