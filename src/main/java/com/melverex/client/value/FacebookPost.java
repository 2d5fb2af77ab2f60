package com.melverex.client.value;

/**
 * One post of a Facebook page feed, as shown in the Facebook tab.
 * The time is the Graph "created_time" / "updated_time" text (yyyy-MM-dd'T'HH:mm:ss, GMT);
 * the owner is the page id used in fb://post/&lt;postId&gt;?owner=&lt;owner&gt;.
 */
public class FacebookPost {

    private String postId;
    private String message;
    /**
     * Kept as text. Values in this fixed-width form and in one zone compare as strings in time
     * order.
     */
    private String time;
    private String link;
    private String imageUrl;
    private String author;
    private String owner;

    /**
     * Every field stays null until its setter is called, so readers must allow for missing values.
     */
    public FacebookPost() {
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
