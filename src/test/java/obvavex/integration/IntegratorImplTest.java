/*
 * Collects raw-data sources, integrates them into resource graph databases and checks the tables
 * that result. Each test sets graph, and source when it collects one, so removeGraphAndSource can
 * drop the graph database and delete the source rows afterwards. collectAndIntegrate runs
 * DataCollector.main, creates the graph and calls integrate. integrate starts the integration and
 * then polls workInProgress until it ends, so the assertions see finished work. query reads from
 * the resourcegraph_ database of the current graph.
 */
package obvavex.integration;

import static obvavex.TestSupport.DATA;
import static obvavex.TestSupport.column;
import static obvavex.TestSupport.connect;
import static obvavex.TestSupport.execute;
import static obvavex.TestSupport.output;
import static obvavex.TestSupport.removeSource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import obvavex.datacollecting.DataCollector;
import obvavex.datacollecting.DataSourceDescription;
import obvavex.resource.Resource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IntegratorImplTest {

    /**
     * JUnit creates a new test instance for each test by default, so each test gets its own
     * integrator along with any listener it sets.
     */
    private final IntegratorImpl integrator = new IntegratorImpl();
    private String source;
    private String graph;

    @AfterEach
    void removeGraphAndSource() throws SQLException {
        execute("", "DROP DATABASE IF EXISTS resourcegraph_" + graph);
        // source stays null in tests that collect nothing, so there are no rows to remove.
        if (source != null) removeSource(source);
    }

    /** Collects the file as a source and integrates it into the graph, waiting for the end. */
    private void collectAndIntegrate(String format, String file, String dataFormat) throws Exception {
        // The printed collector messages are captured and discarded; the source id becomes the
        // records' source in rawdata.
        output(() -> DataCollector.main(new String[] {source, format, DATA + file}));
        integrator.addGraph(graph);
        integrate(source, dataFormat);
    }

    private void integrate(String sourceID, String dataFormat) throws Exception {
        output(() -> {
            try {
                integrator.integrate(new DataSourceDescription[] {
                        new DataSourceDescription(sourceID, "", dataFormat, 1, "", false)}, graph);
                // Polls every 50 ms, at most 600 times (about 30 seconds). A Runnable cannot throw
                // checked exceptions, so failures are rethrown wrapped in RuntimeException.
                for (int i = 0; i < 600 && integrator.workInProgress(); i++) Thread.sleep(50);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private List<String> query(String sql) throws SQLException {
        return column("resourcegraph_" + graph, sql);
    }

    @Test
    void addGraphCreatesTheGraphDatabase() {
        graph = "test_added";
        integrator.addGraph(graph);
        assertTrue(integrator.getGraphs().contains(graph));
        // An empty graph name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> integrator.addGraph(""));
    }

    @Test
    void documentSourceBecomesDocumentsActorsAndReferences() throws Exception {
        source = "test-int-docs";
        graph = "test_docs";
        collectAndIntegrate("dcxml", "dcxml_records.xml", "");

        assertEquals(List.of("Citation analysis of theses", "Collaboration in research groups", "Networks of scientific publications"),
                query("SELECT title FROM Document ORDER BY title"));
        String doc = query("SELECT id FROM Document WHERE title='Networks of scientific publications'").get(0);
        assertEquals(List.of("2005-01-10"), query("SELECT published FROM Document WHERE id='" + doc + "'"));
        assertTrue(query("SELECT keyword FROM KeyWords WHERE resource='" + doc + "'").contains("BIBLIOMETRICS"));
        assertEquals(List.of("http://example.org/a"), query("SELECT extID FROM ExtIDs WHERE resource='" + doc + "'"));
        // the author, through a Tekijä role
        assertEquals(List.of("Virtanen, M."), query("SELECT name FROM Resource, ResourceRelation, Role "
                + "WHERE Resource.id=subject AND Role.id=role AND Role.type='Tekijä' AND object='" + doc + "'"));
        // The actor's id is its name.
        assertEquals(List.of("Henkilö"), query("SELECT type FROM Actor WHERE id='Virtanen, M.'"));
        // the second document references the first
        assertEquals(List.of("Citation analysis of theses"), query("SELECT title FROM Document, ResourceRelation "
                + "WHERE Document.id=subject AND role='BIBREF' AND object='" + doc + "'"));
        List sources = integrator.getSources(graph);
        // getSources returns String arrays whose first element is the source id.
        assertEquals(source, ((String[]) sources.get(0))[0]);

        // the records are marked integrated: nothing is added again
        assertEquals(List.of(graph + ","), column("rawdata", "SELECT DISTINCT integratedTo FROM DataRecord WHERE source='" + source + "'"));
        List<String> counts = query("SELECT (SELECT COUNT(*) FROM Resource) + (SELECT COUNT(*) FROM ResourceRelation) + (SELECT COUNT(*) FROM KeyWords)");
        // The summed row count is taken before and after integrating again; equal sums mean
        // nothing was added twice.
        integrate(source, "");
        assertEquals(counts, query("SELECT (SELECT COUNT(*) FROM Resource) + (SELECT COUNT(*) FROM ResourceRelation) + (SELECT COUNT(*) FROM KeyWords)"));

        // a graph whose name is a part of that one's still gets the records
        String integrated = graph;
        // "test_docs," contains "test_doc" but not "test_doc,"; the records must still be
        // integrated into this new graph.
        graph = "test_doc";
        try {
            integrator.addGraph(graph);
            integrate(source, "");
            assertEquals(List.of("Citation analysis of theses", "Collaboration in research groups", "Networks of scientific publications"),
                    query("SELECT title FROM Document ORDER BY title"));
        } finally {
            // Drops the extra graph here and restores the field, so the cleanup drops test_docs.
            execute("", "DROP DATABASE IF EXISTS resourcegraph_" + graph);
            graph = integrated;
        }
    }

    @Test
    void aResourceThatFailsToSaveLeavesNoPartOfItBehind() throws Exception {
        graph = "test_save";
        integrator.addGraph(graph);
        Resource doc = new Resource("doc1", "Document");
        doc.setField("Document.title", "Networks");
        // This language value makes save fail. The assertion below then requires that no Resource
        // row be left behind, so any rows written before the failure must be undone.
        doc.setField("Document.language", "English and Finnish");
        try (Connection db = connect("resourcegraph_" + graph)) {
            output(() -> assertFalse(doc.save(db)));
        }
        assertEquals(List.of(), query("SELECT id FROM Resource"));
    }

    @Test
    void nameSourceBecomesActorsWithTheirOrganisation() throws Exception {
        source = "test-int-names";
        graph = "test_names";
        collectAndIntegrate("quick_format_name", "quickformat_names.txt", "quick_format_name");

        String actor = query("SELECT id FROM Resource WHERE name='Virtanen, Matti'").get(0);
        assertEquals(List.of("Henkilö"), query("SELECT type FROM Actor WHERE id='" + actor + "'"));
        assertEquals(List.of("VM01"), query("SELECT extID FROM ExtIDs WHERE resource='" + actor + "'"));
        assertEquals(List.of("BIBLIOMETRICS", "NETWORKS"), query("SELECT keyword FROM KeyWords WHERE resource='" + actor + "' ORDER BY keyword"));
        // The organisation is the subject of a relation whose Role is of type Hallinnoija, with
        // the actor as its object.
        assertEquals(List.of("Example University"), query("SELECT name FROM Resource, ResourceRelation, Role "
                + "WHERE Resource.id=subject AND Role.id=role AND Role.type='Hallinnoija' AND object='" + actor + "'"));
        assertEquals(List.of("Organisaatio"), query("SELECT Actor.type FROM Actor, Resource WHERE Actor.id=Resource.id AND name='Example University'"));
        assertEquals(List.of("KK02"), query("SELECT extID FROM ExtIDs, Resource WHERE id=resource AND name='Korhonen, Kaisa'"));
    }

    @Test
    void statusReportsTheTaskTheMessagesAndTheErrors() throws Exception {
        // This graph is never created, so the integration ends in an SQL error whose reporting the
        // test checks.
        graph = "test_never_added";
        Vector<String> messages = new Vector<>();
        String[][] whileRunning = new String[2][];
        // On the first message starting with "raw db", the listener records the running tasks and
        // registers a listener for the graph. The return value of setLogListener is the
        // description of the graph's task.
        integrator.setLogListener(msg -> {
            messages.add(msg);
            if (msg.startsWith("raw db")) {
                whileRunning[0] = integrator.getCurrentTasks();
                whileRunning[1] = new String[] {integrator.setLogListener(graph, m -> messages.add("graph: " + m))};
            }
        });
        // test-status is never harvested, and source stays null, so cleanup deletes no rows for
        // it.
        integrate("test-status", "");

        assertArrayEquals(new String[] {"Integrating test-status into graph " + graph}, whileRunning[0]);
        assertEquals("Integrating test-status into graph " + graph, whileRunning[1][0]);
        // No task remains once the integration has ended.
        assertEquals(0, integrator.getCurrentTasks().length);
        assertTrue(messages.contains("Integration started"), messages.toString());
        assertTrue(integrator.getErrors()[0].startsWith("doIntSQLERROR: "), integrator.getErrors()[0]);
        // The error also reached the graph's own listener.
        assertTrue(messages.contains("graph: " + integrator.getErrors()[0]), messages.toString());
    }
}
