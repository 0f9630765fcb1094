/*
 * Holds an instruction's title and content, starting empty and null, with a link to its test.
 */
package com.draritix.test;

import java.io.Serializable;

public class TestInstruction implements Serializable {
	private static final long serialVersionUID = 1311588972347886608L;
	public String title;
	public TestContent content;
	public Test test;
	
	public TestInstruction (Test test) {
		this.title = "";
		this.content = null;
		this.test = test;
	}
}
