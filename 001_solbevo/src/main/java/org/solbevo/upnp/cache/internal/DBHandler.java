/*
 * Keeps a local HSQLDB file database that caches the children of UPnP containers, their searchable
 * properties and internal settings such as the schema version. connect opens or creates the
 * database, checks the stored version and rebuilds the files when that version differs; every
 * other method needs an open connection from it. Container children go into the cache table in
 * chunks, and only after all chunks succeed is the container marked in the state table, which
 * loadEntries and insertEntries check first. removeEntries applies one condition to the cache,
 * properties and state tables. A shared interrupt flag set by stopDoing aborts batch inserts and
 * property reads.
 */
package org.solbevo.upnp.cache.internal;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.hsqldb.HsqlException;
import org.hsqldb.jdbcDriver;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.cache.AbstractQuery;
import org.solbevo.upnp.cache.BaseQuery;
import org.solbevo.upnp.cache.Expression;
import org.solbevo.upnp.cache.Expression.Key;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.UPnPFactory;
import org.solbevo.upnp.misc.Identifier.ContainerIdentifier;
import org.solbevo.upnp.misc.Identifier.DeviceIdentifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.search.Operator;

public class DBHandler
{
	/**
	 * Used both as the VARCHAR size of id, title and class columns and as the upper bound for
	 * internal-table keys.
	 */
	public static final int MAX_LENGTH_IDENTIFIER = 1024;
	/**
	 * Size of the long VARCHAR columns (hierarchy ids, property keys and values, internal values)
	 * and the upper bound for internal values.
	 */
	public static final int MAX_LENGTH_LONGVALUE = 1024 * 1024;
	/**
	 * Written before and after each id by buildParentContainerIdsString.
	 */
	public static final char PARENTCONTAINERID_SEPARATOR_CHAR = '#';

	private final static String NAME_TABLE_CACHE = "cache";
	private final static String NAME_TABLE_CACHE_STATE = NAME_TABLE_CACHE + "_state";
	private final static String NAME_TABLE_PROPERTIES = "properties";
	private final static String NAME_TABLE_INTERNAL = "internal";
	private final static String NAME_KEY_VERSION = "version";
	/**
	 * Schema version stored in the internal table; connect compares the stored value against it to
	 * decide between keep, recreate or refuse.
	 */
	private final static int VERSION = 3;
	/**
	 * Sets the in-memory row limit of HSQLDB results and the ROWNUM bound that caps each DELETE in
	 * removeEntries.
	 */
	private final static int MAX_ROWS_PER_STATEMENT = 10000;

	/**
	 * Passed to every toSqlWhereCondition call so the query classes escape wildcard characters the
	 * same way.
	 */
	private final char ESCAPE_CHAR = '\\';

	/**
	 * Registers the HSQLDB driver once when the class loads; a failure is only logged, so a later
	 * connect fails instead.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new jdbcDriver());
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG
				.log(Level.SEVERE, "Couldn't register JDBC driver", e);
		}
	}

	/**
	 * Null while disconnected; executeQuery rejects calls in that state.
	 */
	private Connection connection = null;
	private File fileDB = null;
	/**
	 * Set only in connect when no internal table was found; nothing in this class resets it.
	 */
	private boolean initializationRequired = false;
	/**
	 * Checked per element in the batch insert and per row in loadProperties; nothing in this class
	 * clears it after stopDoing.
	 */
	private boolean interrupt = false;

	DBHandler()
	{
	}

