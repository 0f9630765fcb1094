package com.draritix.test;

import java.io.Serializable;

/**
 * One block of test text: the raw inner text of a content element, with the renderer's light
 * markup kept as written, and an optional style name that is stored and written back.
 */
public class TestContent implements Serializable {
	private static final long serialVersionUID = 4718356017652295407L;
	public String style;
	private String xml;

	public TestContent(String xml) {
		this.style = "";
		setXml(xml);
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml == null ? "" : xml;
	}
}
