/*
 * Parses flat XML into a map from each direct child of the root to its text, the form XmlCreator
 * writes.
 */
package com.seltarix.mpose.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * 用SAX解析XmlCreator生成的XML，根元素下每个元素为一个 key -> 文本。
 */
public class XmlReadRequest {

	public HashMap<String, String> readXmlBySAX(String xml) throws Exception {
		final HashMap<String, String> result = new HashMap<String, String>();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
			private int depth = 0;
			private StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Depth 1 is the root and 2 a direct child; text restarts at each element, so it
				// holds only what follows the latest start tag.
				depth++;
				text.setLength(0);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// The parser may deliver one text run in several calls, so pieces are appended.
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// Only direct children are stored; a repeated name keeps the last value, and an
				// empty element maps to an empty string.
				if (depth == 2) {
					result.put(qName, text.toString());
				}
				depth--;
			}
		});
		return result;
	}
}
