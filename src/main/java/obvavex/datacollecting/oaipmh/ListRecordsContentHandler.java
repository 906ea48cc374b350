/*
 * Collects the resumption token and the error text of one OAI-PMH response as SAX events arrive,
 * and swallows parse error reports. Two flags mark whether text currently belongs to a
 * resumptionToken or an error element; elements are compared by local name, ignoring case.
 * ListRecords reuses one instance for every page and reads the getters after each parse.
 */
package obvavex.datacollecting.oaipmh;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class ListRecordsContentHandler implements ContentHandler, ErrorHandler {
	
	private boolean readingResumptionToken;
	private boolean readingError;
	private String resumptionToken;
	private String error;
	
	protected ListRecordsContentHandler() {
		readingResumptionToken = false;
		readingError = false;
		resumptionToken = null;
		error = null;
	}
	
	protected String getResumptionToken() {
		return resumptionToken;
	}
	
	protected String getError() {
		return error;
	}
	
	/**
	 * Both values are cleared for each document, so a token from the previous page cannot trigger
	 * another request.
	 */
	public void startDocument() {
		error = null;
		resumptionToken = null;
	}

    public void startElement(String uri, String localName, String qName,
            Attributes atts) {
        if(localName.equalsIgnoreCase("resumptionToken")) {
            readingResumptionToken = true;
        }
        if(localName.equalsIgnoreCase("error")){
        	readingError = true;
        }
    }

    public void endElement(String uri, String localName, String qName) {
    	if(localName.equalsIgnoreCase("resumptionToken")) {
    		readingResumptionToken = false;
    	}
    	if(localName.equalsIgnoreCase("error")) {
    		readingError = false;
    	}
    }

    /**
     * Each call replaces the stored value instead of appending, so the result is the text of the
     * last characters call inside the element.
     */
    public void characters(char[] ch, int start, int length) {
    	if(readingResumptionToken) {
    		StringBuffer rToken = new StringBuffer();
    		for(int i = 0; i < length; i++) {
    			rToken.append( ch[start + i] );
    		}
    		resumptionToken = rToken.toString();
    	}
    	if(readingError) {
    		StringBuffer tmp = new StringBuffer();
    		for(int i = 0; i < length; i++){
    			tmp.append( ch[start + i] );
    		}
    		error = tmp.toString();
    	}
    }

    public void endDocument(){}

    public void endPrefixMapping(String prefix){}

    public void ignorableWhitespace(char[] ch, int start, int length){}

    public void processingInstruction(String target, String data){}

    public void setDocumentLocator(Locator locator){}

    public void skippedEntity(String name){}

    public void startPrefixMapping(String prefix, String uri){}
    
    /**
     * These return without throwing, which lets the parser continue past recoverable errors and
     * warnings.
     */
    public void error(SAXParseException e){}

    public void fatalError(SAXParseException e){}

    public void warning(SAXParseException e){}

}
