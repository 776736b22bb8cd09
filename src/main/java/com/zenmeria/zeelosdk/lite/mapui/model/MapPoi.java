/*
 * Holds one point of interest as Gson decodes it from JSON, with each field bound to a snake_case
 * key by @SerializedName. Text that varies by language is stored as lists of the nested
 * PoiContext, each pairing a string with a language id, and opening times as lists of the nested
 * Schedule. Links to venues, tags, categories and nodes are plain integer id lists. Accessors read
 * and write the fields directly with no validation, and list getters return the stored list object
 * itself, so edits made through it change this POI.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MapPoi {

    /**
     * Like every field here, this one stays at its Java default when the JSON omits its key: null
     * for lists and strings, 0 or false for primitives.
     */
    @SerializedName("business_info")
    private List<PoiContext> businessInfo;
    @SerializedName("description")
    private List<PoiContext> description;
    @SerializedName("detail_page")
    private boolean detailPage;
    @SerializedName("email")
    private String email;
    /**
     * externalId is kept as text and is never compared with the integer id in this class.
     */
    @SerializedName("external_id")
    private String externalId;
    /**
     * A JSON id with a fraction, such as 12.5, or one beyond int range makes Gson fail the whole
     * decode rather than truncate the value.
     */
    @SerializedName("id")
    private int id;
    /**
     * image, large_img_url, small_img_url and marker_image are stored as raw strings with no URL
     * check.
     */
    @SerializedName("image")
    private String image;
    @SerializedName("large_img_alt_text")
    private List<PoiContext> largeImgAltText;
    @SerializedName("large_img_caption")
    private List<PoiContext> largeImgCaption;
    @SerializedName("large_img_url")
    private String largeImgUrl;
    /**
     * Absent coordinates decode as 0.0 here, unlike GPSCoordinate's JSONObject constructor, which
     * gives NaN.
     */
    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;
    @SerializedName("location")
    private List<PoiContext> location;
    @SerializedName("map_id")
    private int mapId;
    /**
     * map_zoom_max binds to an int and map_zoom_min to a float, so a min of 2.5 is kept while a
     * max of 17.5 fails decoding.
     */
    @SerializedName("map_zoom_max")
    private int mapZoomMax;
    @SerializedName("map_zoom_min")
    private float mapZoomMin;
    @SerializedName("marker_image")
    private String markerImage;
    @SerializedName("name")
    private List<PoiContext> name;
    /**
     * Boxed Integer lists can hold null elements when the JSON array contains null.
     */
    @SerializedName("node_ids")
    private List<Integer> nodeIds;
    /**
     * The offers texts, including the scheduler from and to values, are per-language free-text
     * entries; nothing here parses them as dates or links.
     */
    @SerializedName("offers_content")
    private List<PoiContext> offersContent;
    @SerializedName("offers_deep_link_name")
    private List<PoiContext> offersDeepLinkName;
    @SerializedName("offers_scheduler_from")
    private List<PoiContext> offersSchedulerFrom;
    @SerializedName("offers_scheduler_to")
    private List<PoiContext> offersSchedulerTo;
    @SerializedName("offers_type")
    private List<PoiContext> offersType;
    @SerializedName("offers_url")
    private List<PoiContext> offersUrl;
    /**
     * getAllPois passes Poi both this POI and the response's own ordering data.
     */
    @SerializedName("ordering")
    private int ordering;
    @SerializedName("photo_album_section_title")
    private List<PoiContext> photoAlbumSectionTitle;
    /**
     * getAllPois passes Poi the response's categories, tags and venues alongside these id lists.
     */
    @SerializedName("poi_category_ids")
    private List<Integer> poiCategoryIds;
    @SerializedName("schedules")
    private List<Schedule> schedules;
    @SerializedName("small_img_alt_text")
    private List<PoiContext> smallImgAltText;
    @SerializedName("small_img_caption")
    private List<PoiContext> smallImgCaption;
    @SerializedName("small_img_url")
    private String smallImgUrl;
    /**
     * status is free text; this class checks it against no set of allowed values.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("tag_ids")
    private List<Integer> tagIds;
    /**
     * email and telephone are single strings, not per-language lists.
     */
    @SerializedName("telephone")
    private String telephone;
    @SerializedName("url")
    private String url;
    @SerializedName("url_for_more_details")
    private List<PoiContext> urlForMoreDetails;
    @SerializedName("venue_ids")
    private List<Integer> venueIds;
    /**
     * x, y and z are integers, separate from the double lat and lng.
     */
    @SerializedName("x")
    private int x;
    /**
     * The key is upper-case "Y", and Gson matches names case-sensitively, so a lower-case "y" in
     * the JSON leaves this field at 0.
     */
    @SerializedName("Y")
    private int y;
    @SerializedName("z")
    private int z;
    @SerializedName("zone_id")
    private String zoneId;

    public List<PoiContext> getBusinessInfo() {
        return businessInfo;
    }

    public List<PoiContext> getDescription() {
        return description;
    }

    public boolean getDetailPage() {
        return detailPage;
    }

    public String getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public List<PoiContext> getLargeImgAltText() {
        return largeImgAltText;
    }

    public List<PoiContext> getLargeImgCaption() {
        return largeImgCaption;
    }

    public String getLargeImgUrl() {
        return largeImgUrl;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public List<PoiContext> getLocation() {
        return location;
    }

    public int getMapId() {
        return mapId;
    }

    public int getMapZoomMax() {
        return mapZoomMax;
    }

    public float getMapZoomMin() {
        return mapZoomMin;
    }

    public String getMarkerImage() {
        return markerImage;
    }

    public List<PoiContext> getName() {
        return name;
    }

    public List<Integer> getNodeIds() {
        return nodeIds;
    }

    public List<PoiContext> getOffersContent() {
        return offersContent;
    }

    public List<PoiContext> getOffersDeepLinkName() {
        return offersDeepLinkName;
    }

    public List<PoiContext> getOffersSchedulerFrom() {
        return offersSchedulerFrom;
    }

    public List<PoiContext> getOffersSchedulerTo() {
        return offersSchedulerTo;
    }

    public List<PoiContext> getOffersType() {
        return offersType;
    }

    public List<PoiContext> getOffersUrl() {
        return offersUrl;
    }

    public int getOrdering() {
        return ordering;
    }

    public List<PoiContext> getPhotoAlbumSectionTitle() {
        return photoAlbumSectionTitle;
    }

    public List<Integer> getPoiCategoryIds() {
        return poiCategoryIds;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public List<PoiContext> getSmallImgAltText() {
        return smallImgAltText;
    }

    public List<PoiContext> getSmallImgCaption() {
        return smallImgCaption;
    }

    public String getSmallImgUrl() {
        return smallImgUrl;
    }

    public String getStatus() {
        return status;
    }

    public List<Integer> getTagIds() {
        return tagIds;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getUrl() {
        return url;
    }

    public List<PoiContext> getUrlForMoreDetails() {
        return urlForMoreDetails;
    }

    public List<Integer> getVenueIds() {
        return venueIds;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getZoneId() {
        return zoneId;
    }

    /**
     * Setters store the given reference as it is, so later changes to the caller's list show up in
     * this POI, and passing null clears the field.
     */
    public void setBusinessInfo(List<PoiContext> businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void setDescription(List<PoiContext> description) {
        this.description = description;
    }

    public void setDetailPage(boolean detailPage) {
        this.detailPage = detailPage;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLargeImgAltText(List<PoiContext> largeImgAltText) {
        this.largeImgAltText = largeImgAltText;
    }

    public void setLargeImgCaption(List<PoiContext> largeImgCaption) {
        this.largeImgCaption = largeImgCaption;
    }

    public void setLargeImgUrl(String largeImgUrl) {
        this.largeImgUrl = largeImgUrl;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLocation(List<PoiContext> location) {
        this.location = location;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public void setMapZoomMax(int mapZoomMax) {
        this.mapZoomMax = mapZoomMax;
    }

    public void setMapZoomMin(float mapZoomMin) {
        this.mapZoomMin = mapZoomMin;
    }

    public void setMarkerImage(String markerImage) {
        this.markerImage = markerImage;
    }

    public void setName(List<PoiContext> name) {
        this.name = name;
    }

    public void setNodeIds(List<Integer> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public void setOffersContent(List<PoiContext> offersContent) {
        this.offersContent = offersContent;
    }

    public void setOffersDeepLinkName(List<PoiContext> offersDeepLinkName) {
        this.offersDeepLinkName = offersDeepLinkName;
    }

    public void setOffersSchedulerFrom(List<PoiContext> offersSchedulerFrom) {
        this.offersSchedulerFrom = offersSchedulerFrom;
    }

    public void setOffersSchedulerTo(List<PoiContext> offersSchedulerTo) {
        this.offersSchedulerTo = offersSchedulerTo;
    }

    public void setOffersType(List<PoiContext> offersType) {
        this.offersType = offersType;
    }

    public void setOffersUrl(List<PoiContext> offersUrl) {
        this.offersUrl = offersUrl;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setPhotoAlbumSectionTitle(List<PoiContext> photoAlbumSectionTitle) {
        this.photoAlbumSectionTitle = photoAlbumSectionTitle;
    }

    public void setPoiCategoryIds(List<Integer> poiCategoryIds) {
        this.poiCategoryIds = poiCategoryIds;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    public void setSmallImgAltText(List<PoiContext> smallImgAltText) {
        this.smallImgAltText = smallImgAltText;
    }

    public void setSmallImgCaption(List<PoiContext> smallImgCaption) {
        this.smallImgCaption = smallImgCaption;
    }

    public void setSmallImgUrl(String smallImgUrl) {
        this.smallImgUrl = smallImgUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTagIds(List<Integer> tagIds) {
        this.tagIds = tagIds;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlForMoreDetails(List<PoiContext> urlForMoreDetails) {
        this.urlForMoreDetails = urlForMoreDetails;
    }

    public void setVenueIds(List<Integer> venueIds) {
        this.venueIds = venueIds;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Non-static inner class: each instance holds a hidden reference to an enclosing MapPoi, so
     * code outside must write mapPoi.new PoiContext() to create one.
     */
    public class PoiContext {

        @SerializedName("content")
        private String content;
        /**
         * language_id ties content to one language by integer id and is 0 when the key is missing.
         */
        @SerializedName("language_id")
        private int languageId;

        public String getContent() {
            return content;
        }

        public int getLanguageId() {
            return languageId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setLanguageId(int languageId) {
            this.languageId = languageId;
        }
    }

    /**
     * Also a non-static inner class. days_of_week holds integer day values, and starts_at and
     * ends_at stay raw strings, with no parsing or range checks in this class.
     */
    public class Schedule {

        @SerializedName("days_of_week")
        private List<Integer> daysOfWeek;
        @SerializedName("ends_at")
        private String endsAt;
        @SerializedName("starts_at")
        private String startsAt;

        public List<Integer> getDaysOfWeek() {
            return daysOfWeek;
        }

        public String getEndsAt() {
            return endsAt;
        }

        public String getStartsAt() {
            return startsAt;
        }

        public void setDaysOfWeek(List<Integer> daysOfWeek) {
            this.daysOfWeek = daysOfWeek;
        }

        public void setEndsAt(String endsAt) {
            this.endsAt = endsAt;
        }

        public void setStartsAt(String startsAt) {
            this.startsAt = startsAt;
        }
    }
}
