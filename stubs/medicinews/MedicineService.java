// A stand-in replacing the medicine-information web service that the app's MedicineWS calls: a small
// SOAP 1.1 (.asmx style) server answering GetMedicines, GetMedicinesByCriterium and GetMedicineDetailsById
// from a data file (medicines.xml). Run: java -cp target/classes medicinews.MedicineService PORT DATAFILE
package medicinews;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MedicineService {

	private static final String NS = "http://www.infosupport.com/Modules/Geneesmiddelen";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The medicine elements of the data file: attributes id and name, one child element per text. */
	private final List<Element> medicines = new ArrayList<Element>();

	private MedicineService(File dataFile) throws Exception {
		Document data = builder().parse(dataFile);
		for (Element medicine : children(data.getDocumentElement())) {
			medicines.add(medicine);
		}
	}

	/** Starts the service on the given port (0 = any free port) of this machine; any path is served. */
	public static HttpServer start(int port, File dataFile) throws Exception {
		final MedicineService service = new MedicineService(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> service.handle(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Medicine service listening on port " + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Element method;
		try {
			Document request = builder().parse(exchange.getRequestBody());
			Element body = (Element) request.getElementsByTagNameNS(ENV, "Body").item(0);
			method = children(body).get(0);
		} catch (Exception e) {
			throw new IOException(e);
		}
		String name = method.getLocalName();
		String result = answer(name, method);
		int status = 200;
		if (result == null) {
			status = 500;
			result = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown method "
					+ escape(name) + "</faultstring></soap:Fault>";
		} else {
			result = "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + result
					+ "</" + name + "Result></" + name + "Response>";
		}
		byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + result + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Returns the content of the method's Result element, or null for an unknown method. */
	private String answer(String method, Element request) {
		StringBuilder result = new StringBuilder();
		if ("GetMedicines".equals(method) || "GetMedicinesByCriterium".equals(method)) {
			String criterium = "GetMedicines".equals(method) ? "" : parameter(request, "searchCriterium");
			for (Element medicine : medicines) {
				String name = medicine.getAttribute("name");
				if (name.toLowerCase(Locale.ROOT).contains(criterium.toLowerCase(Locale.ROOT))) {
					result.append("<Geneesmiddel><ID>").append(escape(medicine.getAttribute("id")))
							.append("</ID><WerkzameStof>").append(escape(name)).append("</WerkzameStof></Geneesmiddel>");
				}
			}
		} else if ("GetMedicineDetailsById".equals(method)) {
			String id = parameter(request, "id");
			for (Element medicine : medicines) {
				if (medicine.getAttribute("id").equals(id)) {
					result.append("<GeneesmiddelDetails>");
					for (Element text : children(medicine)) {
						String field = text.getTagName();
						result.append('<').append(field).append('>').append(escape(text.getTextContent().trim()))
								.append("</").append(field).append('>');
					}
					result.append("</GeneesmiddelDetails>");
				}
			}
		} else {
			return null;
		}
		return result.toString();
	}

	/** Returns the trimmed text of the request's parameter element, or "" when it is missing. */
	private static String parameter(Element request, String name) {
		for (Element parameter : children(request)) {
			if (name.equals(parameter.getLocalName())) {
				return parameter.getTextContent().trim();
			}
		}
		return "";
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	private static List<Element> children(Node parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
