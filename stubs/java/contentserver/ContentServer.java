// A replacement of the app's content servers: answers their SOAP calls and files from a content folder.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Content folder: apps.txt ("package,name" a line), appicons/<package>.png, themes/<name>.png, songs/<file>.
 * Requests may come as a proxy's absolute URIs; only the path counts.
 */
public class ContentServer {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("content server on port " + args[0] + ", folder " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Map<String, Integer> clicks = new ConcurrentHashMap<>();
        server.createContext("/", exchange -> handle(exchange, folder, clicks));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, File folder, Map<String, Integer> clicks) throws IOException {
        int code = 200;
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            String xml;
            try {
                xml = envelope(answer(exchange, folder, clicks));
            } catch (Exception e) {
                code = 500;
                xml = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape("" + e)
                        + "</faultstring></soap:Fault>");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            body = xml.getBytes(StandardCharsets.UTF_8);
        } else {
            File file = fileFor(folder, exchange.getRequestURI().getPath());
            if (file == null || !file.isFile()) {
                code = 404;
                body = new byte[0];
            } else {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static File fileFor(File folder, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/applist/appicons/listsmallicon/")) {
            return new File(folder, "appicons/" + name);
        } else if (path.startsWith("/vm/themes/")) {
            return new File(folder, "themes/" + name);
        } else if (path.startsWith("/vm/songs/")) {
            return new File(folder, "songs/" + name);
        }
        return null;
    }

    /** The body's answer to the SOAP call in the request, computed from the folder. */
    static String answer(HttpExchange exchange, File folder, Map<String, Integer> clicks) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS(ENV, "Body").item(0);
        Element call = firstElement(body);
        String method = call.getLocalName();
        List<String> items = new ArrayList<>();
        String result = null;
        if (method.equals("get_app_package_and_appname_listbanner")) {
            for (String line : Files.readAllLines(new File(folder, "apps.txt").toPath())) {
                if (!line.isBlank()) {
                    items.add(line.trim());
                }
            }
        } else if (method.equals("get_themelist_bythemename")) {
            String keyword = param(call, "name").toLowerCase();
            for (String name : names(new File(folder, "themes"))) {
                if (name.endsWith(".png") && name.toLowerCase().contains(keyword)) {
                    items.add(name.substring(0, name.length() - 4));
                }
            }
        } else if (method.equals("get_songlist")) {
            items.addAll(names(new File(folder, "songs")));
        } else if (method.equals("clickcount_bypackagename")) {
            result = "" + clicks.merge(param(call, "packagename"), 1, Integer::sum);
        } else {
            throw new IllegalArgumentException("unknown operation " + method);
        }
        if (result == null) {
            StringBuilder list = new StringBuilder();
            for (String item : items) {
                list.append("<string>" + escape(item) + "</string>");
            }
            result = list.toString();
        } else {
            result = escape(result);
        }
        return "<" + method + "Response xmlns=\"" + escape(call.getNamespaceURI()) + "\"><" + method + "Result>" + result
                + "</" + method + "Result></" + method + "Response>";
    }

    static List<String> names(File dir) {
        String[] names = dir.list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static String param(Element call, String name) {
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        throw new IllegalArgumentException("missing parameter " + name);
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
