/*
 * Stores a unit's id, name, version and layout as a Realm object built from JSON, with realmGet$
 * accessors that return the fields directly.
 */
package com.lorroto.fidyguidev2.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class Unit extends RealmObject {

    @PrimaryKey
    public int id;

    public String name;
    /**
     * version and layout were added to the schema by two successive migration steps in
     * StateManager.
     */
    public int version;
    public int layout;

    // CONSTRUCTOR -------------------------------------------------------------------------------
    public Unit(JSONObject inputJson) {
        // name is read before id, so a missing name leaves every field at its default.
        try {
            name = inputJson.getString("name");
            id = inputJson.getInt("id");
            version = inputJson.getInt("version");
            layout = inputJson.getInt("layout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public Unit() {

    }

    // ACCESSORS ---------------------------------------------------------------------------------
    public int realmGet$id() {
        return id;
    }

    public int realmGet$layout() {
        return layout;
    }

    public String realmGet$name() {
        return name;
    }

    public int realmGet$version() {
        return version;
    }
}
