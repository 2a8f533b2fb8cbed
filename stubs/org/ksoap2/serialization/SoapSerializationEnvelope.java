// A stand-in replacing the SOAP client library's org.ksoap2.serialization.SoapSerializationEnvelope:
// writes the outgoing SoapObject as a SOAP 1.1 envelope and reads the answer's Body into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** When set, the properties are written in the method's namespace, as .asmx services expect. */
	public boolean dotNet;

	public SoapObject bodyOut;

	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** Returns the first property of the answer's body element (the ...Result), or null. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0) {
			return null;
		}
		return ((SoapObject) bodyIn).getProperty(0);
	}

	public String write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		xml.append('<').append(bodyOut.getName()).append(" xmlns=\"").append(escape(bodyOut.getNamespace())).append("\">");
		for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
			String name = bodyOut.getPropertyName(i);
			Object value = bodyOut.getProperty(i);
			xml.append('<').append(name).append(dotNet ? "" : " xmlns=\"\"");
			if (value == null) {
				xml.append("/>");
			} else {
				xml.append('>').append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
		xml.append("</").append(bodyOut.getName()).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/** Reads the answer into bodyIn; a SOAP Fault becomes an IOException with its faultstring. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		bodyIn = null;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
					&& "Body".equals(parser.getName())) {
				if (parser.nextTag() == XmlPullParser.START_TAG) {
					boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
					bodyIn = readElement(parser);
					if (fault) {
						throw new IOException("SOAP Fault: " + ((SoapObject) bodyIn).getProperty("faultstring"));
					}
				}
				return;
			}
		}
	}

	/** An element with child elements (or none at all) becomes a SoapObject, one with text a String. */
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				element.addProperty(name, readElement(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return element.getPropertyCount() == 0 && text.length() > 0 ? text.toString() : element;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
