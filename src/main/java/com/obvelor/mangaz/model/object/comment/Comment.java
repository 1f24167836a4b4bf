package com.obvelor.mangaz.model.object.comment;

/**
 * A comment on a comic, stored in the Realtime Database under comments/<manga id>.
 */
public class Comment {
    private String mangaId;
    private String text;
    private String name;
    private String photoUrl;

    /**
     * Needed by the database to build a comment from its stored values.
     */
    public Comment() {
    }

    public Comment(String mangaId, String text, String name, String photoUrl) {
        this.mangaId = mangaId;
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
