package com.selvetec.krtube.entity;

/**
 * A downloaded file in FastTube/.
 */
public class RecordData {
    private String title;
    private boolean select;

    public RecordData(String title, boolean select) {
        this.title = title;
        this.select = select;
    }

    /** The file name. */
    public String getTitle() {
        return title;
    }
}
