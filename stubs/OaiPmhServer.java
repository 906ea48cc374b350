// Stand-in for an OAI-PMH repository, for trying and testing the OAI-PMH harvest.
// Start: java stubs/OaiPmhServer.java <port> <file holding <record> elements>
// Answers verb=ListRecords on localhost with the file's records, two to a response.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OaiPmhServer {

    private static final int RECORDS_PER_RESPONSE = 2;

    private static List<String> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String text = Files.readString(Path.of(args[1]), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<record>.*?</record>", Pattern.DOTALL).matcher(text);
        while (m.find()) {
            records.add(m.group());
        }
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", OaiPmhServer::answer);
        server.start();
        System.out.println("OAI-PMH stand-in serving " + records.size() + " records on port " + args[0]);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        StringBuilder body = new StringBuilder();
        // Only ListRecords is answered here, while an OAI-PMH repository also answers Identify,
        // GetRecord, ListIdentifiers, ListSets and ListMetadataFormats.
        if (!"ListRecords".equals(query.get("verb"))) {
            body.append("<error code=\"badVerb\">Only ListRecords is answered</error>");
        } else {
            // the resumption token is "<offset>" or "<offset>/<from>"
            int offset = 0;
            // The metadataPrefix, until and set arguments are ignored, so a request without
            // metadataPrefix gets records instead of the badArgument error an OAI-PMH repository
            // returns.
            String from = query.get("from");
            String token = query.get("resumptionToken");
            if (token != null) {
                String[] parts = token.split("/", 2);
                offset = Integer.parseInt(parts[0]);
                from = parts.length > 1 ? parts[1] : null;
            }
            List<String> matching = new ArrayList<>();
            for (String record : records) {
                if (from == null || datestamp(record).compareTo(from) >= 0) {
                    matching.add(record);
                }
            }
            if (offset >= matching.size()) {
                body.append("<error code=\"noRecordsMatch\">No records to send</error>");
            } else {
                int end = Math.min(offset + RECORDS_PER_RESPONSE, matching.size());
                body.append("<ListRecords>\n");
                for (String record : matching.subList(offset, end)) {
                    body.append(record).append("\n");
                }
                if (end < matching.size()) {
                    body.append("<resumptionToken>").append(end)
                        .append(from == null ? "" : "/" + from).append("</resumptionToken>\n");
                }
                body.append("</ListRecords>");
            }
        }

        // The envelope has no responseDate element, which the OAI-PMH response schema requires.
        byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<OAI-PMH xmlns=\"http://www.openarchives.org/OAI/2.0/\">\n"
            + "<request>" + exchange.getRequestURI().getPath() + "</request>\n"
            + body + "\n</OAI-PMH>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static String datestamp(String record) {
        Matcher m = Pattern.compile("<datestamp>\\s*(.*?)\\s*</datestamp>").matcher(record);
        return m.find() ? m.group(1) : "";
    }
}
