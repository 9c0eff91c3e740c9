// A replacement of ksoap2: writes a SoapObject as a SOAP 1.1 request and reads the answer back into SoapObjects.
package org.ksoap2.serialization;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /** The request as XML; .NET services take the parameters in the method's namespace. */
    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        String tag = dotNet ? request.name : "n0:" + request.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body><" + tag + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + escape(request.namespace) + "\">");
        for (PropertyInfo p : request.properties) {
            // Writes each value as its plain toString text with no type attribute, whereas ksoap2
            // adds an xsi:type unless implicitTypes is set.
            xml.append("<" + p.name + ">" + escape("" + p.value) + "</" + p.name + ">");
        }
        return xml.append("</" + tag + "></soap:Body></soap:Envelope>").toString();
    }

    /** Reads the answer: bodyIn becomes the body's element as a SoapObject, or the SoapFault it holds. */
    public void parse(InputStream in) throws XmlPullParserException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new XmlPullParserException("" + e);
        }
        Element body = (Element) root.getElementsByTagNameNS(ENV, "Body").item(0);
        Element answer = body == null ? null : firstElement(body);
        if (answer == null) {
            throw new XmlPullParserException("no SOAP body");
        }
        if (answer.getLocalName().equals("Fault")) {
            bodyIn = new SoapFault(text(answer, "faultstring"));
        } else {
            bodyIn = read(answer);
        }
    }

    static Object read(Element element) {
        if (firstElement(element) == null && !element.getTextContent().isEmpty()) {
            // A leaf element's text comes back as a String, whereas ksoap2 gives a SoapPrimitive,
            // whose toString is that text; an empty leaf becomes an empty SoapObject here.
            return element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                PropertyInfo p = new PropertyInfo();
                p.setName(n.getLocalName());
                p.setValue(read((Element) n));
                object.addProperty(p);
            }
        }
        return object;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element parent, String name) {
        Node n = parent.getElementsByTagNameNS("*", name).item(0);
        return n == null ? null : n.getTextContent();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
