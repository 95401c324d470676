package ru.yandex.afisha.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.yandex.afisha.data.MetroStation;
import ru.yandex.afisha.data.Place;

/**
 * A cinema as the cinema card shows it. Its id is the place id as a String. Every getter gives ""
 * or an empty list rather than null, so a cinema that holds only its ids can be shown too.
 */
public class Cinema extends Entity<String> {
    private static final long serialVersionUID = 1L;

    /** A phone with its note in brackets at the end: "+7 (495) 123-45-67 (касса)". */
    private static final Pattern PHONE_WITH_NOTE = Pattern.compile("^(.*?)\\s*\\(([^()]*[^\\d\\s()+\\-.][^()]*)\\)$");

    private String cityId = "";
    private String cinemaName = "";
    private String address = "";
    private ArrayList<MetroStation> metro = new ArrayList<MetroStation>();
    private double latitude;
    private double longitude;
    private String price = "";
    private String phones = "";
    private String siteUrl = "";
    private String description = "";

    public Cinema() {
    }

    public Cinema(Place place) {
        setId(String.valueOf(place.getId()));
        cityId = String.valueOf(place.getCityId());
        cinemaName = valueOf(place.getTitle());
        address = valueOf(place.getAddress());
        if (place.getMetro() != null) {
            metro = new ArrayList<MetroStation>(place.getMetro());
        }
        latitude = place.getLatitude();
        longitude = place.getLongitude();
        price = valueOf(place.getPrice());
        phones = valueOf(place.getPhones());
        siteUrl = valueOf(place.getSiteUrl());
        description = valueOf(place.getDescription());
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCinemaName() {
        return cinemaName;
    }

    public String getAddress() {
        return address;
    }

    public ArrayList<MetroStation> getMetro() {
        return metro;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPrice() {
        return price;
    }

    /**
     * One (number, note) pair per comma-separated phone; the note is the bracketed text at the
     * end of a phone, or null.
     */
    public List<Pair<String, String>> getPhonesParsed() {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        for (String phone : phones.split(",")) {
            phone = phone.trim();
            if (phone.length() == 0) {
                continue;
            }
            Matcher matcher = PHONE_WITH_NOTE.matcher(phone);
            if (matcher.matches()) {
                result.add(new Pair<String, String>(matcher.group(1), matcher.group(2).trim()));
            } else {
                result.add(new Pair<String, String>(phone, (String) null));
            }
        }
        return result;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    /**
     * The site address without its scheme, "www." and the trailing slash.
     */
    public String getStringURLFormatted() {
        return siteUrl.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("^www\\.", "").replaceFirst("/$", "");
    }

    public String getDescription() {
        return description;
    }
}
