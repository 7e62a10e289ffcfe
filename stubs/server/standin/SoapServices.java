// A small stand-in for the two vendor SOAP services the app calls, written for this project and
// used by its tests and runs only; it is not the vendors' services and is not part of the app.
//  - the update service, http://panel.examplevendor.example/service.asmx (getMaxVersion), and the
//    update packages it names under http://panel.examplevendor.example/Application/
//  - the licence status service, http://status.example/Service.asmx (getStatus), which always
//    refuses: its answer is {"-1":0}, whatever the request.
// Clients reach it as an HTTP proxy (http.proxyHost=localhost, http.proxyPort=<port>), so it
// dispatches on the requested host.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServices {

	private static final String UPDATE_HOST = "panel.examplevendor.example";
	private static final String STATUS_HOST = "status.example";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String UPDATE_NS = "http://tempuri.org/";
	private static final String STATUS_NS = "http://service.example/";

	// the package the update service offers to application 25, the app's id there
	private static final int APPLICATION = 25;
	private static final int PACKAGE_ID = 7;
	private static final String PACKAGE_NAME = "PeykArt";
	private static final String PACKAGE_DEC = "New events and fixes";

	private final HttpServer server;
	private final ExecutorService executor;
	private volatile int version = 2;

	/** Starts both services on localhost:port. */
	public static SoapServices start(int port) throws IOException {
		return new SoapServices(port);
	}

	private SoapServices(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "soap-services-standin");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Makes the update service offer this version (2 until called); the package URL follows it. */
	public void publishVersion(int version) {
		this.version = version;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = host(exchange);
			String path = exchange.getRequestURI().getPath();
			int published = version;
			if (UPDATE_HOST.equals(host) && "/service.asmx".equals(path)) {
				Element request = soapRequest(exchange, UPDATE_NS, "getMaxVersion");
				if (request != null)
					getMaxVersion(exchange, request, published);
			} else if (UPDATE_HOST.equals(host) && packagePath(published).equals(path)
					&& "GET".equals(exchange.getRequestMethod())) {
				send(exchange, 200, "application/vnd.android.package-archive", updatePackage(published));
			} else if (STATUS_HOST.equals(host) && "/Service.asmx".equals(path)) {
				if (soapRequest(exchange, STATUS_NS, "getStatus") != null)
					sendEnvelope(exchange, 200, "<getStatusResponse xmlns=\"" + STATUS_NS + "\">"
							+ "<getStatusResult>" + escape("{\"-1\":0}") + "</getStatusResult>"
							+ "</getStatusResponse>");
			} else {
				// Unlike a real HTTP proxy, this never forwards requests for other hosts or paths;
				// it answers them 404 here.
				send(exchange, 404, "text/plain; charset=utf-8",
						("Not found: " + host + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static void getMaxVersion(HttpExchange exchange, Element request, int published) throws IOException {
		String application = childText(request, UPDATE_NS, "application");
		if (!String.valueOf(APPLICATION).equals(application)) {
			sendFault(exchange, "soap:Server", "Server was unable to process request. ---> Unknown application: "
					+ application);
			return;
		}
		sendEnvelope(exchange, 200, "<getMaxVersionResponse xmlns=\"" + UPDATE_NS + "\"><getMaxVersionResult>"
				+ "<id>" + PACKAGE_ID + "</id>"
				+ "<name>" + escape(PACKAGE_NAME) + "</name>"
				+ "<dec>" + escape(PACKAGE_DEC) + "</dec>"
				+ "<version>" + published + "</version>"
				+ "</getMaxVersionResult></getMaxVersionResponse>");
	}

	/**
	 * The request element of a SOAP 1.1 request for this operation, or null after answering a
	 * request that is not one with a Fault.
	 */
	private static Element soapRequest(HttpExchange exchange, String namespace, String operation)
			throws IOException {
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		if (action != null && action.length() >= 2 && action.startsWith("\"") && action.endsWith("\""))
			action = action.substring(1, action.length() - 1);
		if (!(namespace + operation).equals(action)) {
			sendFault(exchange, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: "
					+ action + ".");
			return null;
		}
		Element request = null;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(in);
			Element envelope = document.getDocumentElement();
			Element body = envelope != null && SOAP_ENV.equals(envelope.getNamespaceURI())
					&& "Envelope".equals(envelope.getLocalName()) ? child(envelope, SOAP_ENV, "Body") : null;
			Element first = body == null ? null : firstChild(body);
			if (first != null && namespace.equals(first.getNamespaceURI()) && operation.equals(first.getLocalName()))
				request = first;
		} catch (Exception e) {
			// not XML: answered below like any other malformed request
		}
		if (request == null)
			sendFault(exchange, "soap:Client", "Server was unable to read request: expected a SOAP 1.1 envelope with "
					+ "{" + namespace + "}" + operation + " as the first element of its Body.");
		return request;
	}

	private static Element firstChild(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element element)
				return element;
		return null;
	}

	private static Element child(Element parent, String namespace, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element element && namespace.equals(element.getNamespaceURI())
					&& name.equals(element.getLocalName()))
				return element;
		return null;
	}

	/** The trimmed text of that child, or null when missing (as .NET ignores children outside its namespace). */
	private static String childText(Element parent, String namespace, String name) {
		Element child = child(parent, namespace, name);
		return child == null ? null : child.getTextContent().trim();
	}

	private static void sendFault(HttpExchange exchange, String code, String message) throws IOException {
		sendEnvelope(exchange, 500, "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message)
				+ "</faultstring><detail/></soap:Fault>");
	}

	private static void sendEnvelope(HttpExchange exchange, int status, String body) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
		send(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// a fixed length sets Content-Length; every answer here has a body
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The path of the package URL that itemPacketUpdatePackage.getLink() builds. */
	private static String packagePath(int version) {
		return "/Application/" + PACKAGE_NAME + version + "_" + PACKAGE_ID + ".apk";
	}

	/** A deterministic zip of about 48 KB standing in for the package of that version; not a real APK. */
	private static byte[] updatePackage(int version) throws IOException {
		byte[] payload = new byte[48 * 1024];
		new Random(version).nextBytes(payload);
		CRC32 crc = new CRC32();
		crc.update(payload);
		ZipEntry entry = new ZipEntry("payload.bin");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(payload.length);
		entry.setCompressedSize(payload.length);
		entry.setCrc(crc.getValue());
		entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(entry);
			zip.write(payload);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** The requested host: from the absolute URI of a proxy request, else from the Host header. */
	private static String host(HttpExchange exchange) {
		String host = exchange.getRequestURI().getHost();
		if (host == null)
			host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			return "";
		int colon = host.lastIndexOf(':');
		if (colon > host.lastIndexOf(']'))
			host = host.substring(0, colon);
		return host.toLowerCase(Locale.ROOT);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
