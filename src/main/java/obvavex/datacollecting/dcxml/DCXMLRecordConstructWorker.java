package obvavex.datacollecting.dcxml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import obvavex.datacollecting.Record;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * This contains the functionality of constructing an Record from it's XML
 * representation
 */
public class DCXMLRecordConstructWorker implements ErrorHandler
{
	/**
	 * These fields hold the state of the current parse, so one worker handles one record at a
	 * time.
	 */
	private DocumentBuilderFactory factory;
	private DocumentBuilder builder;
	private Document doc;
	private Record rec;
	private int format;

	/**
	 * Every name is searched under PATHS[format], so these are read for both formats.
	 */
	private static final String[] DCFIELDS = {
		"dc:title",
		"dc:creator",
		"dc:subject",
		"dc:description",
		"dc:publisher",
		"dc:contributor",
		"dc:date",
		"dc:type",
		"dc:format",
		"dc:identifier",
		"dc:language",
		"dc:relation",
		"dc:bibliographicCitation",
		"dc:issued",
		"dc:references",
		"dc:isReferencedBy",
		"dc:rightsHolder"
	};

	/**
	 * CITESEERFIELDS and CITESEERNAMES are paired by index and must keep the same length and
	 * order.
	 */
	private static final String[] CITESEERFIELDS = {
		"oai_citeseer:author/@name",
		"oai_citeseer:author/affiliation",
		"oai_citeseer:relation[@type='References']/oai_citeseer:uri",
		"oai_citeseer:relation[@type='Is Referenced By']/oai_citeseer:uri" 
	};
	private static final String[] CITESEERNAMES = {
		"oai_citeseer:authorName",
		"oai_citeseer:authorAffiliation",
		"oai_citeseer:relationReferences",
		"oai_citeseer:relationIsReferencedBy"
	};

	/**
	 * These values are also indices into PATHS.
	 */
	public static final int RECORD_DCXML = 0;
	public static final int RECORD_CITESEER  = 1;

	/**
	 * Each path ends in "/" because the field suffix is appended to it directly.
	 */
	private static final String[] PATHS = {
		"/record/metadata/oai_dc:dc/",
		"/record/metadata/oai_citeseer:oai_citeseer/"
	};

