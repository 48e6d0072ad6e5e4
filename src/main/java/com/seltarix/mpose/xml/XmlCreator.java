/*
 * Writes a root element with one child per map entry, in HashMap iteration order.
 */
package com.seltarix.mpose.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * 将HashMap写为单层XML字符串：每个key一个元素，值为其文本，无缩进。
 */
public class XmlCreator {

	public static String createXML2String(String root, HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(root).append('>');
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// A null value becomes an empty element; only values are escaped, while keys and root
			// are written as given.
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append('<').append(entry.getKey()).append('>').append(escape(value))
					.append("</").append(entry.getKey()).append('>');
		}
		sb.append("</").append(root).append('>');
		return sb.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
