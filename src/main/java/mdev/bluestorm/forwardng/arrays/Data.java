/*
 * Carries one item of any server reply as nullable strings plus two string lists, and moves it
 * between components as a Parcelable. writeToParcel writes every field in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. Adding or
 * moving a field means changing both methods together. The video screens read id, ident, name,
 * description and link, and check errorMessage to tell a failed request from content.
 */
package mdev.bluestorm.forwardng.arrays;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One item of a server reply (news, video, survey, gallery, event, social, content, photo...).
 * Fields stay null when the reply did not carry them.
 */
public class Data implements Parcelable {

	private String id, ident, headline, excerpt, content, slug, name, description, link, updateAt;
	private String eventStart, eventEnd, contactName, contactPhone, contentEmail;
	private String venueName, venueAd1, venueAd2, venueAd3, venueCity, venueState;
	private String noQuestions, albumName, manifesto, candidate, before, after;
	private String type, errorMessage;
	/**
	 * addStep and addStepDesc build these one entry at a time and create each list on first use.
	 * Both are null on an item that never had a step.
	 */
	private ArrayList<String> step, stepDesc;

	/**
	 * Empty item, for code that fills it through setters.
	 */
	public Data() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes: 29 strings, then the two lists.
	 */
	public Data(Parcel in) {
		// an empty parcel leaves every field null
		if (in.dataAvail() == 0)
			return;
		id = in.readString();
		ident = in.readString();
		headline = in.readString();
		excerpt = in.readString();
		content = in.readString();
		slug = in.readString();
		name = in.readString();
		description = in.readString();
		link = in.readString();
		updateAt = in.readString();
		eventStart = in.readString();
		eventEnd = in.readString();
		contactName = in.readString();
		contactPhone = in.readString();
		contentEmail = in.readString();
		venueName = in.readString();
		venueAd1 = in.readString();
		venueAd2 = in.readString();
		venueAd3 = in.readString();
		venueCity = in.readString();
		venueState = in.readString();
		noQuestions = in.readString();
		albumName = in.readString();
		manifesto = in.readString();
		candidate = in.readString();
		before = in.readString();
		after = in.readString();
		type = in.readString();
		errorMessage = in.readString();
		// createStringArrayList returns null when a null list was written, so a missing list stays
		// null after the round trip.
		step = in.createStringArrayList();
		stepDesc = in.createStringArrayList();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(ident);
		dest.writeString(headline);
		dest.writeString(excerpt);
		dest.writeString(content);
		dest.writeString(slug);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(updateAt);
		dest.writeString(eventStart);
		dest.writeString(eventEnd);
		dest.writeString(contactName);
		dest.writeString(contactPhone);
		dest.writeString(contentEmail);
		dest.writeString(venueName);
		dest.writeString(venueAd1);
		dest.writeString(venueAd2);
		dest.writeString(venueAd3);
		dest.writeString(venueCity);
		dest.writeString(venueState);
		dest.writeString(noQuestions);
		dest.writeString(albumName);
		dest.writeString(manifesto);
		dest.writeString(candidate);
		dest.writeString(before);
		dest.writeString(after);
		dest.writeString(type);
		dest.writeString(errorMessage);
		// writeStringList accepts a null list and records it, which matches the null case the
		// constructor reads back.
		dest.writeStringList(step);
		dest.writeStringList(stepDesc);
	}

	@Override
	public int describeContents() {
		// Returns 0 because the item holds only strings and lists, no file descriptors.
		return 0;
	}

	/**
	 * Android looks up this static field to rebuild items, for example Data values placed in an
	 * Intent or Bundle.
	 */
	public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
		@Override
		public Data createFromParcel(Parcel in) {
			return new Data(in);
		}

		@Override
		public Data[] newArray(int size) {
			// Returns an array of nulls of the requested size for the framework to fill.
			return new Data[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Videos appends this to the image base to load a thumbnail.
	 */
	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public void setExcerpt(String excerpt) {
		this.excerpt = excerpt;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * May be null. VideoFragment plays the video only when it is not.
	 */
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUpdateAt() {
		return updateAt;
	}

	public void setUpdateAt(String updateAt) {
		this.updateAt = updateAt;
	}

	public String getEventStart() {
		return eventStart;
	}

	public void setEventStart(String eventStart) {
		this.eventStart = eventStart;
	}

	public String getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(String eventEnd) {
		this.eventEnd = eventEnd;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getContentEmail() {
		return contentEmail;
	}

	public void setContentEmail(String contentEmail) {
		this.contentEmail = contentEmail;
	}

	public String getVenueName() {
		return venueName;
	}

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	public String getVenueAd1() {
		return venueAd1;
	}

	public void setVenueAd1(String venueAd1) {
		this.venueAd1 = venueAd1;
	}

	public String getVenueAd2() {
		return venueAd2;
	}

	public void setVenueAd2(String venueAd2) {
		this.venueAd2 = venueAd2;
	}

	public String getVenueAd3() {
		return venueAd3;
	}

	public void setVenueAd3(String venueAd3) {
		this.venueAd3 = venueAd3;
	}

	public String getVenueCity() {
		return venueCity;
	}

	public void setVenueCity(String venueCity) {
		this.venueCity = venueCity;
	}

	public String getVenueState() {
		return venueState;
	}

	public void setVenueState(String venueState) {
		this.venueState = venueState;
	}

	public String getNoQuestions() {
		return noQuestions;
	}

	public void setNoQuestions(String noQuestions) {
		this.noQuestions = noQuestions;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getManifesto() {
		return manifesto;
	}

	public void setManifesto(String manifesto) {
		this.manifesto = manifesto;
	}

	public String getCandidate() {
		return candidate;
	}

	public void setCandidate(String candidate) {
		this.candidate = candidate;
	}

	public String getBefore() {
		return before;
	}

	public void setBefore(String before) {
		this.before = before;
	}

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Non-null marks an item that reports a failure rather than content. The video screens look
	 * for the text "Connection timeout," in it.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns the live list, or null if addStep was never called.
	 */
	public ArrayList<String> getStep() {
		return step;
	}

	/**
	 * Creates the list on the first call. Later calls append in call order.
	 */
	public void addStep(String s) {
		if (step == null)
			step = new ArrayList<String>();
		step.add(s);
	}

	public ArrayList<String> getStepDesc() {
		return stepDesc;
	}

	/**
	 * Works like addStep, but on its own separate list.
	 */
	public void addStepDesc(String s) {
		if (stepDesc == null)
			stepDesc = new ArrayList<String>();
		stepDesc.add(s);
	}
}
