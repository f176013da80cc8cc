/*
 * Carries one received message between processes as a Parcelable. writeToParcel flattens the six
 * fields, and CREATOR rebuilds the object through the Parcel constructor. HostService later reads
 * only the content bytes and decodes them as UTF-8.
 */
package com.mivaria.operate.im.port.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One received IM message, carried from the deliver side to HostService in a broadcast.
 */
public class NotifyModel implements Parcelable {
    public long id;
    public int scene;
    public String from;
    public String sessionId;
    public long timestamp;
    /**
     * Raw message body. HostService turns it into PushResult text as UTF-8.
     */
    public byte[] content;

    public NotifyModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, int, string, string, long, byte
     * array. Changing one side without the other shifts every later field.
     */
    protected NotifyModel(Parcel in) {
        id = in.readLong();
        scene = in.readInt();
        from = in.readString();
        sessionId = in.readString();
        timestamp = in.readLong();
        content = in.createByteArray();
    }

    public static final Creator<NotifyModel> CREATOR = new Creator<NotifyModel>() {
        @Override
        public NotifyModel createFromParcel(Parcel in) {
            return new NotifyModel(in);
        }

        @Override
        public NotifyModel[] newArray(int size) {
            return new NotifyModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(scene);
        dest.writeString(from);
        dest.writeString(sessionId);
        dest.writeLong(timestamp);
        dest.writeByteArray(content);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
