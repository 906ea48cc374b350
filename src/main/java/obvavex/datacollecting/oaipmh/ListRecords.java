/*
 * Harvests an OAI-PMH ListRecords result over HTTP and hands out its record markup as text slices
 * of a requested size. The constructor builds the first request URL and fetches the first page at
 * once. Each page is downloaded in full and parsed by the SAX reader, which gathers any error and
 * resumption token through the shared content handler. The page is then cut down to its record
 * elements in buffer. nextPart drains buffer and, while a resumption token is set, requests
 * further pages through url.
 */
package obvavex.datacollecting.oaipmh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ListRecords {

    private URL url;
    private String baseURL;

    private ListRecordsContentHandler contentHandler;
    private XMLReader xmlReader;

    private InputStream in;
    /**
     * Null means there is no further page; nextPart stops fetching once this is null and buffer is
     * empty.
     */
    private String resumptionToken;
    private StringBuffer buffer;
    private final int CONNECTION_TIMEOUT = 5000;

    protected ListRecords(String baseURL, String metadataPrefix, String from)
        throws OAIPMHException {

        if (baseURL == null) {
            throw new OAIPMHException("parameter baseURL is null");
        }

        if (metadataPrefix == null) {
            throw new OAIPMHException("parameter metadataPrefix is null");
        }

        contentHandler = new ListRecordsContentHandler();
        try {
            xmlReader = XMLReaderFactory.createXMLReader();
            // responses come from remote servers; don't resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(contentHandler);
            xmlReader.setErrorHandler(contentHandler);
        } catch (SAXException e) {
            throw new OAIPMHException("couldn't prepare for xml parsing");
        }

        this.baseURL = baseURL;
        buffer = new StringBuffer();
        resumptionToken = null;

        try {
            // Values are inserted as given, so they must already be valid inside a query string.
            String urlString =
                baseURL + "?verb=ListRecords&metadataPrefix=" + metadataPrefix;
            if (from != null) {
                urlString += "&from=" + from;
            }
            url = new URL(urlString);
        } catch (Exception e) {
            throw new OAIPMHException(e.getMessage());
        }

        readFromRepository();
    }

    /**
     * Returns up to size characters, or null when size is not positive or nothing is left. When
     * buffer is too short, it takes all of it and fetches further pages while a token remains.
     * With 30 buffered characters and size 100, it returns those 30 plus the first 70 of the next
     * page's records. If the last page holds no records it may return an empty string, and then
     * null on the next call.
     */
    protected String nextPart(int size) throws OAIPMHException {
        String part = "";
        if (size <= 0) {
            return null;
        }
        if ((buffer.length() == 0) && (resumptionToken == null)) {
            return null;
        }

        if (size > buffer.length()) {
            part = buffer.toString();
            int remainingSize = size - buffer.length();
            buffer = new StringBuffer();

            while ((resumptionToken != null) && (remainingSize > 0)) {
                // Fetches only when the previous page is used up. readFromRepository replaces
                // buffer and may clear the token, which ends the loop.
                if (buffer.length() == 0) {
                    readFromRepository();
                }

                if (remainingSize <= buffer.length()) {
                    part = part + buffer.substring(0, remainingSize);
                    buffer.delete(0, remainingSize);
                    remainingSize = 0;
                } else {
                    part = part + buffer.toString();
                    remainingSize -= buffer.length();
                    buffer = new StringBuffer();
                }
            }
        } else {
            part += buffer.substring(0, size);
            buffer.delete(0, size);
        }

        return part;
    }

    /**
     * Repeats fetch and parse until a page parses. When parsing fails, a token dug out of the raw
     * text points url at the next page, and the failed page's records are lost. The error, token
     * and records are taken only after a good parse, in that order, because extractRecords
     * discards everything but the records.
     */
    private void readFromRepository() throws OAIPMHException {
        boolean hasBeenParsed = false;
        try {
            while (!hasBeenParsed) {
                fillBuffer();

                try {
                    InputSource is =
                        new InputSource(new StringReader(new String(buffer)));
                    xmlReader.parse(is);
                    hasBeenParsed = true;
                } catch (SAXException e) {
                    resumptionToken =
                        searchResumptionTokenFromCorruptXML();
                    if (resumptionToken == null) {
                        throw new OAIPMHException(
                            "OAI-PMH harvesting stopped. The server's response was corrupted.\n(details: "
                                + e.getMessage()
                                + " )");
                    } else {
                        System.out.println(
                            baseURL
                                + " sent an invalid xml response. Some of the data was ignored.\n"
                                + "(details: " + e.getMessage() + ")");
                        try {
                            url =
                                new URL(
                                    baseURL
                                        + "?verb=ListRecords&resumptionToken="
                                        + resumptionToken);
                        } catch (Exception x) {
                            throw new OAIPMHException(x);
                        }
                    }
                }
            }
            String error = contentHandler.getError();
            if (error != null) {
                throw new OAIPMHException("An error was found in the OAI-PMH response: " + error);
            }
            handleResumptionToken();
            extractRecords();
        } catch (IOException e) {
            throw new OAIPMHException(e.getMessage());
        }
    }

    /**
     * Replaces buffer with the whole response body, decoded as UTF-8 with every line ending turned
     * into a single newline. The timeout bounds only connection setup.
     */
    private void fillBuffer() throws IOException {
        buffer = new StringBuffer();
        URLConnection con = url.openConnection();
        con.setConnectTimeout(CONNECTION_TIMEOUT);
        in = con.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String thisLine = br.readLine();
        while (thisLine != null) {
            buffer.append(thisLine + "\n");
            thisLine = br.readLine();
        }
        in.close();
    }

    private void handleResumptionToken() throws OAIPMHException {
        resumptionToken = contentHandler.getResumptionToken();
        if (resumptionToken != null) {
            try {
                url = new URL( baseURL + "?verb=ListRecords&resumptionToken=" +
                    resumptionToken );
            } catch (Exception e) {
                throw new OAIPMHException( e );
            }
        }
    }

    /**
     * Matches the first opening tag, with any attributes, and the first closing tag. For
     * <resumptionToken cursor="5">abc</resumptionToken> it returns abc, neither unescaped nor
     * trimmed. Returns null if either tag is missing or if the closing tag comes before the
     * opening tag ends.
     */
    private String searchResumptionTokenFromCorruptXML() {
        String tag = null;


        String startRToken = "<resumptionToken[^>]*>";
        String endRToken = "</resumptionToken>";
        Pattern startRPattern = Pattern.compile(startRToken);
        Pattern endRPattern = Pattern.compile(endRToken);

        Matcher startRMatcher = startRPattern.matcher(buffer);
        Matcher endRMatcher = endRPattern.matcher(buffer);

        if (startRMatcher.find() && endRMatcher.find()) {
            if (startRMatcher.end() > endRMatcher.start()) {
                return null;
            }
            tag = buffer.substring(startRMatcher.end(), endRMatcher.start());
        }
        return tag;
    }

    // keeps only the <record> elements of the response in the buffer
    private void extractRecords() {
        StringBuffer records = new StringBuffer();
        String beg = "<record>";
        String end = "</record>";
        // Matches the literal tag only, so record elements with attributes or a namespace prefix
        // are not kept.
        int startIndex = buffer.indexOf( beg );
        int endIndex = buffer.indexOf( end );
        while ( startIndex >= 0 && endIndex >= 0  ) {
            // Each copied element is cut out of buffer, so indexOf finds the next one on the
            // following pass.
            records.append( buffer.substring( startIndex, endIndex + end.length() ) );
            buffer.delete( startIndex, endIndex + end.length() );
            startIndex = buffer.indexOf( beg );
            endIndex = buffer.indexOf( end );
        }
        buffer = records;
    }

}
