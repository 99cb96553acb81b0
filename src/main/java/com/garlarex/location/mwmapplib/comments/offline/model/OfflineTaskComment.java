/*
 * Extends TaskComment with the version and timestamp columns of the offline comments table. The
 * copying constructor takes every base field from a TaskComment, marks the copy not synced and
 * zeroes both extra fields. The DAO then sets the version before storing.
 */
package com.garlarex.location.mwmapplib.comments.offline.model;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;

public class OfflineTaskComment extends TaskComment {

    // See @TaskCommentsDbHelper
    private int version;
    // See @TaskCommentsDbHelper
    private long timestamp;


    public OfflineTaskComment(){ }

    public OfflineTaskComment(TaskComment comment) {
        setCommentId(comment.getCommentId());
        setTaskId(comment.getTaskId());
        setComment(comment.getComment2());
        setFirstName(comment.getFirstName());
        setLastName(comment.getLastName());
        setCommentTime(comment.getCommentTime());
        setState(comment.getState2());
        setPhoneNumber(comment.getPhoneNumber());

        setSyncedToServer(false);

        // The offline DAO later sets only the version, so this zero timestamp is the value that
        // gets stored.
        this.version = 0;
        this.timestamp = 0;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Lists both extra fields, then the copied base fields, then the base class's own string,
        // the class and the hash code.
        return "OfflineTaskComment [version=" + version
                + ", timestamp=" + timestamp
                + ", getCommentid()=" + getCommentId()
                + ", getTaskid()=" + getTaskId()
                + ", getComment()=" + getComment2()
                + ", getFirstname()=" + getFirstName()
                + ", getLastname()=" + getLastName()
                + ", getCommenttime()=" + getCommentTime()
                + ", getState()=" + getState2()
                + ", getPhonenumber()=" + getPhoneNumber()
                + ", toString()=" + super.toString()
                + ", getClass()=" + getClass()
                + ", hashCode()=" + hashCode() + "]";
    }
}
