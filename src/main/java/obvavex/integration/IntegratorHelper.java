/*
 * Writes harvested Records into a relational resource store. integrateDocument and
 * integrateNameQuickFormat look up or create a Resource by canonical name through getResource,
 * copy record fields onto it via a Properties field map, save it and link it to other resources
 * with createRelation. Document, name-quick and reference resources get a
 * Records.<source>¤<recordID> field holding the current date. createRelation runs its lookups and
 * inserts as one transaction on the caller's Connection and then restores the previous auto-commit
 * setting. createDocID derives a document key from author, year and title, and
 * resolveDocumentReferences uses that key as the subject of bibliographic links.
 */
package obvavex.integration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import obvavex.datacollecting.Record;
import obvavex.resource.Resource;
import obvavex.util.DbTools;
import obvavex.util.Tools;

public class IntegratorHelper {

    /**
     * Maps a record field name to the destination resource field that integrateDocument writes its
     * values to; unmapped fields are skipped.
     */
    private Properties documentFieldmap;
    /**
     * Maps a record field name to "type,subtype,role"; each value of such a field becomes an actor
     * of that type, linked to the document with that role.
     */
    private Properties actorFieldmap;
    /**
     * Maps record field names to destination fields; an entry of the form
     * "Resource.name,type,subtype" marks the field that names the resource in
     * integrateNameQuickFormat.
     */
    private Properties nameQuickFieldmap;

    public IntegratorHelper(Properties docFieldmap, Properties actorFieldmap, Properties nameQuickFieldmap) {
        this.documentFieldmap = docFieldmap;
        this.actorFieldmap = actorFieldmap;
        this.nameQuickFieldmap = nameQuickFieldmap;
    }

    /**
     * Creates or updates the Document resource for a record, keyed by canonical title, then makes
     * one actor resource per value of each actor-mapped field and links it to the document; r
     * itself is changed when KanoNimeke is empty.
     */
    public void integrateDocument(Connection db, String sourceName, Record r)
    throws IntegrationException {
        String actorName = null,
                docName = null,
                canonicalName = null;

        docName = getFirstVal(r.getField("KanoNimeke"));
        // if docName == null or "" - create KanoNimeke from Nimeke
        if (docName == null || docName.equals("")) {
            docName = Tools.canonizeGeneric(getFirstVal(r.getField("Nimeke")));
            if (docName == null) docName = "";
            r.setField("KanoNimeke", docName);
        }
        // createDocID(r) serves only as the name for a new resource, used when no Document with
        // this canonical name exists yet.
        Resource rsc = getResource(db, "Document", null, createDocID(r), docName);
        String docID = rsc.getID();
        rsc.setOverwrite(false);
        // The key joins source name and record ID with ¤, so source S and record 7 give
        // Records.S¤7, valued with today's formatted date.
        rsc.setField("Records." + sourceName + "¤" + r.getID(), DbTools.formatDate(new Date()));

        for (String name : (HashSet<String>) r.getFieldNames()) {
            String destStr = documentFieldmap.getProperty(name);
            if (destStr == null) {
                continue;
            }
            Vector<String> vals = r.getField(name);
            for (String val : vals) {
                // The setField call sits inside the debug argument; debug discards the text, but
                // the argument is still evaluated, so deleting this statement would also stop the
                // field writes.
                debug("Set field " + name + " > " + destStr + " - value: " + val
                        + ", status: " + rsc.setField(destStr, val));
            }
            // naive keywords supported, split on " " and add to document keywordfield
            String[] keyw = docName.split(" ");
            // Splitting on single spaces turns "Big  data" into "Big", "" and "data", and an empty
            // docName into one "" keyword; this sits inside the mapped-field loop, so it runs once
            // per mapped field.
            if (keyw != null) {
                for (int i = 0; i < keyw.length; i++) {
                    rsc.setField("KeyWords.keyword", keyw[i]);
                }
            }
        }
        rsc.setField("Resource.name", "");
        rsc.setField("Resource.canonicalName", "");
        // Saved before the actor loop, which reuses rsc for each actor.
        rsc.save(db);

        // now go through the actor-tagged fields in the record and create corresponding relations
        for (String name : (HashSet<String>) r.getFieldNames()) {
            String destStr = actorFieldmap.getProperty(name);
            if (destStr == null) {
                continue;
            }
            // property format: type,subtype,role
            String[] destStrArr = destStr.split(",");
            // destStrArr needs at least three parts: [0] is the actor type and table, [1] the
            // subtype written to <type>.type, [2] the role; fewer parts throw
            // ArrayIndexOutOfBoundsException further down.
            Vector acts = r.getField(name);
            for (Iterator it = acts.iterator(); it.hasNext();) {
                actorName = (String) it.next();
                canonicalName = Tools.canonizeGeneric(actorName);
                String actorID = null;
                // Actors are matched on canonical name and subtype, so two spellings that canonize
                // alike share one actor resource.
                rsc = getResource(db, destStrArr[0], destStrArr[1], actorName, canonicalName);
                actorID = rsc.getID();
                rsc.setField("Resource.name", actorName);
                rsc.setField("Resource.canonicalName", canonicalName);
                rsc.setField(destStrArr[0] + ".type", destStrArr[1]);
                rsc.save(db);
                // The relation runs from actor to document; createRelation skips one that already
                // exists.
                createRelation(db, actorID, docID, destStrArr[2], false);
            }
        }
    }

