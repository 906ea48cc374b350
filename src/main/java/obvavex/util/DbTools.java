package obvavex.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A general use static class with various database utility methods.
 */
@SuppressWarnings("unused")
public class DbTools
{
	//constructor is private
	private DbTools()
	{
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * Creates a database connection based on the given collection of connection parameters.
	 *
	 * @param dbProperties The connection parameters (jdbc_driver, jdbc_url, jdbc_user, jdbc_pass).
	 * @return A database connection.
	 * @throws SQLException If the connection parameters are incomplete, the driver cannot be loaded,
	 *                      or on any other error related to a database access.
	 */
	public static Connection createDbConnection(Properties dbProperties) throws SQLException
	{
		// Only these four keys are required; jdbc_conproperties is optional and is appended
		// straight onto the URL.
		String dbDriver = dbProperties.getProperty("jdbc_driver");
		String dbURL = dbProperties.getProperty("jdbc_url");
		String dbUser = dbProperties.getProperty("jdbc_user");
		String dbPass = dbProperties.getProperty("jdbc_pass");
		String dbProps = dbProperties.getProperty("jdbc_conproperties");

		// A missing jdbc_conproperties becomes empty so the URL does not end in the text "null".
		if (dbProps == null)
		{
			dbProps = "";
		}

		Connection dbCon = null;

		if (dbDriver != null && dbURL != null && dbUser != null && dbPass != null)
		{
			//load jdbc driver (instantiating the appropriate driver class):
			try
			{
				// Loading the driver class lets it register itself with DriverManager. Any
				// failure, including a missing class or constructor, surfaces only as an
				// SQLException with the cause's message.
				Class.forName(dbDriver).newInstance();
			}
			catch (Exception e)
			{
				throw new SQLException("Cannot load database driver: " + e.getMessage());
			}

			//make a connection:
			dbCon = DriverManager.getConnection(dbURL + "/" + dbProps, dbUser, dbPass);
		}
		else
		{
			throw new SQLException("connection parameters incomplete");
		}

		return dbCon;
	}

	/**
	 * Creates a database connection based on the given collection of connection parameters.
	 *
	 * @param dbProperties The connection parameters (jdbc_driver, jdbc_url, jdbc_user, jdbc_pass).
	 * @param schema       A schema to be used with the connection (may be empty).
	 * @return A database connection.
	 * @throws SQLException If the connection parameters are incomplete, the driver cannot be loaded,
	 *                      or on any other error related to a database access.
	 */
	public static Connection createDbConnection(Properties dbProperties, String schema) throws SQLException
	{
		String dbDriver = dbProperties.getProperty("jdbc_driver");
		String dbURL = dbProperties.getProperty("jdbc_url");
		String dbUser = dbProperties.getProperty("jdbc_user");
		String dbPass = dbProperties.getProperty("jdbc_pass");
		String dbProps = dbProperties.getProperty("jdbc_conproperties");

		if (dbProps == null)
		{
			dbProps = "";
		}

		Connection dbCon = null;

		if (dbDriver != null && dbURL != null && dbUser != null && dbPass != null)
		{
			if (schema.length() > 0)
			{
				schema = "/" + schema;
			}

			//load jdbc driver (instantiating the appropriate driver class):
			try
			{
				Class.forName(dbDriver).newInstance();
			}
			catch (Exception e)
			{
				throw new SQLException("Cannot load database driver: " + e.getMessage());
			}

			//make a connection:
			dbCon = DriverManager.getConnection(dbURL + schema + dbProps, dbUser, dbPass);
		}
		else
		{
			throw new SQLException("connection parameters incomplete");
		}

		return dbCon;
	}

	//-----------------------------------------------------------------------------------------

	/**
	 * Escape backslashes and apostrophes in the given string.
	 *
	 * @param string A string to be escaped.
	 * @return An string with backslashes and apostrophes escaped (<code>null</code> if the parameter is <code>null</code>).
	 */
	public static String escSQL(String string)
	{
		if (string == null)
		{
			return null;
		}
		else
		{
			// Backslashes are doubled first so the backslashes added before apostrophes are not
			// doubled again: a'b\ becomes a\'b\\.
			return string.replace("\\", "\\\\").replace("'", "\\'");
		}
	}

	/**
	 * Returns (possibly escaped) SQL-safe constant
	 * that can be inserted to database prepared statement.
	 *
	 * @param input A string to be escaped.
	 * @return An SQL-safe string, or SQL NULL if <code>input</code> is <code>null</code>.
	 */
	public static String safeStr(String input)
	{
		if (input == null)
		{
			// This is the unquoted keyword, so SQL sees a null value rather than the text NULL.
			return "NULL";
		}
		else
		{
			return "'" + input.replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
	}

	/**
	 * Format the given date.
	 *
	 * @param date The Date object to be formatted.
	 * @return A string of the form "yyyy-MM-dd".
	 */
	public static String formatDate(Date date)
	{
		// SimpleDateFormat instances are not meant to be shared between threads, so one is built
		// per call.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * Prepare the given parameter as a safe SQL string.
	 *
	 * @param input The string to be prepared.
	 * @param len   Maximum length of the output string, excluding escapes and apostrophes.
	 * @return A safe SQL string constant (such as <code>'derp'</code>), or <code>''</code> if the input is <code>null</code>
	 */
	public static String SQLstr(String input, int len)
	{
		// Null gives the empty literal '', not SQL NULL as safeStr does.
		if (input == null)
		{
			input = "";
		}
		else if (!input.equals(""))
		{
			// A negative len is treated as 0 so substring cannot throw. Truncation happens before
			// escaping, so "a'bc" with len 3 gives 'a\'b', which is longer than len.
			len = Math.max(len, 0);
			input = input.substring(0, Math.min(input.length(), len));
		}

		return "'" + escSQL(input) + "'";
	}
}
