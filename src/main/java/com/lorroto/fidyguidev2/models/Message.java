package com.lorroto.fidyguidev2.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm record of a message, linked to a Time row through timeId.
 */
public class Message extends RealmObject {
    @PrimaryKey
    public int id;

    public int originalId;

    public int timeId;
    public int afterTime;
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
    public Message() {
    }
}
