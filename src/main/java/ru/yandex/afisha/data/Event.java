/*
 * A film or show record with text fields, image URLs, a screenshot list and a trailer reference.
 * It is serialized by hand for the cache and can appear in search lists. The id lives in the
 * Entity base class and is written as an int. The search string, and so toString, is the title
 * with the original title added when it differs; equals compares titles only.
 */
package ru.yandex.afisha.data;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import ru.yandex.afisha.adapter.Searchable;
import ru.yandex.afisha.model.Entity;

public class Event extends Entity<Integer> implements Externalizable, Searchable {
	
    private static final long serialVersionUID = 3L;
	
	/**
	 * Text fields start as empty strings so that writeExternal's writeUTF calls have a value for
	 * an event that was never filled in.
	 */
	private String title = "";
    private String originalTitle = "";
	private String director = "";
    private String cast = "";
    private String country = "";
    private int year;
	private String description = "";
    private String duration = "";
    private String genre = "";
    private String thumbnailUrl = "";
    private String imageUrl = "";
    private String coverUrl = "";
    private ArrayList<String> screenshots = new ArrayList<String>();
    private int order;
    private boolean is3d;
    private String trailerId = "";
    private String trailerUsername = "";

	public Event() {
		// do nothing
	}

    /**
     * Copies every field. The screenshot list is copied into a new ArrayList, so changes to one
     * event's list don't reach the other, while the string elements are shared.
     */
    public Event(Event original) {
        setId(original.getId());
        title = original.title;
        originalTitle = original.originalTitle;
        director = original.director;
        cast = original.cast;
        country = original.country;
        year = original.year;
        description = original.description;
        duration = original.duration;
        genre = original.genre;
        thumbnailUrl = original.thumbnailUrl;
        imageUrl = original.imageUrl;
        screenshots = new ArrayList<String>(original.screenshots);
        order = original.order;
        is3d = original.is3d;
        coverUrl = original.coverUrl;
        trailerId = original.trailerId;
        trailerUsername = original.trailerUsername;
    }

    public void setTitle(String name) {
		this.title = name;
	}
	
	public void setOriginalTitle(String originalName) {
		this.originalTitle = originalName;
	}
	
	public void setDirector(String director) {
		this.director = director;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public void setYear(int year) {
		this.year = year;
	}

	public boolean is3d() {
		return is3d;
	}
	
	public void setIs3d(boolean is3d) {
		this.is3d = is3d;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	public void setCast(String cast) {
		this.cast = cast;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getOriginalTitle() {
		return originalTitle;
	}
	
	public String getDirector() {
		return director;
	}
	
	public String getCountry() {
		return country;
	}
	
	public int getYear() {
		return year;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDuration() {
		return duration;
	}

	public String getGenre() {
		return genre;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getCast() {
		return cast;
	}
	
	/**
	 * Returns the live list, so a caller's changes alter this event and its next serialized form.
	 */
	public ArrayList<String> getScreenshots() {
		return screenshots;
	}
	
	public void setScreenshots(ArrayList<String> screenshots) {
		this.screenshots = screenshots;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
		
	@Override
	public String toString() {
		return toSearchString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Event && ((Event)o).getTitle().equals(getTitle());
	}
	
	/**
	 * Must read in exactly the order writeExternal writes: the id, the text and numeric fields,
	 * the 3D flag as 1 or 0, the cover and trailer fields, then a count followed by that many
	 * screenshot URLs. Screenshots are appended to the existing list, which is empty for an
	 * instance built by the no-argument constructor.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		setId(in.readInt());
		title = in.readUTF();
        originalTitle = in.readUTF();
		director = in.readUTF();
        cast = in.readUTF();
        country = in.readUTF();
        year = in.readInt();
        description = in.readUTF();
        genre = in.readUTF();
        thumbnailUrl = in.readUTF();
        imageUrl = in.readUTF();
        duration = in.readUTF();
        order = in.readInt();
        is3d = in.readInt() == 1;
        coverUrl = in.readUTF();
        trailerId = in.readUTF();
        trailerUsername = in.readUTF();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
        	screenshots.add(in.readUTF());
        }
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(getId());
		out.writeUTF(title);
        out.writeUTF(originalTitle);
		out.writeUTF(director);
		out.writeUTF(cast);
        out.writeUTF(country);
        out.writeInt(year);
        out.writeUTF(description);
		out.writeUTF(genre);
		out.writeUTF(thumbnailUrl);
		out.writeUTF(imageUrl);
		out.writeUTF(duration);
		out.writeInt(order);
		out.writeInt(is3d ? 1 : 0);
		out.writeUTF(coverUrl);
		out.writeUTF(trailerId);
		out.writeUTF(trailerUsername);
		// The count comes before the URLs so readExternal knows how many to read back.
		out.writeInt(screenshots.size());
		for (String url : screenshots) {
			out.writeUTF(url);			
		}
	}
	
	/**
	 * A linear search that returns the first event with the given id, or null when none matches or
	 * the list is empty.
	 */
	public static Event getEventById(int eventId, ArrayList<Event> events) {
		Event eventToReturn = null;
		for (Event eventToCheck : events) {
			if (eventToCheck.getId() == eventId) {
				eventToReturn = eventToCheck;
				break;
			}
		}
		return eventToReturn;
	}
	

    @Override
    public int getType() {
        // Every event reports type 0 to Searchable consumers.
        return 0;
    }


    @Override
    public String toSearchString() {
        return getComplexTitle();
    }


    /**
     * Title "A" with original "B" gives "A (B) ", with a trailing space. An empty original title,
     * or one equal to "A", gives just "A".
     */
    public String getComplexTitle() {
        StringBuilder sb = new StringBuilder(title);
        if (!TextUtils.isEmpty(originalTitle) && !originalTitle.equals(title)) {
            sb.append(" (").append(originalTitle).append(") ");
        }
        return sb.toString();
    }

	public void setTrailer(String trailerId, String trailerUsername) {
		this.trailerId = trailerId;
		this.trailerUsername = trailerUsername;
	}

	public String getTrailerId() {
		return trailerId;
	}

	public String getTrailerUsername() {
		return trailerUsername;
	}

	public String getTrailerScreenshotUrl() {
		String screenshotUrl = null;
		// Returns null unless both trailer id and username are non-empty. Otherwise it builds a
		// path under a fixed video host in the form /get/username/id/0.jpg.
		if (!TextUtils.isEmpty(trailerId) && !TextUtils.isEmpty(trailerUsername)) {
			StringBuilder sb = new StringBuilder("http://static.video.yandex.ru");
			sb.append("/get/").append(trailerUsername).append("/").append(trailerId).append("/0.jpg");
			screenshotUrl = sb.toString();
		}
		return screenshotUrl;
	}
}