	/**
	 * Reconstructs a record from its original XML.
	 *
	 * @param xmlIn The original XML (more or less).
	 * @param recForm One of DCXMLRecordConstructWorker.RECORD_*-constants
	 * @return the record (will be sent to storer), or null if the XML could not be parsed
	 * @throws IllegalArgumentException if recForm is not a known record format.
	 */
	protected Record constructRecord(String xmlIn, int recForm)
	throws IllegalArgumentException
	{
		if (recForm != RECORD_DCXML && recForm != RECORD_CITESEER)
			throw new IllegalArgumentException("Illegal record format");
		format=recForm;

		factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the prefixed XPath expressions to resolve through
		// NamespaceContextImpl.
		factory.setNamespaceAware(true);
		try {
			// harvested XML is untrusted: do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			// The handler methods below are empty, so warnings and recoverable errors do not stop
			// the parse.
			builder.setErrorHandler(this);
			doc = builder.parse(new InputSource(new StringReader(xmlIn)));
		} catch (Exception e) {
			// A parse failure returns null instead of throwing an exception.
			System.out.println("Invalid record received. Skipping and continuing.");
			return null;
		}
		// retrieve the oai-identifier of the record
		String identifiers[] = getNodeContent("/record/header/identifier");
		if (identifiers.length > 0) {
			// The identifier is trimmed once and used both as the record id and as the citeseer
			// identifier field.
			identifiers[0]=identifiers[0].trim();
			rec = new Record(identifiers[0]);

			if (format==RECORD_CITESEER)
				rec.setField("oai_citeseer:identifier", identifiers[0]);
		} else {
			// A record with no header identifier gets the id "".
			rec = new Record("");
		}

		for (int i=0; i<DCFIELDS.length; i++)
			addToRecord(DCFIELDS[i],DCFIELDS[i]);
		if (format==RECORD_CITESEER) {
			for (int i=0; i<CITESEERFIELDS.length; i++)
				addToRecord(CITESEERFIELDS[i],CITESEERNAMES[i]);
		}

		return rec;

	}
	/**
	 * Finds contents of xpathSuffix and inserts them
	 * to Record with field name goalName.
	 *
	 * xpathSuffix will be prefixed with format-specific prefix PATH.
	 *
	 * @param xpathSuffix Xpath without 'absolute'-path.
	 * @param goalName Field name for the content at the xpath-location.
	 */
	private void addToRecord(String xpathSuffix, String goalName) {
		// Example: "dc:title" in DCXML format is read from "/record/metadata/oai_dc:dc/dc:title".
		String[] nodecontent = getNodeContent(PATHS[format]+xpathSuffix);
		if (nodecontent!=null) {
			for (int i=0; i<nodecontent.length; i++) {
				// The entry is null for matched nodes without text or CDATA children, such as
				// empty elements; these are skipped.
				if (nodecontent[i]!=null) {
					rec.setField(goalName,nodecontent[i].trim());
				}
			}
		}
	}
	/**
	 * Returns nodes content.
	 *
	 * @param xpathString xpath in suitable textual form.
	 *
	 * @return String[] of nodevalues, one entry per node.
	 *
	 * Returns a String[] of the text and CDATA content of each node, joined. If an exception occurs before
	 * the array is created, null is returned.
	 */
	private String[] getNodeContent(String xpathString) {
		String[] result = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new NamespaceContextImpl());
			NodeList nodes = (NodeList) xpath.evaluate(xpathString, doc, XPathConstants.NODESET);
			// There is one entry per matched node. Text and CDATA children are joined, so
			// "<t>a<![CDATA[b]]></t>" gives "ab". Text inside child elements is not included.
			result = new String[nodes.getLength()];
			for (int i=0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node != null) {
					NodeList children = node.getChildNodes();
					for (int j=0; j<children.getLength(); j++) {
						if (children.item(j).getNodeType()==Node.TEXT_NODE ||
						    children.item(j).getNodeType()==Node.CDATA_SECTION_NODE)
							result[i] = (result[i]==null ? "" : result[i]) + children.item(j).getNodeValue();
					}
				}
			}
		} catch (Exception e) { /* ignore */ }
		// Returns null if the XPath failed before the array was created. An array whose entries
		// were only partly filled is also possible.
		return result;
	}

	/**
	 * Error interface implementation follows.
	 *
	 */
   public void error(SAXParseException exception) {
   }
   public void fatalError(SAXParseException exception) {
   }
   public void warning(SAXParseException exception) {
   }

	/**
	 * Some debugging functionalities related to NamespaceContextImpl-class.
	 *
	 * @return true if all went OK, false otherwise.
	 */
	protected boolean testNamespaceImpl() {
		NamespaceContext ctx = new NamespaceContextImpl();
		// Single & is used, so every check is evaluated. An unknown prefix or URI yields "" here
		// and never null.
		return (
			(ctx.getNamespaceURI("dc").equals("http://purl.org/dc/elements/1.1/")) &
			(ctx.getPrefix("http://copper.ist.psu.edu/oai/oai_citeseer/").equals("oai_citeseer")) &
			(ctx.getPrefixes("http://www.openarchives.org/OAI/2.0/oai_dc/").next().equals("oai_dc")) &

			(ctx.getNamespaceURI("foo").equals("")) &
			(ctx.getPrefix("http://foo.bar/").equals("")) &
			(! ctx.getPrefixes("http://foo.bar").hasNext())
		);
	}
	/**
	 * Maps the namespace prefixes used in the XPath strings to their URIs.
	 */
	private class NamespaceContextImpl implements NamespaceContext {
		/**
		 * uris and prefixes are paired by index.
		 */
		public String uris[] = {
		  "http://www.openarchives.org/OAI/2.0/oai_dc/",  //oai_dc
		  "http://purl.org/dc/elements/1.1/",             //dc
		  "http://copper.ist.psu.edu/oai/oai_citeseer/"	  //oai_citeseer
		};
		public String prefixes[] = {
		  "oai_dc",
		  "dc",
		  "oai_citeseer"
		};
		/*
		 * Get Namespace URI bound to prefix.
		 */
		public String getNamespaceURI(String prefix) {
			for (int i=0;i<prefixes.length;i++) {
				if (prefix.equals(prefixes[i]))
					return uris[i];
			}
			// An unbound prefix maps to "", which is the empty namespace URI.
			return "";
		}
		/*
		 * Get prefix bound to Namespace URI.
		 */
		public String getPrefix(String uri) {
			for (int i=0;i<uris.length;i++) {
				if (uri.equals(uris[i]))
					return prefixes[i];
			}
			return "";
		}
		public Iterator getPrefixes(String uri) {
			for (int i=0;i<uris.length;i++) {
				if (uri.equals(uris[i])) {
					ArrayList a = new ArrayList();
					a.add(prefixes[i]);
					return a.iterator();
				}
			}
			return new ArrayList().iterator();
		}
	} //NamespaceContextImpl

}
