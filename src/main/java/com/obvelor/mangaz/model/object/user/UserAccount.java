/*
 * Holds a signed-in user's name, photo url, uid and email, all set once in the constructor with no
 * setters; only the name and the photo url can be read back.
 */
package com.obvelor.mangaz.model.object.user;

/**
 * The signed-in user as the comments show it.
 */
public class UserAccount {
    private String user_name;
    private String photo_url;
    private String uid;
    private String email;

    public UserAccount(String user_name, String photo_url, String uid, String email) {
        this.user_name = user_name;
        this.photo_url = photo_url;
        this.uid = uid;
        this.email = email;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getPhoto_url() {
        return photo_url;
    }
}
