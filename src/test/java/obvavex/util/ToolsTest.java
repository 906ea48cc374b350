/*
 * Checks, in one JUnit test, the canonical values that Tools returns for actor names, dates,
 * identifiers and titles.
 */
package obvavex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ToolsTest {

    @Test
    void transformRules() {
        // actors: organisation keywords, initials, CiteSeer name order, home pages
        assertArrayEquals(new String[] {"Organisaatio", "EXAMPLE PRESS"}, Tools.canonizeActor("Example Press", Tools.ACTOR_OTHER));
        assertArrayEquals(new String[] {"Henkilö", "VIRTANEN, M"}, Tools.canonizeActor("Virtanen, M.", Tools.ACTOR_OTHER));
        // In CiteSeer order, the full name with a middle initial reduces to the same "VIRTANEN, M"
        // key as the inverted form above.
        assertArrayEquals(new String[] {"Henkilö", "VIRTANEN, M"}, Tools.canonizeActor("Matti K. Virtanen", Tools.ACTOR_CITESEER));
        // A home page URL keeps its case and is typed "Joku", not "Henkilö".
        assertArrayEquals(new String[] {"Joku", "http://example.org/~mv"}, Tools.canonizeActor("http://example.org/~mv", Tools.ACTOR_OTHER));
        // A lone word with no comma or organisation keyword is upper-cased but typed "Joku".
        assertArrayEquals(new String[] {"Joku", "MATTI"}, Tools.canonizeActor("Matti", Tools.ACTOR_OTHER));

        // dates: the first ten characters in SQL form, or nothing
        assertEquals("2005-01-10", Tools.canonizeDate(" 2005-01-10T12:00:00Z"));
        // Both a bare year and a dotted day-first date give null, not a partial date.
        assertNull(Tools.canonizeDate("2005"));
        assertNull(Tools.canonizeDate("10.01.2005"));

        // identifiers by their form
        assertEquals("URLTunniste", Tools.categorizeIdentifier("http://example.org/a"));
        assertEquals("URNTunniste", Tools.categorizeIdentifier("urn:nbn:fi-12345"));
        assertEquals("OAITunniste", Tools.categorizeIdentifier("info:oai/example.org:a"));
        assertEquals("DOITunniste", Tools.categorizeIdentifier("info:doi/10.1000/1"));
        // Text with a year and page range is typed as a citation.
        assertEquals("ViittausTunniste", Tools.categorizeIdentifier("2005, Journal of Examples 3, 1-10."));
        // An ftp address falls under URITunniste, not URLTunniste.
        assertEquals("URITunniste", Tools.categorizeIdentifier("ftp://ex.org"));
        assertEquals("SisäinenTunniste", Tools.categorizeIdentifier("qf-doc-1"));

        // titles: words of at most three characters go
        assertEquals("NETWORKS SCIENTIFIC PUBLICATIONS", Tools.canonizeTitle("Networks of the scientific publications"));
    }
}