    /**
     * Builds one resource from a name-quick record, named by the first field mapped to
     * Resource.name, copies every mapped field onto it and optionally links an organisation actor
     * to it with the Hallinnoija role.
     */
    public void integrateNameQuickFormat(Connection db, String sourceName, Record r) 
    throws IntegrationException {
        // first pick out a possible hallinnoija field from the list of fields - it will be handled as an org item
        String hallinnoija = null;
        Vector hallinnoijas = r.getField("OrganisaatioHallinnoija");
        if (hallinnoijas != null) {
            hallinnoija = getFirstVal(hallinnoijas);
            // Deleting the field from the caller's record keeps the mapping loops below from
            // writing it; an empty value list leaves hallinnoija null, so no actor is made.
            r.deleteField("OrganisaatioHallinnoija");
        }

        // now determine the field that goes to the 'Resource' record
        Resource rsc = null;
        Vector vals = null;
        String type = null,
                subType = null,
                name = null;

        // HashSet order is unspecified, so when several fields map to Resource.name the chosen one
        // is arbitrary; the loop stops at the first match that has values.
        for (String fieldName : (HashSet<String>) r.getFieldNames()) {
            String destStr = nameQuickFieldmap.getProperty(fieldName);
            if (destStr == null || !destStr.startsWith("Resource.name,")) {
                continue;
            }
            vals = r.getField(fieldName);
            if (vals == null) {
                continue;
            }
            // For "Resource.name,T,S" the type is T and the subtype S.
            String[] destStrArr = destStr.split(",");
            type = destStrArr[1];
            subType = destStrArr[2];
            name = getFirstVal(vals);
            rsc = getResource(db, type, subType, name, Tools.canonizeGeneric(name));
            break;
        }

        // no resolvable name means we skip the record when integrating (as opposed to inserting a blank entry)
        if (rsc == null) {
            // A record without a resolvable name writes nothing, not even the Hallinnoija actor.
            return;
        }

        rsc.setOverwrite(true);
        rsc.setField("Resource.name", name);
        rsc.setField(type + ".type", subType);
        rsc.setField("Records." + sourceName + "¤" + r.getID(), DbTools.formatDate(new Date()));

        for (String fieldName : (HashSet<String>) r.getFieldNames()) {
            String destStr = nameQuickFieldmap.getProperty(fieldName);
            if (destStr == null) {
                continue;
            }
            // special catch here - filter out the destStr info introduced above...(the subtype info)
            int indx = destStr.indexOf(",");
            // Drops everything from the first comma, so "Resource.name,T,S" becomes
            // "Resource.name"; a value without a comma is used whole.
            if (indx > 0) {
                destStr = destStr.substring(0, indx);
            }
            vals = r.getField(fieldName);
            for (Iterator it = vals.iterator(); it.hasNext();) {
                String val = (String) it.next();
                // As in integrateDocument, the write happens inside the debug argument and must
                // stay evaluated.
                debug("Set field " + fieldName + " > " + destStr + " - value: " + val
                        + ", status: " + rsc.setField(destStr, val));
            }
        }
        rsc.save(db);

        // now create actor and relation for Hallinnoija field
        if (hallinnoija != null) {
            debug("Creating Hallinnoija " + hallinnoija);

            Resource actor = getResource(db, "Actor", "Organisaatio", hallinnoija, Tools.canonizeGeneric(hallinnoija));
            actor.setField("Resource.name", hallinnoija);
            actor.setField("Actor.type", "Organisaatio");
            actor.setField("Records." + sourceName + "¤" + r.getID(), DbTools.formatDate(new Date()));
            actor.save(db);

            createRelation(db, actor.getID(), rsc.getID(), "Hallinnoija", false);
        }
    }

