/*
 * Unchecked exception carrying a question as JSON; its key travels as the exception message, which
 * getQuestionKey returns.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import com.google.gson.JsonElement;

public class QuestionException extends RuntimeException {
	
	private JsonElement question;

	public QuestionException(String questionKey, JsonElement question) {
		super(questionKey);
		this.question = question;
	}

	public String getQuestionKey() {
		return this.getMessage();
	}

	public JsonElement getQuestion() {
		return question;
	}
	
}
