// Stand-in for the accessor interface that Realm's annotation processor generates for the Zone model (io.realm).
package io.realm;

public interface com_lorroto_fidyguidev2_models_ZoneRealmProxyInterface {
    String realmGet$category();

    String realmGet$dependencies();

    String realmGet$description();

    int realmGet$id();

    String realmGet$imageUrl();

    double realmGet$latitude();

    double realmGet$longitude();

    String realmGet$name();

    int realmGet$radius();

    int realmGet$unitCounter();

    boolean realmGet$visitedToday();

    void realmSet$category(String category);

    void realmSet$dependencies(String dependencies);

    void realmSet$description(String description);

    void realmSet$id(int id);

    void realmSet$imageUrl(String imageUrl);

    void realmSet$latitude(double latitude);

    void realmSet$longitude(double longitude);

    void realmSet$name(String name);

    void realmSet$radius(int radius);

    void realmSet$unitCounter(int unitCounter);

    void realmSet$visitedToday(boolean visitedToday);
}
