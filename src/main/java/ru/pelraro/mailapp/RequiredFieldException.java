package ru.pelraro.mailapp;

/**
 * A JSON document lacks a field that its model requires.
 */
public class RequiredFieldException extends Exception {
	public RequiredFieldException(String field) {
		super("Required field is missing: " + field);
	}
}
