/*
 * Describes a geographic zone stored as a Realm object, filled either by Realm or from a JSON
 * object, which exposes its centre as an Android Location and looks up related records through the
 * shared Realm from RealmManager. Every field read or write in the class goes through the
 * realmGet$/realmSet$ accessors, so a Realm proxy subclass that overrides them serves the values
 * from the database instead of the plain fields. The dependency check reads other zones'
 * visitedToday flags, so it only reflects visits already saved to that Realm.
 */
package com.lorroto.fidyguidev2.models;

import android.location.Location;

import com.lorroto.fidyguidev2.managers.RealmManager;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorroto_fidyguidev2_models_ZoneRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Zone extends RealmObject implements com_lorroto_fidyguidev2_models_ZoneRealmProxyInterface {
    /**
     * Primary key; dependency strings and LBMDate.zoneId both refer to zones by this value.
     */
    @PrimaryKey
    public int id;
    public String name;
    public String description;
    public String category;
    public double latitude;
    public double longitude;
    public int radius;
    public String imageUrl;
    public int unitCounter;
    public String dependencies; // Comma-separated zone ids, e.g. 12,99,456,2
    /**
     * The JSON constructor does not set this, so it starts false; setVisitedToday changes it, and
     * isDependenciesFulfilled queries it across all zones.
     */
    public boolean visitedToday;

    /**
     * Public no-argument constructor that Realm needs; when the instance is a proxy subclass, its
     * object context is injected before any accessor is used.
     */
    public Zone() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies the JSON keys in the order below and never reads imageUrl or visitedToday. If a key
     * is missing or has the wrong type, its getter throws, the stack trace is printed, and every
     * field after that key keeps its default (null, 0 or false). For example, without "radius",
     * the fields radius, unitCounter and dependencies all stay unset.
     */
    public Zone(JSONObject jsonObject) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        try {
            realmSet$id(jsonObject.getInt("id"));
            realmSet$name(jsonObject.getString("name"));
            realmSet$description(jsonObject.getString("description"));
            realmSet$category(jsonObject.getString("category"));
            realmSet$latitude(jsonObject.getDouble("latitude"));
            realmSet$longitude(jsonObject.getDouble("longitude"));
            realmSet$radius(jsonObject.getInt("radius"));
            // The JSON key is snake_case while the field is camelCase.
            realmSet$unitCounter(jsonObject.getInt("unit_counter"));
            realmSet$dependencies(jsonObject.getString("dependencies"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new Location on each call with only this zone's latitude and longitude set; the
     * other Location fields keep their defaults.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(realmGet$latitude());
        location.setLongitude(realmGet$longitude());
        return location;
    }

    /**
     * Queries every LBMDate whose zoneId equals this zone's id and returns detached copies via
     * copyFromRealm, so the list can be kept and changed outside a transaction but won't show
     * later database changes.
     */
    public List<LBMDate> getDates() {
        Realm realm = RealmManager.getInstance().getRealm();
        return realm.copyFromRealm(realm.where(LBMDate.class).equalTo("zoneId", realmGet$id()).findAll());
    }

    /**
     * Returns true only when each id in dependencies matches exactly one zone marked visitedToday.
     * For example, "12,99" is fulfilled only if zones 12 and 99 are both visited; if zone 99 is
     * unvisited or absent, its count is 0 and the method returns false at that id.
     */
    public boolean isDependenciesFulfilled() {
        // This early return is required: splitting an empty string yields one empty token, and
        // parseInt would throw on it. A zone read without its "dependencies" key has none (null).
        if (realmGet$dependencies() == null || realmGet$dependencies().length() == 0) return true;   // No dependencies inside zone.

        Realm realm = RealmManager.getInstance().getRealm();

        // Make query that searches for specific visited zone by ID.
        for(String id : Arrays.asList(realmGet$dependencies().split(","))) {
            // Each token must be a plain integer; a space or any other character makes parseInt
            // throw NumberFormatException out of this method.
            int zoneId = Integer.parseInt(id);
            // A fresh query is built for each id because RealmQuery conditions accumulate, and
            // reusing one query would AND all ids together so that nothing matches after the
            // first.
            RealmQuery<Zone> query = realm.where(Zone.class).equalTo("visitedToday", true);
            if (query.equalTo("id", zoneId).findAll().size() != 1 ) return false;
        }

        return true;
    }

    /**
     * Accessors of the Realm proxy interface; on an unmanaged Zone they simply read or write the
     * public fields.
     */
    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$dependencies() {
        return dependencies;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$radius() {
        return radius;
    }

    @Override
    public int realmGet$unitCounter() {
        return unitCounter;
    }

    @Override
    public boolean realmGet$visitedToday() {
        return visitedToday;
    }

    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$dependencies(String dependencies) {
        this.dependencies = dependencies;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$radius(int radius) {
        this.radius = radius;
    }

    @Override
    public void realmSet$unitCounter(int unitCounter) {
        this.unitCounter = unitCounter;
    }

    @Override
    public void realmSet$visitedToday(boolean visitedToday) {
        this.visitedToday = visitedToday;
    }

    /**
     * These wrappers go through the proxy accessors, so a managed zone returns its database
     * values.
     */
    public int getId() {
        return realmGet$id();
    }

    public String getName() {
        return realmGet$name();
    }

    /**
     * On a managed zone, Realm only allows this write inside a transaction.
     */
    public void setVisitedToday(boolean visitedToday) {
        realmSet$visitedToday(visitedToday);
    }
}
