/*
 * Describes a venue with its title, address, coordinates, phones, metro stations, links,
 * description, price and city id, and makes it searchable by title. Coordinates start as NaN,
 * which hasLocation treats as no location. readExternal and writeExternal stream every field in
 * one fixed order, with the metro list last as a count followed by each MetroStation. Static
 * helpers look places up by id, gather favourites in id order and sort by title.
 */
package ru.yandex.afisha.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;

import ru.yandex.afisha.adapter.Searchable;
import ru.yandex.afisha.model.Entity;
import ru.yandex.afisha.util.Utils;

public class Place extends Entity<Integer> implements Externalizable, Searchable {

    private static final long serialVersionUID = 5L;

    private String title = "";
    private String address = "";
    /**
     * NaN marks unknown coordinates until setLatitude and setLongitude are called.
     */
    private Double latitude = Double.NaN;
    private Double longitude = Double.NaN;
    private String phones = "";
    private ArrayList<MetroStation> metro = new ArrayList<MetroStation>();
    private String siteUrl = "";
    private String imageUrl = "";
    private String description = "";
    private String price = "";
    private int cityId;

    public Place() {

    }

    /**
     * Copies every field, but metro becomes the same list object as the source's, so stations
     * added to one place show up in the other.
     */
    public Place(Place place) {
        setTitle(place.getTitle());
        setId(place.getId());
        setAddress(place.getAddress());
        setCityId(place.getCityId());
        setLatitude(place.getLatitude());
        setLongitude(place.getLongitude());
        // Goes through the URL check, so a source value the check rejects leaves the default empty
        // string.
        setImageUrl(place.getImageUrl());
        setSiteUrl(place.getSiteUrl());
        setPhones(place.getPhones());
        metro = place.getMetro();
        setDescription(place.getDescription());
        setPrice(place.getPrice());
    }

    public String toString() {
        return title;
    }

    /**
     * Must mirror the order of writeExternal. metro is cleared before it is refilled so that a
     * reused object does not keep old stations.
     */
    public void readExternal(ObjectInput _in) throws IOException, ClassNotFoundException {
        setId(_in.readInt());
        title = _in.readUTF();
        address = _in.readUTF();
        // A written NaN reads back as NaN, so a place without coordinates still has none after a
        // round trip.
        latitude = _in.readDouble();
        longitude = _in.readDouble();
        phones = _in.readUTF();
        siteUrl = _in.readUTF();
        imageUrl = _in.readUTF();
        cityId = _in.readInt();
        description = _in.readUTF();
        price = _in.readUTF();

        metro.clear();
        int count = _in.readInt();
        for (int i = 0; i < count; i++) {
            MetroStation metroStation = new MetroStation();
            metroStation.readExternal(_in);
            metro.add(metroStation);
        }
    }

    public void writeExternal(ObjectOutput _out) throws IOException {
        // The id must be set, because unboxing a null Integer throws.
        _out.writeInt(getId().intValue());
        _out.writeUTF(title);
        _out.writeUTF(address);
        _out.writeDouble(latitude);
        _out.writeDouble(longitude);
        _out.writeUTF(phones);
        _out.writeUTF(siteUrl);
        _out.writeUTF(imageUrl);
        _out.writeInt(cityId);
        _out.writeUTF(description);
        _out.writeUTF(price);

        _out.writeInt(metro.size());
        for (MetroStation aMetro : metro) {
            aMetro.writeExternal(_out);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * MetroStation turns an empty or null color into an empty string.
     */
    public void addMetro(String name, String color) {
        metro.add(new MetroStation(name, color));
    }


    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setImageUrl(String imageUrl) {
        // Values that Utils.isUrl rejects are ignored, and the previous image URL is kept.
        if (Utils.isUrl(imageUrl)) {
            this.imageUrl = imageUrl;
        }
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toSearchString() {
        return getTitle();
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhones() {
        return phones;
    }

    public ArrayList<MetroStation> getMetro() {
        return metro;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Linear search that returns the first place with the id, or null when none matches.
     */
    public static Place getPlaceById(int placeId, ArrayList<Place> places) {
        Place place = null;
        for (Place tmpPlace : places) {
            if (tmpPlace.getId() == placeId) {
                place = tmpPlace;
                break;
            }
        }
        return place;
    }

    /**
     * The result follows the order of favIds. Ids with no place are skipped, a repeated id adds
     * the same place twice, and a null argument gives an empty list.
     */
    public static ArrayList<Place> getFavouritePlaces(ArrayList<Place> allPlaces,
                                                      ArrayList<Integer> favIds) {
        ArrayList<Place> favPlaces = new ArrayList<Place>();
        if (allPlaces != null && favIds != null) {
            Place place;
            for (Integer favId : favIds) {
                place = Place.getPlaceById(favId, allPlaces);
                if (place != null) {
                    favPlaces.add(place);
                }
            }
        }
        return favPlaces;
    }

    /**
     * Orders places by String.compareTo on their titles, which is case-sensitive.
     */
    public static Comparator<Place> NAME_COMPARATOR = new Comparator<Place>() {
        @Override
        public int compare(Place place, Place place1) {
            return place.getTitle().compareTo(place1.getTitle());
        }
    };

    /**
     * Double.equals treats NaN as equal to NaN, unlike ==, so this detects the unset default. Both
     * coordinates must be set.
     */
    public boolean hasLocation() {
        return !latitude.equals(Double.NaN) && !longitude.equals(Double.NaN);
    }

}
