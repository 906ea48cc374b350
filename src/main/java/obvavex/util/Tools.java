package obvavex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Various (static) tools.
 */
@SuppressWarnings("unused")
public class Tools
{
	// relative address to database connection parameters
	public static final String PATH_DBCONFIG = "config" + File.separator + "dbconfig.properties";

	// relative address to "resourcegraph" SQL definition file
	public static final String PATH_RESOURCEGRAPH_SQL = "config" + File.separator + "resourcegraph.sql";

	// relative address to "rawdata" SQL definition file
	public static final String PATH_RAWDATA_SQL = "config" + File.separator + "rawdata.sql";

	/**
	 * Actor name formats.
	 */
	public static final int ACTOR_CITESEER = 0;
	/**
	 * Any format value other than ACTOR_CITESEER takes the non-CiteSeer path.
	 */
	public static final int ACTOR_OTHER = 1;

	// data source parameter keys
	public static final String DATASOURCE_PARAM_LOCATION = "location";

	public static final String DATASOURCE_PARAM_UPDATED = "updated";

	/**
	 * Signature to search for when identifying an organisational author/actor.
	 */
	private static final String[] ORGKEYWORDS = {" INC", " LTD", " OF ", " CO.", " CORP", " PRESS", " UNIV", " PUBL"};

	/**
	 * Signature to search for when identifying a possible person author/actor.
	 */
	private static final String[] PERSONKEYWORDS = {" ED.", " EDS.", "ET AL.", "ET ALII.", " ANON.", " JR.", " SR."};

	// constructor private
	private Tools()
	{
	}

