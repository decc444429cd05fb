/*
 * A Users record as MessageActivity reads it. An imageURL of null or "default" makes that screen
 * show the bundled profile image, and username fills the header.
 */
package com.ixnefen.mobicare.fchat.Model;

public class User {

    private String id;
    private String username;
    private String imageURL;
    private String status;
    private String bio;
    private String search;

    public User() {
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getStatus() {
        return status;
    }

    public String getBio() {
        return bio;
    }

    public String getSearch() {
        return search;
    }
}
