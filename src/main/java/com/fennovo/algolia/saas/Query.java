/*
 * Builds the request parameters for a Resource search as a JSONObject, using fluent setters that
 * write query text, paging, tag and bounding-box keys into it. Paging and geography are also kept
 * in fields, because changing one setting recomputes the keys derived from the others:
 * setHitsPerPage reapplies the current page, and setAroundRadius reapplies the last centre.
 */
package com.fennovo.algolia.saas;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query {
    public final JSONObject query = new JSONObject();
    /**
     * These are defaults until setPage or setHitsPerPage writes limit and offset; before either
     * call, no paging keys are sent.
     */
    public Integer itemsPerPage = 50, currentPage = 1;
    public String[] attributes = null;

    private double aroundLat = 0, aroundLng = 0;
    private int aroundRadius = 10000;

    @Nonnull
    public Query setQuery(@Nonnull String queryText) {
        // With attributes {"name","city"} and text "cafe", the result is name="QUERY cafe" and
        // city="QUERY cafe" with no query key; otherwise the text goes under query.
        query.remove("query");
        if (attributes != null && attributes.length > 0)
            for (String s : attributes)
                query.put(s, "QUERY " + queryText);
        else query.put("query", queryText);
        return this;
    }

    @Nonnull
    public Query setRestrictSearchableAttributes(@Nonnull String... restrictSearchableAttributes) {
        attributes = restrictSearchableAttributes;
        // Reapplies only text that is still stored under query, converting it to the per-attribute
        // form.
        if (query.has("query")) setQuery(query.getString("query"));
        return this;
    }

    @Nonnull
    public Query setPage(@Nonnull Integer page) {
        currentPage = page;
        query.put("limit", itemsPerPage);
        // Pages are 1-based: page 3 with 50 per page gives limit 50 and offset 100.
        query.put("offset", (currentPage - 1) * itemsPerPage);
        return this;
    }

    public Query setHitsPerPage(@Nonnull Integer hitsPerPage) {
        itemsPerPage = hitsPerPage;
        setPage(currentPage);
        return this;
    }

    @Nonnull
    public Integer getHitsPerPage() {
        return itemsPerPage;
    }

    @Nonnull
    public Query setTagFilters(@Nonnull JSONArray tags) {
        query.put("tags", tags);
        return this;
    }

    @Nonnull
    public Query setAroundLatLng(double lat, double lng) {
        // Radii over 1000 km drop the box entirely and leave the stored centre unchanged.
        if (this.aroundRadius > 1000 * 1000) {
            query.remove("bounds");
            return this;
        }

        this.aroundLat = lat;
        this.aroundLng = lng;

        // roughly 111 km per degree
        double noOfLatDegrees = this.aroundRadius / 111000.0;
        // Longitude degrees shrink with latitude, so the span widens by 1/cos(lat). The default
        // 10000 m at latitude 60 gives about 0.090 degrees of latitude and 0.180 of longitude.
        double noOfLngDegrees = this.aroundRadius / 111000.0 / Math.abs(Math.cos(Math.toRadians(this.aroundLat)));
        // Locale.US keeps the decimal separator a dot; the values are ordered west, south, east,
        // north.
        String bounds = String.format(Locale.US, "%f,%f,%f,%f",
                this.aroundLng - noOfLngDegrees,
                this.aroundLat - noOfLatDegrees,
                this.aroundLng + noOfLngDegrees,
                this.aroundLat + noOfLatDegrees);
        query.put("bounds", bounds);
        return this;
    }

    @Nonnull
    public Query setAroundRadius(@Nonnull Integer radiusInMeters) {
        this.aroundRadius = radiusInMeters;
        return setAroundLatLng(this.aroundLat, this.aroundLng);
    }

    @Nonnull
    public Query setAroundPrecision(@Nonnull Integer marginInMeters) {
        System.err.println("WARNING! Query.setAroundPrecision not implemented");
        return this;
    }
}
