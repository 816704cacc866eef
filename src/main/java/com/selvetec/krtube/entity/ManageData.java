package com.selvetec.krtube.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A row of a list: a video, channel or playlist. favor and addList are "Y" or "N".
 */
public class ManageData implements Parcelable, Serializable {
    private String thumbUrl;
    private String videoId;
    private String title;
    private String date;
    private String hits;
    private String playTime;
    private String author;
    private String favor;
    private String addList;

    public ManageData(String thumbUrl, String videoId, String title, String date, String hits,
                      String playTime, String author, String favor, String addList) {
        this.thumbUrl = thumbUrl;
        this.videoId = videoId;
        this.title = title;
        this.date = date;
        this.hits = hits;
        this.playTime = playTime;
        this.author = author;
        this.favor = favor;
        this.addList = addList;
    }

    protected ManageData(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<ManageData> CREATOR = new Creator<ManageData>() {
        @Override
        public ManageData createFromParcel(Parcel in) {
            return new ManageData(in);
        }

        @Override
        public ManageData[] newArray(int size) {
            return new ManageData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbUrl);
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(hits);
        dest.writeString(playTime);
        dest.writeString(author);
        dest.writeString(favor);
        dest.writeString(addList);
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getHits() {
        return hits;
    }

    public String getPlayTime() {
        return playTime;
    }

    public String getAuthor() {
        return author;
    }

    public String getFavor() {
        return favor;
    }

    public void setFavor(String favor) {
        this.favor = favor;
    }

    public String getAddList() {
        return addList;
    }

    public void setAddList(String addList) {
        this.addList = addList;
    }
}