    /**
     * Links the record's document key to each document it cites (Viitattu) or is cited by
     * (Viittaava) with BIBREF relations, creating a new Document for any reference whose extID is
     * not stored yet.
     */
    public void resolveDocumentReferences(Connection db, Record r, String sourceName)
    throws IntegrationException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = db.createStatement();
            String docID = null;

            // first pass handles "Viitattu", second pass "Viittaava" (reversed relation)
            for (int i = 0; i < 2; i++) {
                // Pass 0 reads Viitattu with the record as subject; pass 1 reads Viittaava and
                // passes reversed, so the other document becomes the subject.
                Vector refs = r.getField((i == 0) ? "Viitattu" : "Viittaava");
                if (refs == null) {
                    continue;
                }
                for (Iterator it = refs.iterator(); it.hasNext();) {
                    String ref = (String) it.next();

                    // search for a document resource with extID matching ref
                    rs = stmt.executeQuery("SELECT id FROM Resource, ExtIDs WHERE id=resource AND "
                            + "type='Document' AND extID=" + DbTools.SQLstr(ref, 100));

                    // if match, record relation to this document
                    if (rs.next()) {
                        // One relation per matching Document; executing stmt again for the next
                        // reference closes this ResultSet, as JDBC does for a re-executed
                        // Statement.
                        do {
                            // The subject is the derived createDocID(r) key, not the ID of a
                            // loaded resource.
                            createRelation(db, createDocID(r), rs.getString(1), "BIBREF", i == 1);
                        } while (rs.next());
                    } // else create a new reference entry
                    else {
                        // The new Document is named by the reference string and stores its own
                        // generated ID as its extID.
                        Resource rsc = new Resource(ref, "Document");
                        docID = rsc.findUniqueID(db);
                        rsc.setField("ExtIDs.extID", docID);
                        rsc.setField("Records." + sourceName + "¤" + r.getID(), DbTools.formatDate(new Date()));
                        rsc.save(db);

                        // and make the relation
                        createRelation(db, createDocID(r), docID, "BIBREF", i == 1);
                    }

                }
            }
        } catch (SQLException e) {
            // SQL failures are printed and swallowed so integration goes on; an
            // IntegrationException from createRelation still propagates.
            System.out.println("resolveDocRefs failed with record: " + r.getID() + "\nSQLex: " + e.getMessage());
            System.out.println("Continuing anyway...");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Returns the resource of this type whose canonicalName matches, limited to <type>.type =
     * subtype when subtype is non-null, loaded from db; otherwise returns a new unsaved resource
     * with a fresh ID, canonicalName and subtype set, which the caller must save.
     */
    public Resource getResource(Connection db, String type, String subtype,
            String name, String canonical)
    throws IntegrationException {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "";
        try {
            stmt = db.createStatement();
            String resID = null;
            // type is joined in as a table name, so it must name a table whose id column matches
            // Resource.id.
            query = "SELECT Resource.id FROM Resource, " + type + " WHERE "
                    + "Resource.id=" + type + ".id AND canonicalName='" + DbTools.escSQL(canonical) + "'";
            if (subtype != null) {
                query += " AND " + type + ".type='" + DbTools.escSQL(subtype) + "'";
            }
            debug(query);
            rs = stmt.executeQuery(query);
            // Only the first row is used when several resources share the canonical name.
            if (rs.next()) {
                resID = rs.getString(1);
            }
            Resource res = null;
            if (resID != null) {
                res = new Resource(resID, type);
                boolean ok = res.load(db);
                debug(type + " resource loaded: " + resID + ", status: " + ok);
            } else {
                res = new Resource(name, type);
                resID = res.findUniqueID(db);
                res.setField("Resource.canonicalName", canonical);
                if (subtype != null) {
                    res.setField(type + ".type", subtype);
                }
                debug("Created new " + type + " resource, id=" + resID);
            }
            return res;
        } catch (SQLException e) {
            // The last built query is appended so the failing statement can be traced.
            throw new IntegrationException("getRelation failed SQLex(" +
                    e.getMessage() + ")\nPrevious query: " + query);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Inserts a subject-to-object relation with the given role unless it already exists, all in
     * one transaction; a null ID or role makes the call a no-op.
     */
    public void createRelation(Connection db, String srcID, String dstID, String role, boolean reversed)
    throws IntegrationException {
        if (srcID == null || dstID == null || role == null) {
            return;
        }
        if (reversed) { //swap places
            String tmp = dstID;
            dstID = srcID;
            srcID = tmp;
        }
        // Kept unquoted for the Role resource name built below, before dstID is replaced by its
        // SQL form.
        String rawDstID = dstID;
        srcID = DbTools.SQLstr(srcID, Resource.IDLENGTH);
        dstID = DbTools.SQLstr(dstID, Resource.IDLENGTH);
        Statement stmt = null;
        ResultSet rs = null;
        String query = "";
        // Restored in finally so the caller's connection keeps its commit mode even after an
        // exception.
        boolean autoCommitDb = true;
        try {
            autoCommitDb = db.getAutoCommit();
            db.setAutoCommit(false);
            stmt = db.createStatement();

            // NONE and BIBREF are stored as literal role text; any other role goes through a Role
            // resource.
            if (role.equals("NONE") || role.equals("BIBREF")) {
                query = "SELECT * FROM ResourceRelation WHERE " +
                        "role='" + DbTools.escSQL(role) + "' AND subject=" + srcID + " AND object=" + dstID;
                debug(query);
                rs = stmt.executeQuery(query);
                // simple insertion of a relation without a Role resource
                if (!rs.next()) {
                    query = "INSERT INTO ResourceRelation SET role='" + DbTools.escSQL(role) + "'," +
                            "subject=" + srcID + ",object=" + dstID;
                    debug(query);
                    stmt.executeUpdate(query);
                }
            } else {
                // Each object gets one Role resource per role type, shared by all its subjects;
                // role R on object D first creates a Role named R_D.
                String roleID = null;

                // search for this role
                query = "SELECT Role.id FROM Role, ResourceRelation WHERE " +
                        "Role.id=ResourceRelation.role AND object=" + dstID + " AND Role.type='" + DbTools.escSQL(role) + "'";
                rs = stmt.executeQuery(query);
                debug(query);
                if (rs.next()) {
                    roleID = (rs.getString(1));
                } else {
                    Resource res = new Resource(role + "_" + rawDstID, "Role");
                    roleID = res.findUniqueID(db);
                    res.setField("Resource.name", "");
                    res.setField("Resource.canonicalName", "");
                    res.setField("Role.type", role);
                    res.save(db);
                }

                // search for an existing relation with this role (no duplicates needed here)
                query = "SELECT Role.id FROM Role, ResourceRelation WHERE " +
                        "Role.id=ResourceRelation.role AND object=" + dstID + " AND Role.type='" + DbTools.escSQL(role) + "' " +
                        "AND subject=" + srcID;
                rs = stmt.executeQuery(query);
                // Checking the subject as well means integrating the same record again adds no
                // duplicate relation.
                if (!rs.next()) {
                    query = "INSERT INTO ResourceRelation SET role=" + DbTools.SQLstr(roleID, Resource.IDLENGTH) + ",subject=" +
                            srcID + ",object=" + dstID;
                    debug(query);
                    stmt.executeUpdate(query);
                }
            }
            // The commit covers the lookups and any insert run on stmt; on SQLException these are
            // rolled back and the error is rethrown with the last query.
            db.commit();
        } catch (SQLException e) {
            try {
                db.rollback();
            } catch (SQLException ignore) {
            }
            throw new IntegrationException("createRelation failed SQLex(" +
                    e.getMessage() + ")\nPrevious query: " + query);
        } finally {
            try {
                db.setAutoCommit(autoCommitDb);
            } catch (SQLException e) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    // builds a document ID from author prefix, publication year and first longer title word
    public static String createDocID(Record r) {
        // Author "Abcde", date "2005-06-01" and title "An old manuscript" give Abc + 05 +
        // manuscript = "Abc05manuscript".
        String docID = null;
        // The first key whose first value is non-null wins, even when that value is too short to
        // use.
        String[] keys = {"HenkilöTekijä", "OrganisaatioTekijä", "JokuTekijä"};
        int indx = 0;
        String auth = null;
        while (indx < keys.length && auth == null) {
            auth = getFirstVal(r.getField(keys[indx]));
            indx++;
        }

        // Authors shorter than three characters give "xxx".
        if (auth != null && auth.length() >= 3) {
            docID = auth.substring(0, 3);
        } else {
            docID = "xxx";
        }

        String year = getFirstVal(r.getField("Julkaisupäivämäärä"));
        // Characters 2 and 3 are taken, so the date must start with a four-digit year.
        if (year != null && year.length() >= 4) {
            docID += year.substring(2, 4);
        } else {
            docID += "XX";
        }

        String title = getFirstVal(r.getField("Nimeke"));
        if (title != null && title.length() > 3) {
            String[] arr = title.split(" ");
            String token = null;
            for (int i = 0; i < arr.length; i++) {
                // Takes the first space-separated word longer than three characters; a title made
                // only of short words gives "xxxx".
                if (arr[i].length() > 3) {
                    token = arr[i];
                    break;
                }
            }
            if (token == null) {
                token = "xxxx";
            }

            docID += token;
        } else {
            docID += "xxxx";
        }

        // nothing usable found - fall back to a random ID, the same for the same record
        if (docID.equals("xxxXXxxxx")) {
            docID = "";
            // Seeding with the record ID hash makes the six letters repeat for the same ID;
            // nextInt(25) draws letters from 'a' to 'y'.
            Random random = new Random(r.getID().hashCode());
            for (int i = 0; i < 6; i++) {
                char ch = (char) ('a' + random.nextInt(25));
                docID += ch;
            }
        }

        return docID;
    }

    /**
     * Returns the first element, or null for a null or empty vector, since Vector.get(0) on an
     * empty vector throws ArrayIndexOutOfBoundsException.
     */
    public static String getFirstVal(Vector v) {
        if (v == null) {
            return null;
        }
        try {
            return (String) v.get(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    // debug output is disabled
    private static void debug(String msg) {
    }

}
