/*
 * Sync settings that cross process boundaries as a Parcelable inside the service start intent. The
 * task worker reads the mode and task id to choose its tasks and copies conflictsOnly into a force
 * flag. The service reads immediate to choose between no delay and a ten-second delay. The private
 * constructor and writeToParcel must use the same field order.
 */
package com.garlarex.location.mwmapplib.offlinesync.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncOptions implements Parcelable
{
    private boolean conflictsOnly = false;
    private ConflictScope mode = ConflictScope.ALL;
    /**
     * Read only in INDIVIDUAL_CONFLICTED mode, where it selects the offline versions of one task.
     */
    private Long taskId = 0L;
    /**
     * False makes the service wait its ten-second delay and post an about-to-start notice first;
     * true starts the jobs at once.
     */
    private boolean immediate = false;

    public SyncOptions()
    {
    }

    /**
     * Reads in the exact order writeToParcel writes: conflictsOnly byte, mode name, task id,
     * immediate byte; reordering either side shifts every later field.
     */
    private SyncOptions(Parcel in)
    {
        conflictsOnly = in.readByte() != 0;
        try {
            // valueOf throws on a null or unknown name, so an unreadable mode falls back to ALL
            // instead of failing the unparcel.
            mode = ConflictScope.valueOf(in.readString());
        }
        catch (Exception ex) {
            mode = ConflictScope.ALL;
        }
        taskId = in.readLong();
        immediate = in.readByte() != 0;
    }

    public static final Creator<SyncOptions> CREATOR = new Creator<SyncOptions>() {
        @Override
        public SyncOptions createFromParcel(Parcel in) {
            return new SyncOptions(in);
        }

        @Override
        public SyncOptions[] newArray(int size) {
            return new SyncOptions[size];
        }
    };

    public void setMode(ConflictScope mode) {
        this.mode = mode;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setConflictsOnly(boolean conflictsOnly) {
        this.conflictsOnly = conflictsOnly;
    }

    public boolean isConflictsOnly() {
        return conflictsOnly;
    }

    public ConflictScope getMode() {
        return mode;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public Long getTaskId() {
        return taskId;
    }

    public boolean isImmediate() {
        return immediate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte)(conflictsOnly ? 1 : 0));
        dest.writeString(mode.name());
        dest.writeLong(taskId);
        dest.writeByte((byte)(immediate ? 1 : 0));
    }
}
