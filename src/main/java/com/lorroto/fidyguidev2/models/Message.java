/*
 * Holds one server-delivered message as a Realm object: text and media links, scheduling data tied
 * to a Time row, receiver limits, and local received, viewed and stored state. The JSON
 * constructor fills only the content and scheduling fields. headline, originalId, the flags,
 * receivedDate and imageUrl are set afterwards through the public setters or realmSet$ methods.
 */
package com.lorroto.fidyguidev2.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends RealmObject {
    /**
     * Primary key, read from the JSON id; setId changes it through realmSet$id.
     */
    @PrimaryKey
    public int id;

    /**
     * Not read from JSON; it is set only through setOriginalId.
     */
    public int originalId;

    /**
     * Links the message to a Time row: Time.getMessages queries Message for a timeId equal to that
     * Time's id.
     */
    public int timeId;
    public int afterTime;
    /**
     * Added to the schema by the last migration step in StateManager, which takes version 6 to 7.
     */
    public int lottery;
    public int maxReceivers;
    public int currentlyReceived;

    public String headline;
    public String text;
    public String category;
    public String imageLink;
    public String audioLink;
    public String videoLink;
    public String homepageLink;

    /**
     * These flags and receivedDate start false or 0, because the JSON constructor never sets them.
     */
    public boolean received;
    public boolean viewed;
    public boolean isStored;
    public long receivedDate;

    public String imageUrl;

    // CONSTRUCTORS ------------------------------------------------------------------------------
    public Message(JSONObject inputJson) {
        try {
            id = inputJson.getInt("id");
            text = inputJson.getString("text");
            category = inputJson.getString("category");

            imageLink = inputJson.getString("image_link");
            audioLink = inputJson.getString("audio_link");
            videoLink = inputJson.getString("video_link");
            homepageLink = inputJson.getString("homepage_link");

            timeId = inputJson.getInt("message_id"); // The time id is sent as message_id
            afterTime = inputJson.getInt("after_time");
            maxReceivers = inputJson.getInt("max_receivers");
            currentlyReceived = inputJson.getInt("currently_received");
            lottery = inputJson.getInt("lottery");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Realm requires a public no-argument constructor on model classes.
     */
    public Message() {
    }

    // ACCESSORS ---------------------------------------------------------------------------------
    public int getId() {
        // Reads through realmGet$id rather than the field, matching how the setters below write
        // through realmSet$ methods.
        return realmGet$id();
    }

    /**
     * Each public setter below only forwards to the matching realmSet$ method, so any change to
     * how a field is written belongs there.
     */
    public void setId(int id) {
        realmSet$id(id);
    }

    public void setReceived(boolean received) {
        realmSet$received(received);
    }

    public void setHeadline(String headline) {
        realmSet$headline(headline);
    }

    public void setText(String text) {
        realmSet$text(text);
    }

    public void setCategory(String category) {
        realmSet$category(category);
    }

    public void setImageLink(String imageLink) {
        realmSet$imageLink(imageLink);
    }

    public void setAudioLink(String audioLink) {
        realmSet$audioLink(audioLink);
    }

    public void setVideoLink(String videoLink) {
        realmSet$videoLink(videoLink);
    }

    public void setHomepageLink(String homepageLink) {
        realmSet$homepageLink(homepageLink);
    }

    public void setImageUrl(String imageUrl) {
        realmSet$imageUrl(imageUrl);
    }

    public void setOriginalId(int originalId) {
        realmSet$originalId(originalId);
    }

    public void setStored(boolean stored) {
        realmSet$isStored(stored);
    }

    public void setReceivedDate(long receivedDate) {
        realmSet$receivedDate(receivedDate);
    }

    /**
     * The realmGet$ methods return their fields directly. originalId, timeId, maxReceivers,
     * currentlyReceived and isStored have no getter here and are reachable only as public fields.
     */
    public int realmGet$afterTime() {
        return afterTime;
    }

    public String realmGet$audioLink() {
        return audioLink;
    }

    public String realmGet$category() {
        return category;
    }

    public String realmGet$headline() {
        return headline;
    }

    public String realmGet$homepageLink() {
        return homepageLink;
    }

    public int realmGet$id() {
        return id;
    }

    public String realmGet$imageLink() {
        return imageLink;
    }

    public String realmGet$imageUrl() {
        return imageUrl;
    }

    public int realmGet$lottery() {
        return lottery;
    }

    public boolean realmGet$received() {
        return received;
    }

    public long realmGet$receivedDate() {
        return receivedDate;
    }

    public String realmGet$text() {
        return text;
    }

    public String realmGet$videoLink() {
        return videoLink;
    }

    public boolean realmGet$viewed() {
        return viewed;
    }

    /**
     * Each realmSet$ method assigns its argument to the field with no checks, so a null string is
     * stored as given.
     */
    public void realmSet$audioLink(String audioLink) {
        this.audioLink = audioLink;
    }

    public void realmSet$category(String category) {
        this.category = category;
    }

    public void realmSet$headline(String headline) {
        this.headline = headline;
    }

    public void realmSet$homepageLink(String homepageLink) {
        this.homepageLink = homepageLink;
    }

    public void realmSet$id(int id) {
        this.id = id;
    }

    public void realmSet$imageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void realmSet$isStored(boolean isStored) {
        this.isStored = isStored;
    }

    public void realmSet$originalId(int originalId) {
        this.originalId = originalId;
    }

    public void realmSet$received(boolean received) {
        this.received = received;
    }

    public void realmSet$receivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public void realmSet$text(String text) {
        this.text = text;
    }

    public void realmSet$videoLink(String videoLink) {
        this.videoLink = videoLink;
    }

    /**
     * viewed has no public setX wrapper, so this method is its only setter.
     */
    public void realmSet$viewed(boolean viewed) {
        this.viewed = viewed;
    }
}
