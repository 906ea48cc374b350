/*
 * Tests the command-line resource browser and its file export against one small resource graph
 * that is built once before all tests and dropped after them. makeGraph saves two Document
 * resources and an Actor into resourcegraph_test_browse and links them with an author relation and
 * a reference. Each test either runs ResourceBrowser.main through browse, which captures what it
 * prints, or drives a ResourceBrowser directly with executeSQL followed by writeToFile. The
 * assertions then read back the CSV and Pajek files written to a temporary directory. All tests
 * share the graph, so a change one test makes stays for the rest; the update in
 * statementsOtherThanSelectRun touches only doc2's canonical name, which no other assertion reads.
 */
package obvavex.browsing;

import static obvavex.TestSupport.column;
import static obvavex.TestSupport.connect;
import static obvavex.TestSupport.execute;
import static obvavex.TestSupport.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import obvavex.integration.IntegratorHelper;
import obvavex.integration.IntegratorImpl;
import obvavex.resource.Resource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceBrowserTest {

    /**
     * addGraph("test_browse") creates this database, so the connect and drop calls use the name
     * with its resourcegraph_ prefix.
     */
    private static final String GRAPH = "resourcegraph_test_browse";

    @TempDir
    Path dir;

    /** A graph of two documents, an author (through a Tekijä role) and a reference. */
    @BeforeAll
    static void makeGraph() throws Exception {
        // The graph database must exist before any Resource can be saved into it.
        new IntegratorImpl().addGraph("test_browse");
        try (Connection db = connect(GRAPH)) {
            Resource doc = new Resource("doc1", "Document");
            // The double quotes let the CSV test check that quotes inside a value are doubled.
            doc.setField("Resource.name", "The \"quoted\" title");
            doc.setField("Document.title", "The \"quoted\" title");
            doc.setField("KeyWords.keyword", "NETWORKS");
            doc.save(db);
            Resource citing = new Resource("doc2", "Document");
            // The tags let the print test check that < and > come out as &lt; and &gt;.
            citing.setField("Document.title", "Citing H<sub>2</sub>O");
            citing.save(db);
            Resource actor = new Resource("actor1", "Actor");
            actor.setField("Resource.name", "Virtanen, M.");
            actor.setField("Actor.type", "Henkilö");
            actor.save(db);
            IntegratorHelper helper = new IntegratorHelper(null, null, null);
            // The exports show this relation passing through a Role resource with the id
            // Tekijä_doc1, which sits between actor1 and doc1.
            helper.createRelation(db, "actor1", "doc1", "Tekijä", false);
            // BIBREF is a role with no Role resource, so it links doc2 straight to doc1.
            helper.createRelation(db, "doc2", "doc1", "BIBREF", false);
        }
    }

    @AfterAll
    static void dropGraph() throws Exception {
        // IF EXISTS keeps the cleanup from failing when makeGraph stopped before creating the
        // database.
        execute("", "DROP DATABASE IF EXISTS " + GRAPH);
    }

    private static String browse(String... args) {
        return output(() -> ResourceBrowser.main(args));
    }

    @Test
    void listsGraphsAndFormatsAndPrintsTheSelectedResources() {
        // With no arguments main prints each graph name on its own line and then the formats; the
        // endsWith check requires CSV and Pajek to come last, in the order of
        // FileExporterImpl.getFormats.
        String listed = browse();
        assertTrue(listed.contains(GRAPH + "\n") && listed.endsWith("\nCSV\nPajek\n"), listed);

        String printed = browse(GRAPH, "select * from Resource where type='Document'");
        // One line for each of the two Document resources.
        assertEquals(2, printed.split("\n").length, printed);
        assertTrue(printed.contains("<strong>Tunniste: </strong> doc1 ") && printed.contains("Citing H&lt;sub&gt;2&lt;/sub&gt;O"), printed);
        // The same query with upper-case keywords must give identical output.
        assertEquals(printed, browse(GRAPH, "SELECT * FROM Resource WHERE type='Document'"));
    }

    @Test
    void csvExportWritesResourcesAndRelations() throws Exception {
        String file = dir.resolve("graph").toString();
        // The name has no extension; the CSV export derives two files from it, graph-resources.csv
        // and graph-relations.csv.
        assertTrue(browse(GRAPH, "select * from Resource", file, "CSV").contains("succeeded"));

        List<String> resources = Files.readAllLines(dir.resolve("graph-resources.csv"));
        assertEquals("\"Resource id\",\"KeyWords\",\"ExtIDs\",\"Resource.name\",\"Resource.canonicalName\",\"Document.title\","
                + "\"Document.published\",\"Document.language\",\"Document.referenceInfo\",\"Actor.type\"", resources.get(0));
        // The header plus four rows: doc1, doc2, actor1 and the Tekijä_doc1 Role resource.
        assertEquals(5, resources.size());
        // Inner quotes are doubled. The empty ExtIDs list is written as "", while an empty field
        // is written as nothing between two commas.
        assertTrue(resources.contains("\"doc1\",\"NETWORKS\",\"\",\"The \"\"quoted\"\" title\",,\"The \"\"quoted\"\" title\",,,,"),
                resources.toString());

        List<String> relations = Files.readAllLines(dir.resolve("graph-relations.csv"));
        assertEquals("Subject,Role,Object", relations.get(0));
        assertTrue(relations.contains("\"doc2\",\"BIBREF\",\"doc1\""), relations.toString());
        // The author relation is written once, with the Role resource id as its role.
        assertTrue(relations.contains("\"actor1\",\"Tekijä_doc1\",\"doc1\""), relations.toString());
        assertEquals(3, relations.size());

        // the next export of the same browser holds only the relations of its own query
        ResourceBrowser browser = new ResourceBrowser();
        browser.executeSQL("select * from Resource", GRAPH);
        assertTrue(browser.writeToFile(dir.resolve("first").toString(), "CSV"));
        // If relations from the first query were carried over, the second file would also hold the
        // author relation.
        browser.executeSQL("select * from Resource where id='doc2'", GRAPH);
        assertTrue(browser.writeToFile(dir.resolve("second").toString(), "CSV"));
        assertEquals(List.of("Subject,Role,Object", "\"doc2\",\"BIBREF\",\"doc1\""), Files.readAllLines(dir.resolve("second-relations.csv")));
    }

    @Test
    void pajekExportJoinsVerticesThroughExportedRoles() throws Exception {
        String file = dir.resolve("all").toString();
        // Ordering by id fixes the vertex numbers, which are assigned from 1 in row order. The
        // author relation then gives the arcs 1 4 (actor1 to Tekijä_doc1) and 4 2 (Tekijä_doc1 to
        // doc1), and BIBREF gives 3 2.
        assertTrue(browse(GRAPH, "select * from Resource order by id", file, "Pajek").contains("succeeded"));
        // actor1, doc1, doc2, Tekijä_doc1
        assertEquals(List.of("*Vertices 4", "1 \"actor1\"", "2 \"doc1\"", "3 \"doc2\"", "4 \"Tekijä_doc1\"",
                "*Arcs", "1 4", "4 2", "3 2"), Files.readAllLines(dir.resolve("all.net")));

        // This name already ends in .net, so FileExporterImpl adds no second extension.
        file = dir.resolve("noroles.net").toString();
        // Without the Role resource the author relation has no vertex to pass through, so only the
        // BIBREF arc is left.
        assertTrue(browse(GRAPH, "select * from Resource where type<>'Role' order by id", file, "Pajek").contains("succeeded"));
        assertEquals(List.of("*Vertices 3", "1 \"actor1\"", "2 \"doc1\"", "3 \"doc2\"", "*Arcs", "3 2"),
                Files.readAllLines(Path.of(file)));
    }

    @Test
    void exportNeedsAKnownFormatAndAFileName() throws Exception {
        ResourceBrowser browser = new ResourceBrowser();
        browser.executeSQL("select * from Resource", GRAPH);
        // XML is not a known format, so writeFile returns false.
        assertFalse(browser.writeToFile(dir.resolve("x").toString(), "XML"));
        // FileExporterImpl rejects an empty file name before it looks at the format.
        assertFalse(browser.writeToFile("", "CSV"));
    }

    @Test
    void statementsOtherThanSelectRun() throws Exception {
        // A statement other than SELECT prints nothing; the column query confirms that it ran.
        assertEquals("", browse(GRAPH, "update Resource set canonicalName='CITING' where id='doc2'"));
        assertEquals(List.of("CITING"), column(GRAPH, "SELECT canonicalName FROM Resource WHERE id='doc2'"));
    }
}
