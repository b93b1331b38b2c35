/*
 * SAX callbacks build a list of Question objects. startElement opens a new question or remembers
 * an answer's id, characters gathers text, and endElement stores the trimmed text on the open
 * question. The question joins the list when its own element closes, and anything that closes
 * while no question is open is skipped.
 */
package mdev.bluestorm.forwardng.parsers;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Question;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns <questions><question id=".."><text/><answer id=".."/>...</question></questions>
 * into a list of Question.
 */
public class QuestionHandler extends DefaultHandler {

	private ArrayList<Question> questionsList = new ArrayList<Question>();
	private Question question;
	private String answerId;
	private StringBuilder text = new StringBuilder();

	public ArrayList<Question> getQuestionsList() {
		return questionsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing on each start tag means a value holds only the text since its own start tag,
		// not whitespace left by a parent.
		text.setLength(0);
		if (qName.equals("question")) {
			question = new Question();
			question.setId(attributes.getValue("id"));
		} else if (qName.equals("answer")) {
			answerId = attributes.getValue("id");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// text may come in several chunks
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (question == null)
			return;
		String v = text.toString().trim();
		text.setLength(0);
		if (qName.equals("text")) {
			question.setText(v);
		} else if (qName.equals("answer")) {
			// answerId belongs to the most recent answer start tag; getValue gives null when that
			// tag has no id attribute.
			question.addAnswer(answerId, v);
		} else if (qName.equals("question")) {
			questionsList.add(question);
			// With question null, endElement ignores everything until the next question opens.
			question = null;
		}
	}
}
