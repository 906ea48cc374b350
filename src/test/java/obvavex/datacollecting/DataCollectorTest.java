/*
 * Runs DataCollector.main on the test files in src/test/resources and against a local OAI-PMH
 * server, then checks the DataRecord and Statement rows it stored in the rawdata database. harvest
 * keeps the source id in the field source and returns what main printed; records and values read
 * back that source's rows, and removeRows deletes them after each test. Cleanup covers only the id
 * last held in the field. A test that harvests a second id must therefore remove the first one
 * itself, or restore the field, before it finishes, as the OAI-PMH and re-harvest tests do. Values
 * are read in ORDER BY order, so a field repeated within one record compares as a sorted list.
 */
package obvavex.datacollecting;

import static obvavex.TestSupport.DATA;
import static obvavex.TestSupport.column;
import static obvavex.TestSupport.connect;
import static obvavex.TestSupport.output;
import static obvavex.TestSupport.removeSource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataCollectorTest {

    /**
     * Set by harvest before main runs, so removeRows can clean up even when the harvest fails
     * partway.
     */
    private String source;

    @AfterEach
    void removeRows() throws SQLException {
        removeSource(source);
    }

    /**
     * main receives the source id, the format and the location. Only the first element of from,
     * when one is given, is passed as a fourth argument; any further elements are ignored.
     */
    private String harvest(String sourceID, String format, String location, String... from) {
        source = sourceID;
        String[] args = from.length == 0 ? new String[] {sourceID, format, location}
                                         : new String[] {sourceID, format, location, from[0]};
        return output(() -> DataCollector.main(args));
    }

    /**
     * Returns every stored value of one named field of one record of the current source, sorted.
     */
    private List<String> values(String record, String name) throws SQLException {
        return column("rawdata", "SELECT value FROM Statement WHERE source='" + source
                + "' AND record='" + record + "' AND name='" + name + "' ORDER BY value");
    }

    private List<String> records() throws SQLException {
        return column("rawdata", "SELECT id FROM DataRecord WHERE source='" + source + "' ORDER BY id");
    }

    @Test
    void quickformatDocumentFileStoresEveryRecordWithTheLast() throws SQLException {
        harvest("test-qfdoc", "quick_format_document", DATA + "quickformat_documents.txt");

        // qf-doc-2, the last record in the file, must be stored as well as the first.
        assertEquals(List.of("qf-doc-1", "qf-doc-2"), records());
        // A repeated field is stored as one Statement row per value.
        assertEquals(List.of("Korhonen, K.", "Virtanen, M."), values("qf-doc-1", "HenkilöTekijä"));
        assertEquals(List.of("BIBLIOMETRICS", "NETWORKS"), values("qf-doc-1", "Hakusanat"));
        assertEquals(List.of("Example Press"), values("qf-doc-1", "OrganisaatioJulkaisija"));
        assertEquals(List.of("Citation analysis of theses"), values("qf-doc-2", "Nimeke"));
        assertEquals(List.of("2006-03-01"), values("qf-doc-2", "Julkaisupäivämäärä"));
    }

    @Test
    void quickformatNameFileStoresARecordPerName() throws SQLException {
        harvest("test-qfname", "quick_format_name", DATA + "quickformat_names.txt");

        // Name records are keyed by the name itself, the text before the first ¤, : or | that
        // QuickformatNameRecordConstructor splits on.
        assertEquals(List.of("Korhonen, Kaisa", "Virtanen, Matti"), records());
        assertEquals(List.of("Virtanen, Matti"), values("Virtanen, Matti", "HenkilöToimija"));
        // The remaining parts of the line become the internal id, the administering organisation
        // and the subjects.
        assertEquals(List.of("VM01"), values("Virtanen, Matti", "SisäinenTunniste"));
        assertEquals(List.of("Example University"), values("Virtanen, Matti", "OrganisaatioHallinnoija"));
        assertEquals(List.of("BIBLIOMETRICS", "NETWORKS"), values("Virtanen, Matti", "Aihe"));
        assertEquals(List.of("KK02"), values("Korhonen, Kaisa", "SisäinenTunniste"));
    }

    @Test
    void dcxmlFileStoresItsFields() throws SQLException {
        harvest("test-dcxml", "dcxml", "file://" + new File(DATA + "dcxml_records.xml").getAbsolutePath());

        assertEquals(List.of("oai:example.org:a", "oai:example.org:b", "oai:example.org:c"), records());
        assertEquals(List.of("Networks of scientific publications"), values("oai:example.org:a", "Nimeke"));
        // The canonical title is upper-cased and drops "of": "Networks of scientific publications"
        // becomes "NETWORKS SCIENTIFIC PUBLICATIONS".
        assertEquals(List.of("NETWORKS SCIENTIFIC PUBLICATIONS"), values("oai:example.org:a", "KanoNimeke"));
        assertEquals(List.of("Virtanen, M."), values("oai:example.org:a", "HenkilöTekijä"));
        assertEquals(List.of("http://example.org/a"), values("oai:example.org:a", "URLTunniste"));
        assertEquals(List.of("EN"), values("oai:example.org:a", "Kieli"));
        // A cited work is stored by its URL.
        assertEquals(List.of("http://example.org/a"), values("oai:example.org:b", "Viitattu"));
        assertEquals(List.of("Example University"), values("oai:example.org:c", "OrganisaatioTekijä"));
        // a title in a CDATA section
        assertEquals(List.of("Collaboration in research groups"), values("oai:example.org:c", "Nimeke"));
    }

    @Test
    void oaiCiteseerFileStoresItsFields() throws SQLException {
        harvest("test-citeseer", "oai_citeseer", DATA + "citeseer_records.xml");

        String id = "oai:CiteSeerPSU:101";
        assertEquals(List.of(id), records());
        // The OAI identifier is also stored as the internal id.
        assertEquals(List.of(id), values(id, "SisäinenTunniste"));
        assertEquals(List.of("Matti Virtanen"), values(id, "HenkilöTekijä"));
        assertEquals(List.of("UNIVERSITY OF HELSINKI"), values(id, "OrganisaatioTekijä"));
        assertEquals(List.of("oai:CiteSeerPSU:102"), values(id, "Viitattu"));
        assertEquals(List.of("2004-02-01"), values(id, "Julkaisupäivämäärä"));
    }

    @Test
    void oaiPmhHarvestFollowsResumptionTokensAndEndsOnAnErrorResponse() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed at once so the
        // server process can bind to it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Starts the server in a separate JVM by running the source file directly, serving the
        // dcxml test file. Its output is discarded so that unread output cannot block the process.
        Process server = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "stubs/OaiPmhServer.java",
                String.valueOf(port), DATA + "dcxml_records.xml").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Harvesting must wait until the server accepts connections.
            waitForPort(port);
            String url = "http://localhost:" + port + "/oai";

            // All three records arrive only if the harvest follows the resumption token of the
            // first response.
            harvest("test-oaipmh", "dcxml", url);
            // three records, two to a response
            assertEquals(List.of("oai:example.org:a", "oai:example.org:b", "oai:example.org:c"), records());
            assertEquals(List.of("Collaboration in research groups"), values("oai:example.org:c", "Nimeke"));
            // The field is about to point to another id, and removeRows cleans up only the last
            // one.
            removeSource(source);

            // For this from argument the server returns an error response; the harvest prints the
            // message and stores no records.
            String printed = harvest("test-oaipmh-late", "dcxml", url, "2010-01-01");
            assertTrue(printed.contains("An error was found in the OAI-PMH response"), printed);
            assertEquals(List.of(), records());
        } finally {
            // In a finally block, so the server process does not outlive a failing assertion.
            server.destroy();
        }
    }

    /**
     * Tries up to 300 times at 100 ms intervals, about 30 seconds, before giving up.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the OAI-PMH stand-in did not start");
    }

    @Test
    void harvestingAgainStoresNothingTwiceAndAChangedRecordReplacesTheOld() throws Exception {
        harvest("test-again", "quick_format_document", DATA + "quickformat_documents.txt");
        List<String> linecount = column("rawdata", "SELECT linecount FROM DataSource WHERE id='test-again'");
        List<String> statements = column("rawdata", "SELECT COUNT(*) FROM Statement WHERE source='test-again'");

        // Harvesting the unchanged file again must leave the line count and the number of
        // Statement rows as they were.
        harvest("test-again", "quick_format_document", DATA + "quickformat_documents.txt");
        assertEquals(linecount, column("rawdata", "SELECT linecount FROM DataSource WHERE id='test-again'"));
        assertEquals(statements, column("rawdata", "SELECT COUNT(*) FROM Statement WHERE source='test-again'"));
        assertEquals(List.of("qf-doc-1", "qf-doc-2"), records());

        Path changed = Files.createTempFile("changed", ".txt");
        String text = Files.readString(Path.of(DATA + "quickformat_documents.txt"), StandardCharsets.UTF_8);
        // Only qf-doc-2's title line changes, so qf-doc-1 must keep its stored title while
        // qf-doc-2 gets the new one.
        Files.writeString(changed, text.replace("2Citation analysis of theses", "2Citation analysis revised"));
        try {
            harvest("test-again", "quick_format_document", changed.toString());
        } finally {
            Files.delete(changed);
        }
        assertEquals(List.of("Citation analysis revised"), values("qf-doc-2", "Nimeke"));
        assertEquals(List.of("Networks of scientific publications"), values("qf-doc-1", "Nimeke"));

        // the same records under another source id are that source's own
        try {
            // harvest now points the field to the copy, so records() reads the copy's rows.
            harvest("test-again-copy", "quick_format_document", DATA + "quickformat_documents.txt");
            assertEquals(List.of("qf-doc-1", "qf-doc-2"), records());
        } finally {
            // Removes the copy's rows and points the field back, so removeRows cleans up
            // test-again.
            removeSource("test-again-copy");
            source = "test-again";
        }
        // Storing the copy must not have touched the original source's records or its changed
        // title.
        assertEquals(List.of("qf-doc-1", "qf-doc-2"), records());
        assertEquals(List.of("Citation analysis revised"), values("qf-doc-2", "Nimeke"));

        // a changed record whose XML cannot be written (the disk is full) leaves the stored one in place
        try (Connection conn = connect("rawdata")) {
            Record record = new Record("qf-doc-2");
            record.setField("Nimeke", "Citation analysis lost");
            // Writes to /dev/full fail because the device reports no space, so addRecord returns
            // false; the Nimeke value stored earlier must survive.
            assertFalse(new DataStorage(source, conn, new File("/dev/full"), r -> r).addRecord(record, "<record/>"));
        }
        assertEquals(List.of("Citation analysis revised"), values("qf-doc-2", "Nimeke"));
    }

    @Test
    void badInputEndsInItsMessage() throws Exception {
        // A missing file ends with its message printed, not with an exception.
        String printed = harvest("test-bad", "dcxml", DATA + "no_such_file.xml");
        assertTrue(printed.contains("error opening file"), printed);

        Path noFormat = Files.createTempFile("noformat", ".txt");
        // The file has records but no valid format tag, so nothing is stored.
        Files.writeString(noFormat, "Example bibliography\n---\nqf-doc-1\n2A title\n");
        try {
            printed = harvest("test-bad", "quick_format_document", noFormat.toString());
        } finally {
            Files.delete(noFormat);
        }
        assertTrue(printed.contains("No valid format tag found in quickformat data"), printed);
        assertEquals(List.of(), records());

        // An unknown format makes main print its usage text.
        printed = harvest("test-bad", "marc21", DATA + "dcxml_records.xml");
        assertTrue(printed.startsWith("Usage: DataCollector"), printed);
    }
}