	/**
	 * A rudimentary canonical representation of a string.
	 *
	 * @param str the string to be canonized
	 * @return the canonical representatieon of the input string (null if nullified)
	 */
	public static String canonizeGeneric(String str)
	{
		if (str != null)
		{
			// The order is trim, then collapse whitespace, then drop every non-word character
			// except , . / - : ~ and space, then uppercase. "  Smith,  J. (ed.)" gives "SMITH, J.
			// ED.". \W is ASCII-only here, so letters like ä are dropped as well.
			return str.trim().replaceAll("\\s+", " ").replaceAll("[\\W&&[^\\,\\.\\/\\-\\:\\~ ]]", "").toUpperCase();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Format and categorize an actor relative to other actors of the same source object.
	 *
	 * @param 	actor 		The actor, including all relevant details,
	 * such as author
	 * @param 	format 		Format of the name. Either
	 * <ul>
	 *     <li>Tools.ACTOR_CITESEER</li>: "Lastname, Firstname(s)"
	 *     <li>Tools.ACTOR_OTHER</li>: "Lastname Firstname(s)"
	 * </ul>
	 *
	 * @return The detectable actor category (person or organisation name) of the sender,
	 * along with its canonized name.
	 */
	public static String[] canonizeActor(String actor, int format)
	{
		if (actor == null)
		{
			return null;
		}

		String category, author = null;
		category = "Joku"; // default

		// The URL test runs on the raw actor, and the actor is returned uncanonized.
		if (actor.indexOf("://") != -1 || actor.indexOf("www.") != -1)
		{
			// URL to a homepage (None of the rules below apply.)
			// TODO we might want to evaluate more: domain?
			return new String[]{"Joku", actor};
		}
		else
		{
			author = canonizeGeneric(actor);

			// check for an organisational author:
			for (int i = 0; i < ORGKEYWORDS.length; i++)
			{
				// Keywords carry a leading space, so they only match after another word, and they
				// match against the uppercased text.
				if (author.indexOf(ORGKEYWORDS[i]) != -1)
				{
					// Organisational Actor Detected.
					return new String[]{"Organisaatio", author};
				}
			}
		}

		// Initial as signature: The strongest indication of a person?
		if (author.matches(".* [A-Z]\\..*"))
		{
			// An initial means a space, one capital letter and a dot, as in "SMITH, J.". When one
			// is found, no keywords are stripped.
			category = "Henkilö";
		}
		else
		{
			// no initial; discard certain keywords:
			for (int j = 0; j < PERSONKEYWORDS.length; j++)
			{
				if (author.indexOf(PERSONKEYWORDS[j]) != -1)
				{
					// replaceAll reads the keyword as a regex, so its dot matches any character.
					author = author.replaceAll(PERSONKEYWORDS[j], "").trim();
					category = "Henkilö";
				}
			}
		}

		if (category.equals("Henkilö"))
		{
			if (format == ACTOR_CITESEER)
			{
				// Each comma-separated part that contains a space becomes "LAST, F": "JOHN SMITH,
				// MARY JONES" gives SMITH, J and JONES, M. A part without a space stays whole, so
				// "SMITH, J." gives SMITH and J..
				String[] splitAuthor = author.split(","); // Split at each comma
				// rearrange into "lastname, first initial" format;

				for (int k = 0; k < splitAuthor.length; k++)
				{
					splitAuthor[k] = splitAuthor[k].trim();
					int lastSpace = splitAuthor[k].lastIndexOf(" ");

					if (lastSpace != -1)
					{
						String last = splitAuthor[k].substring(lastSpace + 1, splitAuthor[k].length());
						String first = splitAuthor[k].substring(0, 1);

						splitAuthor[k] = last + ", " + first;
					}
				}

				// Slot 0 holds the category, and the names follow in input order.
				String[] arrAuthorNew = new String[splitAuthor.length + 1];
				arrAuthorNew[0] = category;

				for (int i = 1; i < arrAuthorNew.length; i++)
				{
					arrAuthorNew[i] = splitAuthor[i - 1];
				}

				return arrAuthorNew;
			}
			else
			{
				// no CiteSeer formatting (leave input "as is")
				int comma = author.indexOf(", ");

				if (comma != -1)
				{
					// The name is kept through the comma, the space and one more character:
					// "SMITH, JOHN" gives "SMITH, J".
					String shortened = author.substring(0, comma + 3);

					return new String[]{category, shortened};
				}
				else
				{
					// did we forget some other delimiter, such as space...
					int space = author.indexOf(" ");

					if (space != -1)
					{
						// "JOHN SMITH" gives "JOHN, S".
						String shortened = author.substring(0, space) + ", " + author.substring(space + 1, space + 2);

						return new String[]{category, shortened};
					}
					else
					{
						return new String[]{category, author};
					}
				}
			}
		}
		else
		{
			// This yields the same value author already holds, because keywords are only stripped
			// on the person path.
			author = canonizeGeneric(actor);

			return new String[]{category, author};
		}
	}

	/**
	 * Canonize a date to support SQL format (yyyy-mm-dd).
	 *
	 * @param raw A potential date-time parameter.
	 * @return A SQL-compatible date string (such as 2010-05-13),
	 * or null of unable to extract an SQL-compatible date.
	 */
	public static String canonizeDate(String raw)
	{
		if (raw == null)
		{
			return null;
		}
		else
		{
			raw = raw.trim();

			// Only the first ten characters are kept, so "2010-05-13T08:00" gives "2010-05-13".
			// Only the shape is checked, so "2010-13-45" passes.
			if (raw.length() < 10)
			{
				// too short
				return null;
			}

			raw = raw.substring(0, 10);

			if (!raw.matches("\\d{4}-\\d{2}-\\d{2}"))
			{
				// date cannot be read
				return null;
			}
			else
			{
				return raw;
			}
		}
	}

	/**
	 * Cannonize a language identifier.
	 * <p>For instance "fi" and "fi-FI" are mapped to "FI", "fin" and "fin-FI" to "FIN".</p>
	 *
	 * @param str a string to be canonized
	 * @return the canonical representation of the input string (null if unsuitable for canonization)
	 */
	public static String canonizeLang(String str)
	{
		if (str == null)
		{
			return null;
		}

		str = canonizeGeneric(str);
		// canonizeGeneric keeps '-' and uppercases. An empty input or "en_US" (the underscore
		// survives) fails the pattern and gives null.
		String[] frag = str.split("-");

		if (frag[0].matches("[A-Z]{2,3}"))
		{
			return frag[0];
		}

		return null;
	}

	/**
	 * Reduce a title to bare minimum.
	 * "Remove" all words which are at most three characters long.
	 *
	 * @param str an input string
	 * @return the reduced representation of the input
	 */
	public static String canonizeTitle(String str)
	{
		if (str == null)
		{
			return null;
		}

		// This removes every word of at most three characters. \G lets consecutive short words
		// chain, so "Learning to rank" gives "LEARNING RANK".
		str = str.replaceAll("(\\s+|\\G|^)\\S{0,3}(\\s+|$)", " ");

		// now make the title "canonical":
		return canonizeGeneric(str);
	}

	/**
	 * Categorizes an identifier by its form.
	 *
	 * @param identifierUntrimmed The identifier to categorize.
	 * @return The identifier category, SisäinenTunniste (internal identifier) by default.
	 */
	public static String categorizeIdentifier(String identifierUntrimmed)
	{
		if (identifierUntrimmed == null)
		{
			return null;
		}

		String result = "SisäinenTunniste"; // default is non-permanent internal identifier
		String identifier = identifierUntrimmed.toLowerCase().trim();

		// Input is lowercased, so prefixes match case-insensitively. The specific info: prefixes
		// must stay ahead of plain "info".
		if (identifier.startsWith("http"))
		{
			result = "URLTunniste";
		}
		else if (identifier.startsWith("urn"))
		{
			result = "URNTunniste";
		}
		else if (identifier.startsWith("info:oai"))
		{
			result = "OAITunniste";
		}
		else if (identifier.startsWith("info:ofi"))
		{
			result = "OpenURLTunniste";
		}
		else if (identifier.startsWith("info:doi"))
		{
			result = "DOITunniste";
		}
		else if (identifier.startsWith("info"))
		{
			result = "INFOTunniste";
		}
		else if (identifier.length() > 16)
		{
			// But not too short
			if (identifier.matches("(.*(\\.|,)+.*){2,}"))
			{
				// At least two dots or commas
				String leftExt = identifier.substring(0, 4);
				String rightExt = identifier.substring(identifier.length() - 4);

				// This recognises years 1800–2019 in the first or last four characters, e.g.
				// "smith, j. some title 1998".
				if (leftExt.matches("(1[8-9]\\d{2})|(20[0-1]\\d)") || rightExt.matches("(1[8-9]\\d{2})|(20[0-1]\\d)"))
				{
					// Prolly a starting or an end year
					result = "ViittausTunniste";
				}
			}
		}
		else
		{
			if (identifier.indexOf("://") != -1)
			{
				result = "URITunniste";
			}
		}

		return result;
	}

	/**
	 * Splits an actor into it's "components".
	 *
	 * @param 	actor 		The actor to be split.
	 * @param 	format 		Expected output format.
	 * @return The actor string "split" into
	 * CiteSeer format if format is ACTOR_CITESEER (lastname, firstname)
	 * OR as it is if format is ACTOR_OTHER (firstname lastname)
	 */
	public static String[] splitActor(String actor, int format)
	{
		if (actor == null)
		{
			return null;
		}

		String actorType;
		// Unlike canonizeActor, the actor is returned uncanonized.
		actorType = determineActorType(actor);

		if (actorType.equals("Henkilö") && format == ACTOR_CITESEER)
		{
			// The raw text is split untrimmed: "Smith, J." gives Smith and " J.".
			return splitPerson(actor);
		}
		else
		{
			return new String[]{actorType, actor};
		}
	}

	/**
	 * Determines the type of a given actor (is it a person or an organisation)
	 * @param actor The actor to be categorized.
	 * @return "Henkilö" (person), "Organisaatio" (organisation) or "Joku" (other)
	 */
	private static String determineActorType(String actor)
	{
		String actorType;
		actorType = "Joku"; // default

		// These rules mirror canonizeActor's categorisation and must be changed together with it.
		if (actor.indexOf("://") != -1 || actor.indexOf("www.") != -1)
		{
			// URL to Homepage
			// Nothing below applies.
			// TODO We might want to evaluate more: domain?
			return actorType;
		}
		else
		{
			actor = canonizeGeneric(actor);

			for (int i = 0; i < ORGKEYWORDS.length; i++)
			{
				if (actor.indexOf(ORGKEYWORDS[i]) != -1)
				{
					return "Organisaatio";
				}
			}
		}

		// Initial as signature: Strongest indication of "person"
		if (actor.matches(".* [A-Z]\\..*"))
		{
			return "Henkilö";
		}
		else
		{
			for (int j = 0; j < PERSONKEYWORDS.length; j++)
			{
				if (actor.indexOf(PERSONKEYWORDS[j]) != -1)
				{
					return "Henkilö";
				}
			}
		}
		return actorType;
	}

	/**
	 * Returns an array of the character "split" version of a person, i.e. a composite
	 * of several elements or parameters that appear together.
	 *
	 * @param 	name		 The person string to be split.
	 * @return					 A string array of the name "split" into an array safely.
	 */
	public static String[] splitPerson(String name)
	{
		if (name == null)
		{
			return null;
		}

		// split drops trailing empty pieces: "Smith," gives only Smith. An empty name gives a
		// single empty name.
		String[] splitAuthor = name.split(","); // Split at each comma

		String[] arrAuthorNew = new String[splitAuthor.length + 1];
		arrAuthorNew[0] = "Henkilö";

		for (int i = 1; i < arrAuthorNew.length; i++)
		{
			arrAuthorNew[i] = splitAuthor[i - 1];
		}

		return arrAuthorNew;
	}

	/**
	 * Reads the specified input file.
	 *
	 * @param fileName  Name of the file to be read
	 * @return the file contents as a single string.
	 */
	public static String readFile(String fileName)
	{
		try
		{
			File file = new File(fileName);

			// Missing paths and directories return null, just as read errors do.
			if (!file.isFile())
			{
				return null;
			}

			BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			char[] chars = new char[(int) file.length()];

			// the file may hold fewer characters than bytes
			int total = 0;
			int count;
			// read may deliver fewer characters than requested, so the loop runs until the array
			// is full or EOF. total bounds the result.
			while (total < chars.length && (count = buffer.read(chars, total, chars.length - total)) != -1)
			{
				total += count;
			}

			String fileContent = new String(chars, 0, total);
			buffer.close();

			return fileContent;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Save a string as a file.
	 *
	 * @param fileName The destination file path
	 * @param content The string to be saved.
	 * @param append <code>true</code> if the content should be appended to a preexisting file, <code>false</code> otherwise.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	public static boolean saveFile(String fileName, String content, boolean append)
	{
		try
		{
			// With append false an existing file is truncated. A null content or any I/O error
			// returns false.
			BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, append), "UTF-8"));
			buffer.write(content);
			buffer.close();

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Load a properties file from given file name.
	 *
	 * @param fileName Name of the file where the properties to be loaded are located.
	 * @return the properties (null in case of failure).
	 */
	public static Properties loadProperties(String fileName)
	{
		try
		{
			Properties props = new Properties();
			FileInputStream in = new FileInputStream(new File(fileName));
			props.load(in);
			in.close();

			return props;
		}
		catch (Exception e)
		{
			// The error is only printed, so callers must check for null.
			System.out.println("ERROR in Tools.loadProperties: " + e);
		}

		return null;
	}
}
