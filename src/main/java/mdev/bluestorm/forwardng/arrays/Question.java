/*
 * Holds one survey question: its id and text, its answers, and an error message for a failed
 * request.
 */
package mdev.bluestorm.forwardng.arrays;

import java.util.ArrayList;

/**
 * One survey question with its answers; answer texts and ids share an index.
 */
public class Question {

	private String id, text, errorMessage;
	private ArrayList<String> answers = new ArrayList<String>();
	private ArrayList<String> answerIds = new ArrayList<String>();

	public Question() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<String> getAnswers() {
		return answers;
	}

	public ArrayList<String> getAnswerIds() {
		return answerIds;
	}

	/**
	 * Adds to both lists in one call, so index i of getAnswerIds names the answer at index i of
	 * getAnswers.
	 */
	public void addAnswer(String id, String text) {
		answerIds.add(id);
		answers.add(text);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
