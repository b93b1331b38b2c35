/*
 * SAX callbacks build a list of Data from item elements. startElement creates a Data carrying the
 * item's type attribute, characters collects text, and endElement hands the trimmed text to the
 * setter matched by the closing element's name. The item is appended when its own tag closes. Text
 * that closes outside an open item is dropped.
 */
package mdev.bluestorm.forwardng.parsers;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Data;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a reply (<items><item type="..">fields</item>...</items>) into a list of Data.
 */
public class XMLHandler extends DefaultHandler {

	private ArrayList<Data> itemsList = new ArrayList<Data>();
	private Data item;
	private StringBuilder text = new StringBuilder();

	public ArrayList<Data> getItemsList() {
		return itemsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Resetting on every start tag keeps a field's value to the text since its own start tag.
		text.setLength(0);
		if (qName.equals("item")) {
			item = new Data();
			item.setType(attributes.getValue("type"));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// text may come in several chunks
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// With no open item, as for the closing items tag, nothing is stored.
		if (item == null)
			return;
		String v = text.toString().trim();
		text.setLength(0);
		// The string switch compares names exactly, including case; a name with no case, such as
		// items, has no effect.
		switch (qName) {
		// Adding on close keeps items in document order; nulling the item stops later fields from
		// landing on it.
		case "item": itemsList.add(item); item = null; break;
		case "id": item.setId(v); break;
		case "ident": item.setIdent(v); break;
		case "headline": item.setHeadline(v); break;
		case "excerpt": item.setExcerpt(v); break;
		case "content": item.setContent(v); break;
		case "slug": item.setSlug(v); break;
		case "name": item.setName(v); break;
		case "description": item.setDescription(v); break;
		case "link": item.setLink(v); break;
		case "update_at": item.setUpdateAt(v); break;
		case "event_start": item.setEventStart(v); break;
		case "event_end": item.setEventEnd(v); break;
		case "contact_name": item.setContactName(v); break;
		case "contact_phone": item.setContactPhone(v); break;
		case "content_email": item.setContentEmail(v); break;
		case "venue_name": item.setVenueName(v); break;
		case "venue_ad1": item.setVenueAd1(v); break;
		case "venue_ad2": item.setVenueAd2(v); break;
		case "venue_ad3": item.setVenueAd3(v); break;
		case "venue_city": item.setVenueCity(v); break;
		case "venue_state": item.setVenueState(v); break;
		case "no_questions": item.setNoQuestions(v); break;
		case "album_name": item.setAlbumName(v); break;
		case "manifesto": item.setManifesto(v); break;
		case "candidate": item.setCandidate(v); break;
		case "before": item.setBefore(v); break;
		case "after": item.setAfter(v); break;
		// Unlike the other fields, step and step_desc go through add methods, called once per
		// element.
		case "step": item.addStep(v); break;
		case "step_desc": item.addStepDesc(v); break;
		}
	}
}