	/**
	 * Returns true when the database is usable; the version decision follows three cases: no
	 * internal table gives -2 and a new schema, a stored version above VERSION refuses and
	 * disconnects, and any other mismatch (including -1 for a missing or unreadable version)
	 * deletes and rebuilds the files.
	 */
	boolean connect(final File fileDBDir)
	{
		// Closes any earlier connection first so one handler never holds two connections.
		disconnect();

		try
		{
			// All HSQLDB files share the "db" prefix inside the given directory; recreateDB uses
			// this file's parent to find that directory again.
			fileDB = new File(fileDBDir, "db");

			Properties props = new Properties();
			// CACHED tables keep their rows on disk rather than fully in memory.
			props.setProperty("hsqldb.default_table_type", "CACHED");
			props.setProperty("hsqldb.applog", "0");
			props.setProperty("hsqldb.sqllog", "0");
			props.setProperty("hsqldb.large_data", "true");
			props.setProperty("hsqldb.log_data", "true");
			props.setProperty("hsqldb.log_size", "10");
			props.setProperty("hsqldb.nio_data_file", "false");
			props.setProperty("hsqldb.result_max_memory_rows", Integer.toString(MAX_ROWS_PER_STATEMENT));

			// shutdown=true makes HSQLDB close the database when the last connection closes.
			connection = DriverManager.getConnection(new StringBuilder("jdbc:hsqldb:file:")
				.append(fileDB.getAbsolutePath())
				.append(";shutdown=true;check_props=true")
				.toString(), props);

			// -2 stays only when the internal table is absent, marking a database that has never
			// been set up.
			int version = -2;
			if (isDBExisting()) {
				version = determineDBVersion();
			}
			// Example: a stored "5" exceeds VERSION 3, so the user is told and connect returns
			// false.
			if (version > VERSION)
			{
				CacheManagerImpl.LOG.log(Level.SEVERE, new StringBuilder(
					"The DB was created with a newer version than mine: ").append(
					version).append(" (required/actual version is ").append(
					VERSION).append(")").toString());
				Activator.showStatus(new Status(IStatus.ERROR,
					"org.solbevo.upnp",
					"Use new version of eezUPnP, matching the cache DB!"));
				disconnect();
				return false;
			}
			else if (version != VERSION && version > -2)
			{
				CacheManagerImpl.LOG.log(Level.INFO, new StringBuilder(
					"Delete incompatible index DB with version ").append(version).append(
					" (required/actual version is ").append(VERSION).append(")").toString());
				Activator.showStatus(new Status(IStatus.INFO,
					"org.solbevo.upnp",
					"Reset cache DB, because incompatible version was found."));
				// recreateDB calls connect again, which then finds no tables and creates them.
				return recreateDB();
			}
			else if (version == -2)
			{
				initializationRequired = true;
			}

			if(initializationRequired)
			{
				createDBStructure();
			}

			return true;
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				"Connection to database or creation of tables failed", e);
		}
		return false;
	}

	/**
	 * Needs a prior connect, because the directory is taken from fileDB; returns false when that
	 * never happened or when deletion or reconnection fails.
	 */
	boolean recreateDB()
	{
		if (fileDB == null)
		{
			return false;
		}

		try
		{
			final File fileDBDir = fileDB.getParentFile();

			// Disconnecting first lets HSQLDB shut down and release its files before they are
			// deleted.
			disconnect();
			deleteDBFiles(fileDBDir);

			return connect(fileDBDir);
		}
		catch(Exception ex)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE, "Recreation of database failed", ex);
		}
		return false;
	}

	/**
	 * Deletes depth first so each directory is empty by the time its own delete runs; the first
	 * file that cannot be deleted stops the walk with an SQLException.
	 */
	private static void deleteDBFiles(final File entry) throws SQLException
	{
		if(entry == null || !entry.exists())
		{
			return;
		}

		if(entry.isDirectory())
		{
			File[] children = entry.listFiles();
			if(children != null && children.length != 0)
			{
				for(File child : children)
				{
					deleteDBFiles(child);
				}
			}
		}

		if(!entry.delete())
		{
			throw new SQLException(new StringBuilder("Couldn't delete DB file ")
				.append(entry.getName())
				.toString(), "61000");
		}
	}

	boolean isInitializationRequired()
	{
		return initializationRequired;
	}

	/**
	 * Creates the cache, cache-state, properties and internal tables, each with an index on the
	 * device and container columns or on the key; the version row is written last, so an internal
	 * table without it reads as version -1 at the next connect and leads to a rebuild.
	 */
	private void createDBStructure() throws SQLException
	{
		executeChange(new StringBuilder("CREATE TABLE ").append(NAME_TABLE_CACHE)
			.append(" (deviceId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), containerId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), itemId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), index INTEGER, title VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), upnpClass VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), xmlContent LONGVARCHAR)")
			.toString()
			);

		// Supports the lookup by device and container used by loadEntries and removeEntries.
		executeChange(new StringBuilder("CREATE INDEX ")
			.append(NAME_TABLE_CACHE)
			.append("_container_index")
			.append(" ON ")
			.append(NAME_TABLE_CACHE)
			.append(" (deviceId,containerId)")
			.toString()
			);
		executeChange(new StringBuilder("CREATE INDEX ")
			.append(NAME_TABLE_CACHE)
			.append("_selection_index")
			.append(" ON ")
			.append(NAME_TABLE_CACHE)
			.append(" (deviceId,containerId,itemId)")
			.toString()
			);

		// One row here marks a container as fully cached; isCached only counts rows and does not
		// read the state column.
		executeChange(new StringBuilder("CREATE TABLE ")
			.append(NAME_TABLE_CACHE_STATE)
			.append(" (deviceId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), containerId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), state BOOLEAN)")
			.toString()
			);
		executeChange(new StringBuilder("CREATE INDEX ")
			.append(NAME_TABLE_CACHE_STATE)
			.append("_container_state")
			.append(" ON ")
			.append(NAME_TABLE_CACHE_STATE)
			.append(" (deviceId,containerId)")
			.toString()
			);

		// Each row holds one key/value pair of an object together with the encoded ids of its
		// parent containers.
		executeChange(new StringBuilder("CREATE TABLE ")
			.append(NAME_TABLE_PROPERTIES)
			.append(" (deviceId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), containerId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), itemId VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), parentcontainerHierarchyIds VARCHAR(")
			.append(MAX_LENGTH_LONGVALUE)
			.append("), key VARCHAR(")
			.append(MAX_LENGTH_LONGVALUE)
			.append("), value VARCHAR(")
			.append(MAX_LENGTH_LONGVALUE)
			.append("))")
			.toString()
			);
		executeChange(new StringBuilder("CREATE INDEX ")
			.append(NAME_TABLE_PROPERTIES)
			.append("_index")
			.append(" ON ")
			.append(NAME_TABLE_PROPERTIES)
			.append(" (deviceId,containerId,itemId)")
			.toString()
			);

		executeChange(new StringBuilder("CREATE TABLE ")
			.append(NAME_TABLE_INTERNAL)
			.append(" (key VARCHAR(")
			.append(MAX_LENGTH_IDENTIFIER)
			.append("), value VARCHAR(")
			.append(MAX_LENGTH_LONGVALUE)
			.append(") NULL)")
			.toString()
			);
		executeChange(new StringBuilder("CREATE INDEX ")
			.append(NAME_TABLE_INTERNAL)
			.append("_index")
			.append(" ON ")
			.append(NAME_TABLE_INTERNAL)
			.append(" (key)")
			.toString()
			);

		// save version
		try
		{
			// insertInternalValue throws BackingStoreException, so it is converted to keep this
			// method's SQLException contract.
			insertInternalValue(NAME_KEY_VERSION, Integer.toString(VERSION));
		}
		catch(Exception e)
		{
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Runs one update and commits it at once, or rolls back when the driver reports -1; returns
	 * the affected row count that removeEntries uses to decide whether to repeat a delete.
	 */
	private int executeChange(String expression) throws SQLException
	{
		Statement st = null;
		try
		{
			st = connection.createStatement();
			int i = st.executeUpdate(expression);    // run the query
			if(i == -1)
			{
				CacheManagerImpl.LOG.log(Level.INFO, new StringBuilder("db error : ")
					.append(expression)
					.toString());
				connection.rollback();
			}
			else
			{
				connection.commit();
			}
			return i;
		}
		finally
		{
			if(st != null)
			{
				st.close();
			}
		}
	}

	/**
	 * Pairs a result set with the statement that produced it so callers can release both with one
	 * close in their finally block.
	 */
	private class DBReturn
	{
		final Statement statement;
		final ResultSet resultSet;

		DBReturn(final Statement s, final ResultSet rs)
		{
			statement = s;
			resultSet = rs;
		}

		/**
		 * Closes the result set before its statement; errors are printed and not rethrown, so
		 * cleanup never hides the caller's own exception.
		 */
		void close()
		{
			try
			{
				if(resultSet != null)
				{
					resultSet.close();
				}
				if(statement != null)
				{
					statement.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A positive maxResults caps the rows; zero or a negative value leaves the driver's default.
	 * On success the caller owns the returned DBReturn and must close it.
	 */
	private DBReturn executeQuery(final String expression, final int maxResults) throws SQLException
	{
		if(connection == null)
			throw new SQLException("NO database connection available");
		if(CacheManagerImpl.LOG.isLoggable(Level.FINEST))
			CacheManagerImpl.LOG.log(Level.FINEST, new StringBuilder(
				"index DB, executeQuery: ")
				.append(expression)
				.toString());
		Statement st = connection.createStatement();
		try
		{
			if(maxResults > 0)
				st.setMaxRows(maxResults);
			ResultSet resultSet = st.executeQuery(expression);
			return new DBReturn(st, resultSet);
		}
		catch(SQLException ex)
		{
			// The statement is closed here only on failure, since no DBReturn reaches the caller
			// to close it.
			st.close();
			throw ex;
		}
	}

	void stopDoing()
	{
		interrupt = true;
	}

	/**
	 * Commits pending work and sends SHUTDOWN before closing so HSQLDB writes its files; the field
	 * is cleared even when this fails.
	 */
	void disconnect()
	{
		if(connection != null)
		{
			try
			{
				connection.commit();

				Statement st = connection.createStatement();

				st.execute("SHUTDOWN");
				st.close();

				connection.close();
			}
			catch(SQLException ex)
			{
				CacheManagerImpl.LOG.log(Level.WARNING, "Disconnect from index DB failed",
					ex);
			}
		}
		connection = null;
	}

	/**
	 * Returns -1 both when no version row exists and when reading or parsing fails, which connect
	 * treats as an outdated database.
	 */
	private int determineDBVersion()
	{
		try
		{
			String versionString = loadInternalValue(NAME_KEY_VERSION);
			if(versionString == null)
			{
				return -1;
			}
			return Integer.parseInt(versionString);
		}
		catch(Exception ex)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				"Accessing DB to determine cache DB version failed", ex);
			return -1;
		}
	}

	/**
	 * Probes the internal table with a count query; any failure counts as "not existing". That one
	 * HSQLDB error code and state pair returns false without printing the stack trace, all other
	 * failures print it first.
	 */
	private boolean isDBExisting()
	{
		DBReturn result = null;
		try
		{
			result = executeQuery(new StringBuilder("SELECT COUNT(*) FROM ")
				.append(NAME_TABLE_INTERNAL)
				.toString(), -1);
		}
		catch (SQLException e)
		{
			if (e.getCause() instanceof HsqlException)
			{
				final HsqlException cause = (HsqlException) e.getCause();
				if (cause.getErrorCode() == -5501 && "42501".equals(cause.getSQLState()))
				{
					return false;
				}
			}
			e.printStackTrace();
			return false;
		}
		finally {
			if (result != null)
			{
				result.close();
			}
		}

		return true;
	}

	/**
	 * Returns null, not an empty collection, when the container has no cache-state row, so callers
	 * can tell "not cached" from "cached but empty". Rows come back in their stored index order,
	 * which insertEntries fills from each child's position.
	 */
	Collection<IUPnPObject> loadEntries(final DeviceIdentifier deviceId,
		final ContainerIdentifier parentContainerIdentifier) throws Exception
	{
		if(deviceId == null || parentContainerIdentifier == null)
		{
			throw new IllegalArgumentException("Parameter missing");
		}
		if(!isCached(deviceId, parentContainerIdentifier))
		{
			return null;
		}

		Expression expression1 = new Expression(Key.Device,
			Operator.EQUALS,
			deviceId.getValue());
		Expression expression2 = new Expression(Key.Container,
			Operator.EQUALS,
			parentContainerIdentifier.getValue());
		AbstractQuery query = new BaseQuery(expression1, expression2);

		StringBuffer bufferWhere = new StringBuffer(100);
		bufferWhere.append(query.toSqlWhereCondition(ESCAPE_CHAR));
		bufferWhere.append(" ORDER BY index ASC");
		return processEntriesQeury(bufferWhere.toString());
	}

	/**
	 * Builds one OR clause of (device, container, item) triples; for two identifiers the WHERE
	 * reads (deviceId='d' AND containerId='c' AND itemId='1') OR (... itemId='2').
	 */
	@Deprecated
	Collection<IUPnPObject> loadEntries(final Collection<UPnPIdentifier> identifiers) throws Exception
	{
		if(identifiers == null || identifiers.isEmpty())
		{
			return Collections.emptyList();
		}

		StringBuffer bufferWhere = new StringBuffer(100);
		boolean firstIndex = true;
		for(final UPnPIdentifier identifier : identifiers)
		{
			if(!firstIndex)
			{
				bufferWhere.append(" OR ");
			}

			bufferWhere.append('(');
			bufferWhere.append("deviceId='");
			bufferWhere.append(escapeValue(identifier.getDeviceId()));
			bufferWhere.append("' AND ");

			bufferWhere.append("containerId='");
			bufferWhere.append(escapeValue(identifier.getContainerId()));
			bufferWhere.append("' AND ");

			bufferWhere.append("itemId='");
			bufferWhere.append(escapeValue(identifier.getId()));
			bufferWhere.append("')");

			firstIndex = false;
		}

		Collection<IUPnPObject> resultList = processEntriesQeury(bufferWhere.toString());

		// Duplicate identifiers in the input or duplicate rows in the table both make the counts
		// differ and end in this exception.
		if(resultList.size() != identifiers.size())
		{
			throw new IllegalStateException("Couldn't load all requested entries");
		}

		return resultList;
	}

	/**
	 * Runs the SELECT with the given WHERE text and turns each row into an object through
	 * UPnPFactory; a row the factory cannot turn into an object aborts the whole load.
	 */
	private Collection<IUPnPObject> processEntriesQeury(final String where) throws Exception
	{
		final List<IUPnPObject> resultList = new LinkedList<IUPnPObject>();

		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT ");
		buffer.append("itemId,title,upnpClass,xmlContent");
		buffer.append(" FROM ");
		buffer.append(NAME_TABLE_CACHE);
		buffer.append(" WHERE ");
		buffer.append(where);
		DBReturn result = null;
		try
		{
			result = executeQuery(buffer.toString(), 0);

			// isLast is tested before moving, so an empty result ends when next returns false and
			// a filled one ends right after its last row is read.
			while (!result.resultSet.isLast() && result.resultSet.next())
			{
				final String id = result.resultSet.getString("itemId");
				final String title = result.resultSet.getString("title");
				final String upnpClass = result.resultSet.getString("upnpClass");
				String xmlContent = result.resultSet.getString("xmlContent");

				final IUPnPObject item = UPnPFactory.createObject(id,
					title,
					upnpClass,
					xmlContent);
				if(item == null)
				{
					throw new IllegalStateException(new StringBuilder(
						"Couldn't create object  for: ").append(title).append(" (").append(
						upnpClass).append(")").toString());
				}
				resultList.add(item);
			}

			return resultList;
		}
		finally
		{
			if(result != null)
			{
				result.close();
			}
		}
	}

	/**
	 * Clears the container's rows in all three tables through removeEntries, reporting failure as
	 * false instead of an exception.
	 */
	boolean deleteContainerEntries(final DeviceIdentifier deviceId,
		final ContainerIdentifier containerId)
	{
		final Expression expressionDevice = new Expression(Key.Device,
			Operator.EQUALS,
			deviceId.getValue());
		final Expression expressionContainer = new Expression(Key.Container,
			Operator.EQUALS,
			containerId.getValue());

		try
		{
			removeEntries(expressionDevice, expressionContainer);
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * True when at least one state row matches the device and container; SQL errors are rethrown
	 * unchecked.
	 */
	private boolean isCached(final DeviceIdentifier deviceId,
		final ContainerIdentifier containerId) throws RuntimeException
	{
		DBReturn result = null;
		try
		{
			StringBuilder buffer = new StringBuilder(100);
			buffer.append("SELECT ");
			buffer.append("COUNT(*) as c FROM ");
			buffer.append(NAME_TABLE_CACHE_STATE);
			buffer.append(" WHERE ");

			buffer.append(" deviceId='");
			buffer.append(escapeValue(deviceId.getValue()));
			buffer.append("'");

			buffer.append(" AND containerId='");
			buffer.append(escapeValue(containerId.getValue()));
			buffer.append("'");

			result = executeQuery(buffer.toString(), -1);
			if(!result.resultSet.next())
			{
				return false;
			}
			int rowCount = result.resultSet.getInt("c");

			return rowCount > 0;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			if(result != null)
			{
				result.close();
			}
		}
	}

	private void setAsCached(final DeviceIdentifier deviceId,
		final ContainerIdentifier containerId) throws SQLException
	{
		final String escapedDeviceId = escapeValue(deviceId.getValue());
		final String escapedContainerId = escapeValue(containerId.getValue());

		// Deleting before inserting leaves a single state row per device and container when this
		// method runs twice.
		executeChange(new StringBuilder("DELETE FROM ")
			.append(NAME_TABLE_CACHE_STATE)
			.append(" WHERE deviceId='")
			.append(escapedDeviceId)
			.append("' AND containerId='")
			.append(escapedContainerId)
			.append("'")
			.toString()
			);

		// Each of the two statements is committed separately by executeChange.
		executeChange(new StringBuilder("INSERT INTO ")
			.append(NAME_TABLE_CACHE_STATE)
			.append("(deviceId, containerId, state) VALUES('")
			.append(escapedDeviceId)
			.append("','")
			.append(escapedContainerId)
			.append("','TRUE')")
			.toString()
			);
	}

	/**
	 * Returns false without writing when the container is null, expects no children, or is already
	 * marked cached; empty containers therefore never get a state row and loadEntries keeps
	 * returning null for them.
	 */
	boolean insertEntries(final DeviceIdentifier deviceId,
		final IUPnPContainer container) throws BackingStoreException, IllegalArgumentException
	{
		if (container == null || container.getExpectedChildCount() < 1)
		{
			return false;
		}

		final ContainerIdentifier containerId = (ContainerIdentifier) container
			.getId();
		if (isCached(deviceId, (ContainerIdentifier) container
			.getId()))
		{
			return false;
		}

		CacheManagerImpl.LOG.log(Level.FINE,
			new StringBuilder("Cache container: '").append(
				UPnPUtil.buildHumanReadablePath(container)).append(
				"'").toString());

		try
		{
			/** IMPORTANT: split into sub-arrays */
			IterableList<IUPnPObject> itChildren = container.getAllChilds(null);
			// Example: 4500 children give chunks at 0 (2000), 2000 (2000) and 4000 (500); the
			// start index is passed as the offset so the stored index keeps counting across
			// chunks.
			for (int index = 0; index < itChildren.size();)
			{
				int diff = itChildren.size() - index;
				int nextLength;
				if (diff >= 2000)
				{
					nextLength = 2000;
				}
				else
				{
					nextLength = diff;
				}
				IterableList<IUPnPObject> sublist = itChildren.subList(index, nextLength);
				insertEntries(deviceId.getValue(), containerId.getValue(), sublist, index);
				index += nextLength;
			}

			// Marked cached only after every chunk is stored, so a partly written container is
			// never reported as cached.
			setAsCached(deviceId, containerId);
			return true;
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				new StringBuilder("Couldn't insert new entries for container '").append(
					container.getTitle()).append("' into index DB").toString(), e);

			// Chunks already committed are removed, and the failure reaches the caller as
			// BackingStoreException.
			deleteContainerEntries(deviceId, containerId);
			throw new BackingStoreException(
				"Couldn't insert a new reference into backing store");
		}
	}

	/**
	 * Sends one chunk as a JDBC batch with a single commit; any failure, including an interrupt or
	 * an element without XML, rolls back the whole chunk.
	 */
	private void insertEntries(final String deviceId,
		final String containerId, IterableList<IUPnPObject> entries, final int offset) throws SQLException
	{
		StringBuilder buffer = new StringBuilder(100);
		buffer.append("INSERT INTO ");
		buffer.append(NAME_TABLE_CACHE);
		buffer
			.append("(deviceId,containerId,itemId,index,title,upnpClass,xmlContent)");
		buffer.append(" VALUES");
		buffer.append("(?,?,?,?,?,?,?)");

		PreparedStatement statement = connection.prepareStatement(buffer.toString());
		try
		{
			for(int i = 0; i < entries.size(); ++i)
			{
				// if stopped, return and commit would not be called
				if (interrupt)
				{
					throw new SQLException("Forced to stop");
				}

				final IUPnPObject element = entries.get(i);

				statement.setString(1, deviceId);
				statement.setString(2, containerId);

				final String id = element.getId().getValue();
				statement.setString(3, id);
				// offset plus position gives the child's place in the full container, which
				// loadEntries sorts by.
				statement.setInt(4, offset + i);
				statement.setString(5, element.getTitle());
				statement.setString(6, element.getUPnPCLass());

				final String xmlContent = element.toXML();
				if(xmlContent == null)
				{
					throw new SQLException(new StringBuilder("Item XML is invalid; item: ")
						.append(element.getTitle())
						.append(" [")
						.append(element.getClass().getName())
						.append("]")
						.toString());
				}
				statement.setString(7, xmlContent);
				statement.addBatch();
			}

			statement.executeBatch();

			connection.commit();
		}
		catch(SQLException ex)
		{
			connection.rollback();
			throw ex;
		}
		finally
		{
			statement.close();
		}
	}
	/**
	 * loads a list of properties of all UPnP entries, which match to the specified query
	 * @param query
	 * @param maxCount if <BR>positive value => maximum number of entries;
	 * <BR>negative value => uses default settings of database engine;
	 * <BR>zero => load all entries
	 * @return null in case of problems; an object otherwise
	 */
	List<PropertyRow> loadProperties(final AbstractQuery query, final int maxCount)
	{
		if(query == null)
			return null;

		DBReturn result = null;

		try
		{
			StringBuffer buffer = new StringBuffer(100);
			buffer.append("SELECT ");
			buffer.append("deviceId, containerId, itemId, key, value");
			buffer.append(" FROM ");
			buffer.append(NAME_TABLE_PROPERTIES);
			buffer.append(" WHERE ");
			buffer.append(query.toSqlWhereCondition(ESCAPE_CHAR));

			result = executeQuery(buffer.toString(), maxCount);

			List<PropertyRow> listEntries = new LinkedList<PropertyRow>();

			// The interrupt flag is checked before each row, so stopDoing ends a long read between
			// rows.
			while (!result.resultSet.isLast())
			{
				// if stopped, abort the query
				if (interrupt)
				{
					throw new SQLException("Forced to stop");
				}

				if (!result.resultSet.next())
				{
					break;
				}

				final String deviceId = result.resultSet.getString("deviceId");
				final String containerId = result.resultSet.getString("containerId");
				final String itemId = result.resultSet.getString("itemId");
				final String key = result.resultSet.getString("key");
				final String value = result.resultSet.getString("value");
				listEntries.add(new PropertyRow(new UPnPIdentifier(deviceId, containerId, itemId), key, value));
			}

			return listEntries;
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				"Couldn't query entries from cache DB", e);
		}
		finally
		{
			if(result != null)
			{
				result.close();
			}
		}
		return null;
	}

	/**
	 * The same conditions, joined with AND, apply to the cache, properties and state tables; with
	 * no conditions each table is emptied by one statement.
	 */
	void removeEntries(final Expression... conditions) throws BackingStoreException
	{
		try
		{
			StringBuffer bufferWhere = new StringBuffer(60);
			if(conditions != null && conditions.length > 0)
			{
				bufferWhere.append(" WHERE ");
				for(int i = 0; i < conditions.length; ++i)
				{
					if(i > 0)
					{
						bufferWhere.append(" AND ");
					}
					bufferWhere.append(conditions[i].toSqlWhereCondition(ESCAPE_CHAR));
				}
				// ROWNUM() < 10000 caps each DELETE at 9999 rows, keeping a single statement
				// small.
				bufferWhere.append(" AND ROWNUM() < ").append(MAX_ROWS_PER_STATEMENT);
			}

			StringBuffer bufferCache = new StringBuffer(100);
			bufferCache.append("DELETE FROM ");
			bufferCache.append(NAME_TABLE_CACHE);
			bufferCache.append(bufferWhere.toString());
			int noAffectedRows = 0;
			// A result of exactly 9999 means the cap was hit and rows may remain; example: 25000
			// matches delete 9999, 9999, then 7002 and stop.
			do
			{
				noAffectedRows = executeChange(bufferCache.toString());
			} while (noAffectedRows == MAX_ROWS_PER_STATEMENT - 1);

			StringBuffer bufferProperties = new StringBuffer(100);
			bufferProperties.append("DELETE FROM ");
			bufferProperties.append(NAME_TABLE_PROPERTIES);
			bufferProperties.append(bufferWhere.toString());
			do
			{
				noAffectedRows = executeChange(bufferProperties.toString());
			} while (noAffectedRows == MAX_ROWS_PER_STATEMENT - 1);

			StringBuffer bufferCacheState = new StringBuffer(100);
			bufferCacheState.append("DELETE FROM ");
			bufferCacheState.append(NAME_TABLE_CACHE_STATE);
			bufferCacheState.append(bufferWhere.toString());
			// Deleted once without the repeat loop.
			executeChange(bufferCacheState.toString());
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				"Couldn't remove entries from cache DB", e);
			// An OutOfMemoryError wrapped in a RuntimeException as the cause ends the whole
			// process with exit status 2.
			if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof OutOfMemoryError)
			{
				System.exit(2);
			}
			throw new BackingStoreException("Couldn't remove reference from backing store");
		}
	}

	/**
	 * Wraps each id in the separator on both sides; for ids "a" and "b" the result is "#a##b#". A
	 * null or empty collection gives "".
	 */
	private static String buildParentContainerIdsString(final Collection<String> listParentContainerHierrachyIds)
	{
		if (listParentContainerHierrachyIds == null || listParentContainerHierrachyIds.isEmpty())
		{
			return "";
		}

		StringBuilder buffer = new StringBuilder();
		for(final String id : listParentContainerHierrachyIds)
		{
			buffer.append(PARENTCONTAINERID_SEPARATOR_CHAR);
			buffer.append(id);
			buffer.append(PARENTCONTAINERID_SEPARATOR_CHAR);
		}

		return buffer.toString();
	}

	/**
	 * Writes all rows in one multi-row INSERT of escaped literals, committed by executeChange;
	 * every row gets the same parent hierarchy string.
	 */
	void insertProperties(final Collection<String> listParentContainerHierrachyIds,
		PropertyRow... rowsArr) throws BackingStoreException, IllegalArgumentException
	{
		if (rowsArr == null || rowsArr.length < 1)
		{
			return;
		}

		try
		{
			StringBuilder buffer = new StringBuilder(100);
			buffer.append("INSERT INTO ");
			buffer.append(NAME_TABLE_PROPERTIES);
			buffer.append("(deviceId, containerId, itemId, parentcontainerHierarchyIds, key, value");
			buffer.append(") VALUES");

			for(int i = 0; i < rowsArr.length; ++i)
			{
				if(i > 0)
				{
					buffer.append(',');
				}
				buffer.append("('");
				buffer.append(escapeValue(rowsArr[i].getIdentifier().getDeviceId()));

				buffer.append("','");
				buffer.append(escapeValue(rowsArr[i].getIdentifier()
					.getContainerId()));

				buffer.append("','");
				buffer.append(escapeValue(rowsArr[i].getIdentifier().getId()));

				buffer.append("','");
				buffer.append(escapeValue(buildParentContainerIdsString(listParentContainerHierrachyIds)));

				buffer.append("','");
				buffer.append(escapeValue(rowsArr[i].getPropertyName()));

				buffer.append("','");
				buffer.append(escapeValue(rowsArr[i].getPropertyValue()));

				buffer.append('\'');
				buffer.append(')');
			}

			executeChange(buffer.toString());
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				"Couldn't insert new property into cache DB", e);
			throw new BackingStoreException(
				"Couldn't insert a new property into backing store");
		}
	}

	/**
	 * Replaces any existing row for the key; a null value is stored as SQL NULL, and
	 * loadInternalValue then returns null just as for a missing key.
	 */
	private void insertInternalValue(final String key, final String value) throws BackingStoreException, IllegalArgumentException
	{
		if (key == null || key.length() == 0 || key.length() > MAX_LENGTH_IDENTIFIER)
		{
			throw new IllegalArgumentException("Key invalid");
		}
		if (value != null && value.length() > MAX_LENGTH_LONGVALUE)
		{
			throw new IllegalArgumentException("Value invalid");
		}

		try
		{
			executeChange(new StringBuilder("DELETE FROM ")
				.append(NAME_TABLE_INTERNAL)
				.append(" WHERE key='")
				.append(escapeValue(key))
				.append("'")
				.toString());

			if (value != null)
			{
				executeChange(new StringBuilder("INSERT INTO ")
					.append(NAME_TABLE_INTERNAL)
					.append("(key, value) VALUES('")
					.append(escapeValue(key))
					.append("','")
					.append(escapeValue(value))
					.append("')")
					.toString());
			}
			else
			{
				executeChange(new StringBuilder("INSERT INTO ")
					.append(NAME_TABLE_INTERNAL)
					.append("(key, value) VALUES('")
					.append(escapeValue(key))
					.append("', NULL)")
					.toString());
			}
		}
		catch(SQLException e)
		{
			CacheManagerImpl.LOG.log(Level.SEVERE,
				"Couldn't set value in index DB", e);
			throw new BackingStoreException("Couldn't set value in backing store");
		}
	}

	/**
	 * Returns null for a missing key, a stored NULL or any SQL failure; only failures with a state
	 * other than S0002 print their stack trace.
	 */
	String loadInternalValue(final String key) throws IllegalArgumentException
	{
		if (key == null || key.length() == 0 || key.length() > MAX_LENGTH_IDENTIFIER)
		{
			throw new IllegalArgumentException("Key invalid");
		}

		DBReturn result = null;
		try
		{
			result = executeQuery(new StringBuilder("SELECT value FROM ")
				.append(NAME_TABLE_INTERNAL)
				.append(" WHERE key='")
				.append(escapeValue(key))
				.append("'")
				.toString(), 1);

			if (!result.resultSet.next())
			{
				return null;
			}
			return result.resultSet.getString("value");
		}
		catch (SQLException e)
		{
			if (!"S0002".equals(e.getSQLState())) {
				e.printStackTrace();
			}
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}

		return null;
	}

	/**
	 * Doubles single quotes so a value fits inside a quoted SQL literal; for example O'Neil
	 * becomes O''Neil. Null stays null.
	 */
	public static String escapeValue(final String value)
	{
		if (value == null)
		{
			return null;
		}

		return value.replace("'", "''");
	}
}
