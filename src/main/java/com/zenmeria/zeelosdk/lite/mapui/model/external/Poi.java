/*
 * Builds a snapshot of a map point of interest that Gson can serialize, from a MapPoi plus lookup
 * lists of languages, tags, venues and categories. The constructor copies the plain fields, then
 * turns each per-language text list into BaseContent subclasses, replacing the language id with
 * the matching language code. Tag, venue and category ids are resolved against the supplied lists,
 * and ids with no match are dropped. Every list field ends up non-null, and it is empty when its
 * source list is null or empty.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

import com.google.gson.annotations.SerializedName;

import com.zenmeria.zeelosdk.lite.mapui.model.Language;
import com.zenmeria.zeelosdk.lite.mapui.model.MapPoi;
import com.zenmeria.zeelosdk.lite.mapui.model.PoiCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Poi implements Serializable {

	@SerializedName("poi_id")
	private int poiId;

	@SerializedName("external_id")
	private String externalId;

	@SerializedName("small_img_url")
	private String smallImgUrl;

	@SerializedName("large_img_url")
	private String largeImgUrl;

	/**
	 * This list and the four text lists after it keep one entry per source entry, in source order,
	 * even when the language id is unknown.
	 */
	@SerializedName("location")
	private List<Location> location;

	@SerializedName("name")
	private List<Name> name;

	@SerializedName("desc")
	private List<Description> desc;

	@SerializedName("small_img_alt_text")
	private List<SmallImgAltText> smallImgAltText;

	@SerializedName("large_img_alt_text")
	private List<LargeImgAltText> largeImgAltText;

	@SerializedName("tags")
	private List<Tag> tags;

	@SerializedName("schedules")
	private List<Schedule> schedules;

	@SerializedName("venues")
	private List<Venue> venues;

	/**
	 * Holds categories resolved from the category tree, nested sub-categories included.
	 */
	@SerializedName("poi_categorys")
	private List<Category> poiCategorys;

	@SerializedName("ordering")
	private int ordering;

	/**
	 * The lookup lists may be null or empty; then every language code becomes "" and every tag,
	 * venue and category id is dropped.
	 */
	public Poi(MapPoi mapPoi, List<com.zenmeria.zeelosdk.lite.mapui.model.Venue> venues, List<Language> languages, List<com.zenmeria.zeelosdk.lite.mapui.model.Tag> tags, List<PoiCategory> poiCategorys, int defLangId, String defLangCode) {
        // Looks up the default language; the result is not used
        findLanguageByCode(languages, defLangCode);

		poiId = mapPoi.getId();
		externalId = mapPoi.getExternalId();
		smallImgUrl = mapPoi.getSmallImgUrl();
		largeImgUrl = mapPoi.getLargeImgUrl();

		Language lan;
		// The capacity is the source size, or 0 when the source is null, so the field is a list
		// even when there are no entries.
		location = new ArrayList<>(mapPoi.getLocation() == null ? 0 : mapPoi.getLocation().size());
		if (mapPoi.getLocation() != null && mapPoi.getLocation().isEmpty() == false) {
			for (MapPoi.PoiContext l : mapPoi.getLocation()) {
				lan = findLanguageById(languages, l.getLanguageId());
				// An unmatched language id yields "" rather than dropping the entry; e.g. a
				// location with language id 7 and no language 7 in the list becomes
				// Location(content, "").
				location.add(new Location(l.getContent(), lan != null ? lan.getCode() : ""));
			}
		}

		name = new ArrayList<>(mapPoi.getName() == null ? 0 : mapPoi.getName().size());
		if (mapPoi.getName() != null && mapPoi.getName().isEmpty() == false) {
			for (MapPoi.PoiContext n : mapPoi.getName()) {
				lan = findLanguageById(languages, n.getLanguageId());
				name.add(new Name(n.getContent(), lan != null ? lan.getCode() : ""));
			}
		}

		desc = new ArrayList<>(mapPoi.getDescription() == null ? 0 : mapPoi.getDescription().size());
		if (mapPoi.getDescription() != null && mapPoi.getDescription().isEmpty() == false) {
			for (MapPoi.PoiContext d : mapPoi.getDescription()) {
				lan = findLanguageById(languages, d.getLanguageId());
				desc.add(new Description(d.getContent(), lan != null ? lan.getCode() : ""));
			}
		}

		smallImgAltText = new ArrayList<>(mapPoi.getSmallImgAltText() == null ? 0 : mapPoi.getSmallImgAltText().size());
		if (mapPoi.getSmallImgAltText() != null && mapPoi.getSmallImgAltText().isEmpty() == false) {
			for (MapPoi.PoiContext s : mapPoi.getSmallImgAltText()) {
				lan = findLanguageById(languages, s.getLanguageId());
				smallImgAltText.add(new SmallImgAltText(s.getContent(), lan != null ? lan.getCode() : ""));
			}
		}

		largeImgAltText = new ArrayList<>(mapPoi.getLargeImgAltText() == null ? 0 : mapPoi.getLargeImgAltText().size());
		if (mapPoi.getLargeImgAltText() != null && mapPoi.getLargeImgAltText().isEmpty() == false) {
			for (MapPoi.PoiContext l : mapPoi.getLargeImgAltText()) {
				lan = findLanguageById(languages, l.getLanguageId());
				largeImgAltText.add(new LargeImgAltText(l.getContent(), lan != null ? lan.getCode() : ""));
			}
		}

		// this.tags is the output field, while the tags parameter is the lookup list that ids are
		// resolved against.
		this.tags = new ArrayList<>(mapPoi.getTagIds() == null ? 0 : mapPoi.getTagIds().size());
		if (mapPoi.getTagIds() != null && mapPoi.getTagIds().isEmpty() == false) {
			com.zenmeria.zeelosdk.lite.mapui.model.Tag tag;
		    for (Integer id : mapPoi.getTagIds()) {
				tag = findTagById(tags, id);
				// Ids with no matching tag are skipped, so this list can be shorter than
				// getTagIds(); e.g. ids [3, 9] with only tag 3 known give one Tag.
				if (tag != null) this.tags.add(new Tag(tag.getId(), tag.getName()));
			}
		}

		this.schedules = new ArrayList<>(mapPoi.getSchedules() == null ? 0 : mapPoi.getSchedules().size());
		if (mapPoi.getSchedules() != null && mapPoi.getSchedules().isEmpty() == false) {
			int[] arr;
		    for (MapPoi.Schedule schedule : mapPoi.getSchedules()) {
				// A null or empty days list becomes an empty array, so Schedule gets an array here
				// rather than null; otherwise the Integer list is unboxed in order.
				arr = schedule.getDaysOfWeek() == null || schedule.getDaysOfWeek().isEmpty() ? new int[]{} : toIntByInteger(schedule.getDaysOfWeek());
				this.schedules.add(new Schedule(schedule.getStartsAt(), schedule.getEndsAt(), arr));
			}
		}

		this.venues = new ArrayList<>(mapPoi.getVenueIds() == null ? 0 : mapPoi.getVenueIds().size());
		if (mapPoi.getVenueIds() != null && mapPoi.getVenueIds().isEmpty() == false) {
			com.zenmeria.zeelosdk.lite.mapui.model.Venue venue;
		    for (int id : mapPoi.getVenueIds()) {
				venue = findVenueById(venues, id);
				// Unmatched venue ids are dropped, just as unmatched tag ids are.
				if (venue != null) this.venues.add(new Venue(id, venue.getName()));
			}
		}

		this.poiCategorys = new ArrayList<>(mapPoi.getPoiCategoryIds() == null ? 0 : mapPoi.getPoiCategoryIds().size());
		if (mapPoi.getPoiCategoryIds() != null && mapPoi.getPoiCategoryIds().isEmpty() == false) {
			PoiCategory category;
		    for (Integer id : mapPoi.getPoiCategoryIds()) {
				// The search descends into sub-categories, so the id of a nested category still
				// resolves.
				category = findPoiCategoryById(poiCategorys, id);
				// The identifier is narrowed with an int cast to fit the category_id field.
				if (category != null) this.poiCategorys.add(new Category((int) category.getIdentifier(), category.getName()));
			}
		}

		this.ordering = mapPoi.getOrdering();
	}

	public List<Description> getDesc() {
		return desc;
	}

	public String getExternalId() {
		return externalId;
	}

	public List<LargeImgAltText> getLargeImgAltText() {
		return largeImgAltText;
	}

	public String getLargeImgUrl() {
		return largeImgUrl;
	}

	public List<Location> getLocation() {
		return location;
	}

	public List<Name> getName() {
		return name;
	}

	public List<Category> getPoiCategorys() {
		return poiCategorys;
	}

	public int getPoiId() {
		return poiId;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public List<SmallImgAltText> getSmallImgAltText() {
		return smallImgAltText;
	}

	public String getSmallImgUrl() {
		return smallImgUrl;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public List<Venue> getVenues() {
		return venues;
	}

	private Language findLanguageByCode(List<Language> languages, String code) {
		if (languages == null || languages.isEmpty()) return null;
		for (Language l : languages) {
			if (code.equalsIgnoreCase(l.getCode())) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Scans the list in order and returns the first language with the given id, or null when the
	 * list is null, empty or has no match; callers turn null into "".
	 */
	private Language findLanguageById(List<Language> languages, int id) {
		if (languages == null || languages.isEmpty()) return null;
		for (Language l : languages) {
			if (id == l.getId()) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Returns the first venue whose id matches, or null for a null or empty list or when nothing
	 * matches.
	 */
	private com.zenmeria.zeelosdk.lite.mapui.model.Venue findVenueById(List<com.zenmeria.zeelosdk.lite.mapui.model.Venue> venues, int id) {
		if (venues == null || venues.isEmpty()) return null;
		for (com.zenmeria.zeelosdk.lite.mapui.model.Venue v : venues) {
			if (v.getId() == id) return v;
		}
		return null;
	}

	private String findNameByLanguage(List<MapPoi.PoiContext> list, int languageId) {
		if (list == null || list.isEmpty()) return "";

		for (MapPoi.PoiContext pContext : list) {
			if (languageId == pContext.getLanguageId()) {
				return pContext.getContent();
			}
		}

		return "";
	}

	// Searches the category tree depth-first, including sub-categories
	private PoiCategory findPoiCategoryById(List<PoiCategory> categories, int id) {
		if (categories == null || categories.isEmpty()) return null;
		PoiCategory pc;
		// Each category is tested before its sub-categories, in pre-order; e.g. for roots [A(1)
		// with child B(5), C(5)], id 5 returns B.
		for (PoiCategory category : categories) {
			if (id == category.getIdentifier()) {
				return category;
			} else {
				// A null or empty sub-category list returns null at the guard, which ends that
				// branch of the recursion.
				pc = findPoiCategoryById(category.getSubCategories(), id);
				if (pc != null) {
					return pc;
				}
			}
		}
		return null;
	}

	/**
	 * Copies the Integers into an int array in list order; the constructor calls this only with a
	 * non-null, non-empty list.
	 */
	private int[] toIntByInteger(List<Integer> list) {
		int[] arr = new int[list.size()];
		int i = 0;
		for (int value : list) {
			arr[i++] = value;
		}

		return arr;
	}

	/**
	 * Returns the first tag with a matching id, or null; the Integer from getTagIds() is unboxed
	 * at the call.
	 */
	private com.zenmeria.zeelosdk.lite.mapui.model.Tag findTagById(List<com.zenmeria.zeelosdk.lite.mapui.model.Tag> tags, int id) {
		if (tags == null || tags.isEmpty()) return null;
		for (com.zenmeria.zeelosdk.lite.mapui.model.Tag tag : tags) {
			if (id == tag.getId()) {
				return tag;
			}
		}
		return null;
	}
}
