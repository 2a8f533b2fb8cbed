/*
 * Parses vote XML through SAX callbacks into one shared static Vote. startElement turns text
 * capture on, and a votes tag replaces the current Vote. characters appends text only while
 * capture is on. endElement matches the closing tag name and appends the collected text to the
 * matching Vote list, so repeated child tags from several records build up as parallel lists in
 * the same Vote.
 */
package com.talrero.medicijnen.mymedicine;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@Deprecated
public class MyXMLHandler extends DefaultHandler {

	/**
	 * Static, so the result outlives the handler and is read through getVoteList after parsing;
	 * each new votes element discards the earlier Vote.
	 */
	public static Vote voteList = null;
	
	Boolean currentElement = false;
	String currentValue = null;

	public static Vote getVoteList() {
		return voteList;
	}

	public static void setVoteList(Vote voteList) {
		MyXMLHandler.voteList = voteList;
	}

	
	/** 
	 * Called when tag starts ( ex:- <votes>)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;
		// Resetting here keeps only the text inside the most recent start tag, never text left
		// over from a sibling.
		currentValue = "";

		if (localName.equals("votes")) {

			/** Start */
			voteList = new Vote();

			} else if (localName.equals("remark")) {
		}

	}

	/** 
	 * Called when tag closing ( ex:- </votes>)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Capture is turned off first, so text after a child closes, such as whitespace before the
		// parent's next tag, is ignored.
		currentElement = false;

		/** set value */
		try{
		if (localName.equalsIgnoreCase("medicineID")){
			voteList.setMedicineId(currentValue);
			currentElement = false;
		}
		else if (localName.equalsIgnoreCase("date")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Turns the ISO-style T between the date and time into a space so the value matches
			// the formatter's pattern.
			String date = currentValue.replace("T", " ");
			Date voteDate = formatter.parse(date);
			voteList.setDate(voteDate);
			currentElement = false;
		}

		else if (localName.equalsIgnoreCase("sex")) {
			voteList.setGender(currentValue);
			currentElement = false;
		}

		else if (localName.equalsIgnoreCase("age")) {
			voteList.setAge(currentValue);
			currentElement = false;
		}

		else if (localName.equalsIgnoreCase("efficacy")
				|| localName.equalsIgnoreCase("efficiency")) {
			voteList.setEfficiency(Integer.parseInt(currentValue));
			currentElement = false;
		}

		else if (localName.equalsIgnoreCase("sideEffectsSeverity")) {
			voteList.setSideEffectsSeverity(Integer.parseInt(currentValue));
			currentElement = false;
		}

		else if (localName.equalsIgnoreCase("satisfactionOverall")) {
			voteList.setSatisfactionOverall(Integer.parseInt(currentValue));
			currentElement = false;
		}

		else if (localName.equalsIgnoreCase("remark")) {
			// Remarks of fewer than two characters, such as a single space, are stored as empty.
			currentValue = (currentValue.length() < 2) ? "" : currentValue;
			voteList.setRemark(currentValue);
			currentElement = false;
		}
		else if (localName.equals("notConvertedMedicineID")) {
			// Only the tag's presence counts and its text is not read; unlike the other tags, its
			// name must match case exactly.
			voteList.setNoRemark(true);
			currentElement = false;
		}
		currentValue = "";
		}catch (Exception e) {	
			e.printStackTrace();
		}
	}

	/** 
	 * Called to get tag characters ( ex:- <votes> .....</votes>
	 * I.e. to get age,id)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);

		}

		

	}
}
