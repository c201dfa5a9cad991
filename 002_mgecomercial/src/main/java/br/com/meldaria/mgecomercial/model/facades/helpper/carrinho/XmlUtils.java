/*
 * Reads and writes JDOM attributes and child texts, treating blank text as absent. Getters return
 * null, 0 or BigDecimal.ZERO for a missing or blank value and parse it otherwise. Setters skip
 * null or blank values instead of writing them. The NoTrim variants treat only the exact empty
 * string as absent, so whitespace is kept.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import java.math.BigDecimal;

import org.jdom.Element;

public class XmlUtils {

	/**
	 * Trims, then maps an empty result to null: "  a " gives "a", "   " gives null.
	 */
	public static String emptyAsNull(String value) {
		if (value != null) {
			value = value.trim();
			if (value.isEmpty())
				value = null;
		}
		return value;
	}
	
	/**
	 * Only "" becomes null; "  " is returned unchanged.
	 */
	public static String emptyAsNullNoTrim(String value) {
		if (value != null && value.isEmpty()) {
			value = null;
		}
		return value;
	}
	
	public static boolean hasAttr(Element el, String name) {
		return el.getAttribute(name) != null;
	}
	
	public static boolean hasChild(Element el, String childName) {
		return el.getChild(childName) != null;
	}
	
	/**
	 * Returns the trimmed attribute value, or null when the attribute is missing or blank.
	 */
	public static String getAttrAsString(Element el, String name) {
		String value = emptyAsNull(el.getAttributeValue(name));
		if(value != null) {
			value = value.trim();
			if(value.length() > 0) {
				return value;
			}
		}
		return null;
	}
	
	/**
	 * A missing child gives null from getChildText, which passes through unchanged.
	 */
	public static String getChildAsStringNoTrim(Element el, String childName) {
		return emptyAsNullNoTrim(el.getChildText(childName));
	}
	
	public static String getChildAsString(Element el, String childName) {
		String value = emptyAsNull(el.getChildTextTrim(childName));
		if(value != null) {
			value = value.trim();
			if(value.length() > 0) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Missing or blank gives 0, so 0 cannot be told apart from absence; " 7 " gives 7, while "7.5"
	 * throws NumberFormatException.
	 */
	public static int getAttrAsInt(Element el, String name){
		String value = getAttrAsString( el, name );
		if( value != null ) {
			return Integer.parseInt(value);
		}
		return 0;
	}

	public static double getAttrAsDouble(Element el, String name){
		String value = getAttrAsString( el, name );
		if( value != null ) {
			return Double.parseDouble(value);
		}
		return 0;
	}
	
	public static int getChildAsInt(Element el, String childName){
		String value = getChildAsString( el, childName );
		if( value != null ) {
			return Integer.parseInt(value);
		}
		return 0;
	}
	
	/**
	 * Missing or blank gives BigDecimal.ZERO; the text is parsed exactly, so "1.10" keeps scale 2.
	 */
	public static BigDecimal getChildAsBigDecimal(Element el, String childName){
		String value = getChildAsString( el, childName );
		if( value != null ) {
			return new BigDecimal(value);
		}
		return BigDecimal.ZERO;
	}
	
	public static double getChildAsDouble(Element el, String childName){
		String value = getChildAsString( el, childName );
		if( value != null ) {
			return Double.parseDouble(value);
		}
		return 0;
	}
	
	public static String getText( Element el ){
		return emptyAsNull( el.getTextTrim() );
	}
	
	public static double getTextAsDouble( Element el ){
		String value = emptyAsNull( el.getTextTrim() );
		if( value != null ) {
			return Double.parseDouble(value);
		}
		return 0;
	}
	
	public static int getTextAsInt( Element el ){
		String value = emptyAsNull( el.getTextTrim() );
		if( value != null ) {
			return Integer.parseInt(value);
		}
		return 0;
	}

	/**
	 * A null or blank text leaves the element as it is, so existing text is never cleared here.
	 */
	public static void setText( Element el, String text ){
		text = emptyAsNull( text );
		if( text != null ) {
			text = text.trim();
			text = emptyAsNull( text );
			if( text != null ) {
				el.setText( text );
			}
		}
	}
	
	public static void setAttrStringNoTrim(Element element, String name, String value) {
		value = emptyAsNullNoTrim(value);
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
	
	public static void setAttrString(Element element, String name, String value) {
		value = emptyAsNull(value);
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
	
	/**
	 * The child is created even when the value is empty, leaving an empty child; an existing child
	 * keeps its old text in that case.
	 */
	public static void setChildStringNoTrim(Element element, String childName, String value) {
		Element child = element.getChild(childName);
		if (child == null) {
			child = new Element(childName);
			element.addContent(child);
		}
		value = emptyAsNullNoTrim(value);
		if (value != null) {
			child.setText(value);
		}
	}
	
	public static void setChildString(Element element, String childName, String value) {
		Element child = element.getChild(childName);
		if (child == null) {
			child = new Element(childName);
			element.addContent(child);
		}
		value = emptyAsNull(value);
		if (value != null) {
			child.setText(value);
		}
	}
	
	/**
	 * Double.toString is used, so 1.0 is written as "1.0" and ten million as "1.0E7".
	 */
	public static void setChildDouble( Element e, String childName, double value ){
		setChildString( e, childName, Double.toString(value) );
	}

    public static void setAttrDouble(Element e, String attrName, double value) {
		setAttrString(e, attrName, Double.toString(value));
    }
	
	public static void setChildInt( Element e, String childName, int value ){
		setChildString( e, childName, Integer.toString(value) );
	}
	
	public static void setAttrInt( Element e, String attrName, int value ){
		setAttrString( e, attrName, Integer.toString(value) );
	}
	
}
