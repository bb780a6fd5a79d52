/*
 * Reads the database catalog (procedures, functions, synonyms, triggers, packages, schemas and
 * partition layout) and turns each object into SQL text or metadata attached to the inherited
 * schema object. Each init method builds a query string and a prepared statement in inherited
 * fields, and the matching get method binds the schema name, runs it and adds one schema object
 * per row, so the init call must come first. Partition loading runs only in Redwood mode on
 * servers above 9.0. It caches its prepared statements in this instance and rebinds them for every
 * table.
 */
package com.drararix.dbhandler.enterprisedb;

import com.drararix.MigrationToolkit;
import com.drararix.common.IMTKConnection;
import com.drararix.common.MTKConstants;
import com.drararix.commons.db.DBUtils;
import com.drararix.jdbc2.AbstractJdbc2Connection;
import com.drararix.schema.metadata.ColumnList;
import com.drararix.schema.metadata.Function;
import com.drararix.schema.metadata.Procedure;
import com.drararix.schema.metadata.Synonym;
import com.drararix.schema.metadata.Table;
import com.drararix.schema.metadata.Trigger;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaData extends com.drararix.dbhandler.postgresql.MetaData 
{
	/**
	 * One row per partitioned table. The same text also backs subPartitionTypePS, which reads only
	 * the subpartitioning columns.
	 */
	private final String PARTITION_TYPE_QUERY = "SELECT partitioning_type, partition_count, partitioning_key_count, subpartitioning_type, subpartitioning_key_count FROM all_part_tables WHERE schema_name = ? AND table_name = ?";
	private final String PARTITION_KEY_COLS_QUERY = "SELECT column_name FROM all_part_key_columns WHERE object_type LIKE 'TABLE%' AND schema_name = ? AND name = ? ORDER BY column_position";
	private final String SUB_PARTITION_KEY_COLS_QUERY = "SELECT column_name FROM all_subpart_key_columns WHERE object_type LIKE 'TABLE%' AND schema_name = ? AND name = ? ORDER BY column_position";
	/**
	 * The PREAS93 variants filter on a column named schema instead of schema_name. They are chosen
	 * when getDBServerMajorMinorVersion() is below 9.3.
	 */
	private final String PARTITION_KEY_COLS_QUERY_PREAS93 = "SELECT column_name FROM all_part_key_columns WHERE object_type LIKE 'TABLE%' AND schema = ? AND name = ? ORDER BY column_position";
	private final String SUB_PARTITION_KEY_COLS_QUERY_PREAS93 = "SELECT column_name FROM all_subpart_key_columns WHERE object_type LIKE 'TABLE%' AND schema = ? AND name = ? ORDER BY column_position";
	private final String TABLE_PARTITIONS_QUERY = "SELECT partition_name, high_value, tablespace_name, composite FROM all_tab_partitions WHERE schema_name = ? AND table_name = ? ORDER BY partition_position";
	private final String TABLE_SUB_PARTITIONS_QUERY = "SELECT PARTITION_NAME, SUBPARTITION_NAME, HIGH_VALUE FROM ALL_TAB_SUBPARTITIONS WHERE schema_name = ? AND table_name = ? ORDER BY subpartition_position";

	/**
	 * Union of partition and subpartition backing tables. Both placeholders take the same schema
	 * name.
	 */
	private final String ALL_CHILD_PARTITION_TABLES_QUERY = "SELECT backing_table FROM all_tab_partitions WHERE schema_name = ? " +
		" UNION " +
		" SELECT backing_table FROM all_tab_subpartitions WHERE schema_name = ? ";
	
	/**
	 * These statements are prepared on first use by the partition loaders. Later tables reuse them
	 * with fresh parameters.
	 */
	private PreparedStatement tablePartitionsPS = null;
	private PreparedStatement tableSubPartitionsPS = null;
	private PreparedStatement partitionTypePS = null;
	private PreparedStatement subPartitionTypePS = null;
	private PreparedStatement partitionKeyColsPS = null;
	private PreparedStatement subPartitionKeyColsPS = null;
	
	public MetaData(IMTKConnection conn) throws Exception 
	{
		super(conn);
	}

	public MetaData(IMTKConnection conn, String targetSchemaName, Integer targetDBMajorVersion, Integer targetDBMinorVersion) throws Exception 
	{
		super(conn, targetSchemaName, targetDBMajorVersion, targetDBMinorVersion);
	}

	@Override
	protected void initProcStatement(String commaSepProcNames)
			throws SQLException 
	{
		// On major version 9 or later, prosig is an empty literal, so getProcedures and
		// getFunctions always take the getFullProSource path. Older servers supply prosig but no
		// proargdefaults, so defvals becomes empty.
		String prosigCol = "'' AS prosig";
		String defVals = "pg_get_expr(proargdefaults,'pg_proc'::regclass) as defvals";
		
		if(getDBServerMajorVersion() < 9)
		{
			prosigCol = "prosig";
			defVals = "'' AS defvals";
		}
		
		getProcsStr =
			"select  nspname,proname, pronargs,proargtypes,proargmodes,proargnames," + prosigCol + "," + defVals + ",prosrc," + 
				"typ.typname as rettypename, lan.lanname,proargmodes, proallargtypes, proretset, protype, provolatile,probin,proisstrict from pg_proc proc " +
				"JOIN pg_language lan on lan.oid = proc.prolang " +
				"  JOIN pg_type typ on typ.oid = proc.prorettype " +
				"  JOIN pg_namespace nsp on nsp.oid=pronamespace " +
				"  WHERE nspname = ? " +
				"  and typ.typname <> 'trigger' and protype=? and lanname not in ('internal') ";
		// The names are spliced in as written, so the caller must pass quoted, comma-separated
		// literals such as 'p1','p2'. Parameter 1 stays the schema and parameter 2 the protype.
		if(commaSepProcNames != null && commaSepProcNames.trim().length() > 0)
			getProcsStr += "AND proname IN (" + commaSepProcNames + ")";
				
		
		// Ordering by oid emits routines in catalog creation order.
		getProcsStr += " ORDER BY proc.oid";
		getProcs = conn.getConnection().prepareStatement(getProcsStr);
	}
	
	@Deprecated
	private void loadAllChildPartitionTables() throws SQLException{
		// The list stays null when no row is returned, so the schema receives null rather than an
		// empty list.
		PreparedStatement psAllChildPartitionTables = null;
		ResultSet rsAllChildPartitionTables = null;
		ArrayList<String> listChildPartitionTables = null;
		try{

			psAllChildPartitionTables = conn.getConnection().prepareStatement(ALL_CHILD_PARTITION_TABLES_QUERY);

			psAllChildPartitionTables.setString(1,schema.getName());
			psAllChildPartitionTables.setString(2,schema.getName());

			rsAllChildPartitionTables = psAllChildPartitionTables.executeQuery();

			while(rsAllChildPartitionTables.next()){
				if(listChildPartitionTables == null){
					listChildPartitionTables = new ArrayList<String>();
				}
				listChildPartitionTables.add(rsAllChildPartitionTables.getString("backing_table"));
			}
			
			schema.setAllChildPartitionTables(listChildPartitionTables);
		}
		finally{
			 if(rsAllChildPartitionTables != null){
				rsAllChildPartitionTables.close();
			}
			if(psAllChildPartitionTables != null){
				psAllChildPartitionTables.close();
			}
		}
	}

	private void loadParentChildPartitionMapping() throws SQLException{
		Statement st = null;
		ResultSet rs = null;
		// Keys are "schema.backing_table" and values are "schema.table_name", for example
		// "s1.emp_p1" mapped to "s1.emp".
		Map<String, String> partitionTableMap = new HashMap<String,String>();
		StringBuilder query = new StringBuilder();

		query.append("SELECT backing_table, schema_name, table_name FROM  all_tab_partitions ")
		.append("WHERE schema_name = '")
		.append(schema.getName().replace("'", "''"))
		.append("'");

		try{
			st = conn.getConnection().createStatement();
			rs = st.executeQuery(query.toString());
			while(rs.next()){
				partitionTableMap.put(rs.getString(2)+"."+rs.getString(1), rs.getString(2)+"."+rs.getString(3));
			}
			// The map is set even when empty, replacing any earlier map on the schema.
			schema.setPartitionTableMap(partitionTableMap);
		}
		finally{
			if(st!=null){
				st.close();
			}
			if(rs!=null){
				rs.close();
			}
		}

	}
	
	@Override
	protected void getTables() throws SQLException 
	{
		// The first three characters of the product version are parsed: "9.6.2" gives 9.6 and
		// loads the mapping, "10.5" gives "10." = 10.0 and loads it, and "9.0.1" gives 9.0 and
		// skips it. The mapping is loaded before delegating so it is in place for later table
		// loading.
		if(MigrationToolkit.getInstance().isSourceDBInPPASRedwoodMode()){
			if (Float.parseFloat((conn.getConnection().getMetaData().getDatabaseProductVersion().substring(0, 3))) > 9.0){
				loadParentChildPartitionMapping();
			}
		}
		super.getTables();
	}
	
	@Override
	protected void getProcedures() throws SQLException 
	{
		getProcs.setString(1, schema.getName());
		// Protype 1 selects procedures; getFunctions binds 0 for the same statement.
		getProcs.setInt(2, 1);

		ResultSet rs = getProcs.executeQuery();

		try 
		{
			while (rs.next()) 
			{
				String sql = "";
				String language =  rs.getString("lanname");
				String prosig	= rs.getString("prosig");
				String prosrc = rs.getString("prosrc");
				
		        // A non-empty prosig comes only from pre-9 servers. Its header is rewritten with
		        // the bare proname, and the stored source is appended.
		        if (prosig != null && prosig.trim().length() != 0) 
		        {
		        	sql = "CREATE OR REPLACE PROCEDURE " + rs.getString("proname");
					// Accepts a plain identifier, or a single- or double-quoted name whose
					// repetition allows doubled quote characters inside it.
					String idPtrn = "(([_a-zA-Z][_0-9a-zA-Z]*)|(['][^']*['])+|([\"][^\"]*[\"])+)";
					// The last group, (.*), holds everything after the possibly qualified name.
					// For example, "CREATE PROCEDURE s.p(a IN int) IS" yields "(a IN int) IS", and
					// the SQL becomes "CREATE OR REPLACE PROCEDURE p(a IN int) IS" plus a newline
					// and prosrc.
					String regEx = "\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?PROCEDURE\\s+(" + idPtrn + "([.]" + idPtrn +")*)(.*)";
					Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					
					// Newlines are flattened because the pattern has no DOTALL, so (.*) could not
					// otherwise span a multi-line signature.
					Matcher m = p.matcher(prosig.replace('\n', ' '));
					if (!m.matches())
					{
						// One unmatched signature aborts loading of all procedures in the schema.
						throw new SQLException("Unhandled SQL signature");
					}
					sql += m.group(m.groupCount());
					
					sql = sql.trim() + "\n" + prosrc;
		        }
		        else
		        {
		        	// Procedures have no return type or volatility, so those arguments are null.
		        	// proallargtypes is passed only when the column is non-null; otherwise
		        	// proargtypes is used.
		        	sql = getFullProSource(true, rs.getString("proname"), null, false, rs.getArray("proargnames"), rs.getString("proargtypes"), (rs.getString("proallargtypes") == null ? null : rs.getArray("proallargtypes")), rs.getArray("proargmodes"), rs.getString("defvals"), prosrc, language, null, rs.getBoolean("proisstrict"), rs.getString("probin"));
		        }
				if(sql != null && sql.trim().length() > 0)
				{
	    			Procedure p = new Procedure(rs.getString("proname"),schema.getName(),true);
					p.setSQL(sql);

					schema.addProcedure(p);
				}
			}
		} 
		finally 
		{
			closeResultSet(rs);
	    }
	}

	
	/**
	 * Create the SQL command to create the given procedure/function
	 * 
	 * @param isProc Indicates whether this command will create a procedure or a function.
	 * @param proname Procedure or Function name.
	 * @param rettypename Return type if the object is of function type. For procedures, it will null value.
	 * @param proretset if object is function, true when returns set else false.
	 * @param proargnames arguments names.
	 * @param proargtypes argument types.
	 * @param proallargtypes all argument types.
	 * @param proargmodes modes of the arguments, 'i' - in, 'o' - out, 'b' - inout etc.
	 * @param defvals default values.
	 * @param prosrc procedure body.
	 * @param language procedural language.
	 * @param volatileAttribute volatility of a non-C function (immutable, stable or volatile).
	 * @param proisstrict true if a function is in strict mode.
	 * @param probin full path of the module to use (for C functions only) eg: /var/lib/pgsql/test_func.so.
	 * @return the CREATE OR REPLACE statement for the procedure/function.
	 * @throws SQLException if an argument type cannot be resolved.
	 */
	private String getFullProSource(boolean isProc, String proname, String rettypename, boolean proretset, Array proargnames, String proargtypes, Array proallargtypes, Array proargmodes, String defvals, String prosrc, String language,String volatileAttribute, boolean proisstrict, String probin) throws SQLException
	{
		// Resolves each argument type oid to its formatted name. It is run once per argument and
		// closed at the end of the method.
		PreparedStatement typeStmt = conn.getConnection().prepareStatement("SELECT pg_catalog.format_type(pg_type.oid, typtypmod) AS type_name " +
		"     FROM pg_catalog.pg_type " +
		"     JOIN pg_catalog.pg_namespace ON (pg_namespace.oid = typnamespace) " +
		"     WHERE pg_type.oid = ?");
		
		String funcSql = "CREATE OR REPLACE " + (isProc?"PROCEDURE":"FUNCTION") + " ";
		
		funcSql += proname;
		
		String returnType = rettypename;
		
		if(!isProc && proretset)
		{
			// For example, a rettypename of int4 on a set-returning function becomes "SETOF int4".
			returnType = "SETOF " + returnType;
		}
		
		String[] argnames = new String[0];
		
		if (proargnames != null) 
		{
			argnames = (String[])proargnames.getArray();
		}
		
		// proargtypes is a space-separated oid vector, so "23 25" gives ["23","25"]. When
		// proallargtypes is present it replaces this list, because it also covers OUT arguments.
		String[] argTypes = proargtypes == null || proargtypes.trim().length() == 0 ? new String[0] : proargtypes.split("\\s+");
		if(proallargtypes != null)
		{
			// Each oid becomes its decimal string, so both sources feed the same Integer.parseInt
			// lookup below.
			Long[] array = (Long[])proallargtypes.getArray();
			argTypes = new String[array.length];
			
			for(int i=0;i<argTypes.length;i++)
			{
				argTypes[i] = array[i].toString();
			}
		}

		String[] modes =null;
		
		if (proargmodes != null)
		{
			modes =  (String[])proargmodes.getArray();
		}
		
		if (modes == null) 
		{
			// A null mode array means every argument is treated as an input, both for defaults and
			// for the empty mode text below.
			modes = new String[0];
		}

		String[] defaults = null;
		if (defvals != null && defvals.trim().length() > 0) 
		{
			// Splits on commas, passing the single quote as the quote character to DBUtils.split.
			defaults = DBUtils.split(defvals, ',', '\'');
		}
		
		// proargdefaults holds the defaults of the last input arguments (OUT arguments take none),
		// so they are handed out from the last argument backwards.
		String[] argDefaults = new String[argTypes.length];
		// Example: with argTypes of length 3, modes [i,o,i] and defaults ["5","'x'"], i=2 takes
		// 'x', i=1 is skipped as OUT, and i=0 takes 5. Arguments past the end of modes count as
		// inputs.
		for (int i = argTypes.length - 1, k = (defaults == null ? 0 : defaults.length) - 1; i >= 0 && k >= 0; i--)
		{
			if (modes.length <= i || "ibv".indexOf(modes[i].charAt(0)) >= 0)
				argDefaults[i] = defaults[k--];
		}

		int size = argTypes.length;
		
		// Case where there are no I/O parameters.
		if(argTypes.length == 1 && argTypes[0].equals(""))
		{
			size = 0;
		}
		
		if(size > 0)
		{
			funcSql += "(";
			for (int i = 0; i < argTypes.length; i++) 
			{
				// A default that is empty or only "-" is dropped. A default of 5 becomes " default
				// 5".
				String defval = argDefaults[i] != null && argDefaults[i].length() > 0
						&& !argDefaults[i].trim().equals("-") ? " default "
						+ argDefaults[i] : "";

				if (i > 0) 
				{
					funcSql += ", ";
				}

				// The oid string is parsed as an int. A value outside int range throws
				// NumberFormatException.
				typeStmt.setInt(1, Integer.parseInt(argTypes[i]));
				ResultSet typeRs = typeStmt.executeQuery();
				String type = "";
				if (typeRs.next()) 
				{
					type = typeRs.getString(1);
				} 
				else 
				{
					// Any unresolvable argument type aborts the whole routine load.
					throw new SQLException("Unable to identify argument types");
				}
				typeRs.close();
				
				// Mode text stays empty for codes other than i, o and b, and for arguments beyond
				// the modes array.
				String mode = "";

				if (modes.length > i) 
				{
					switch (modes[i].charAt(0)) 
					{
					case 'i':
						mode = "IN";
						break;
					case 'o':
						mode = "OUT";
						break;
					case 'b':
						mode = "INOUT";
						break;
					default:
						break;
					}
				}

				// Unnamed arguments are written as mode and type only. For example, name a, mode
				// IN, type integer and default 5 give "a IN integer default 5".
				if (argnames.length > i && argnames[i] != null) 
				{
					funcSql += argnames[i]
								+ " ";
				}

				funcSql += mode + " " + type + defval;
			}

			funcSql += ")";
		}
		else if(!isProc)
		{
			funcSql += "()";
		}
		
		if (!isProc && language.equalsIgnoreCase("c")) 
		{
			// C functions reference the module file (probin) and the symbol (prosrc) as two quoted
			// literals instead of a body.
			funcSql += ("\nRETURNS " + returnType + " AS " + "'" + probin
			+ "'" + "," + "'" + prosrc + "'" + " LANGUAGE "
					+ language);

			if (proisstrict) 
			{
				funcSql += " STRICT";
			}
		} 
		else if (!isProc) 
		{
			// Other functions quote the body with $$. The appended volatility is the word computed
			// by getFunctions.
			funcSql += "\nRETURNS " + returnType + " AS " + "$$ "
					+prosrc+ " $$"
					+ " LANGUAGE " + "'" + language + "' ";
			
			funcSql += volatileAttribute + " ";
		} 
		else 
		{
			// Procedures take only AS and the trimmed body, with no RETURNS clause.
			funcSql += "\nAS\n" + prosrc.trim();
		}

		// A trailing semicolon is added only when the text does not already end in one, so it is
		// never doubled.
		if (!funcSql.trim().endsWith(";"))
		{
			funcSql += ";";
		}
		
		typeStmt.close();
		return funcSql;
	}
	
	
	@Override
	protected void getFunctions() throws SQLException 
	{
		getProcs.setString(1, schema.getName());
		// Protype 0 selects functions from the statement shared with getProcedures.
		getProcs.setInt(2, 0);

		ResultSet rs = getProcs.executeQuery();

		try 
		{
			while (rs.next()) 
			{
				String sql = "";
				String language =  rs.getString("lanname");
				String prosig	= rs.getString("prosig");
				String prosrc = rs.getString("prosrc");
		        String probin = rs.getString("probin");
		        String volatileAttribute = rs.getString("provolatile");
		        
		        // The provolatile code i maps to immutable and s to stable. Any other code maps to
		        // volatile.
		        if(volatileAttribute.equalsIgnoreCase("i"))
		        {
		        	volatileAttribute = "immutable";
		        }
		        else if(volatileAttribute.equalsIgnoreCase("s"))
		        {
		        	volatileAttribute = "stable";
		        }
		        else
		        {
		        	volatileAttribute = "volatile";
		        }
		        
		        if (prosig != null && prosig.trim().length() != 0) 
		        {
					sql = "CREATE OR REPLACE FUNCTION " + rs.getString("proname");
					
					String idPtrn = "(([_a-zA-Z][_0-9a-zA-Z]*)|(['][^']*['])+|([\"][^\"]*[\"])+)";
					String regEx = "\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?FUNCTION\\s+(" + idPtrn + "([.]" + idPtrn +")*)(.*)";
					Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					
					Matcher m = p.matcher(prosig.replace('\n', ' '));
					String funcNameWithArgs = null;
					if (!m.matches())
					{
						throw new SQLException("Unhandled SQL signature");
					}
					sql += m.group(m.groupCount());
					// The tail is split on the upper-case word RETURN to isolate the argument
					// list. For example, "(a IN int, b OUT int) RETURN int IS" yields "f(a IN int,
					// b  int) " once OUT is removed. This text is used only to name the function
					// in ALTER FUNCTION.
					String tempArr[] = m.group(m.groupCount()).split("RETURN");

					if(null != tempArr && tempArr[0].length() > 0){
						funcNameWithArgs = rs.getString("proname")+ tempArr[0];
						funcNameWithArgs = funcNameWithArgs.replace("OUT", "");	
					}
					
					sql = sql.trim() + "\n" + prosrc;
					
					// The signature text carries no volatility, so a non-volatile function gets an
					// ALTER FUNCTION statement appended. Volatile is the default and needs
					// nothing.
					if(!volatileAttribute.equalsIgnoreCase("volatile") && null != funcNameWithArgs){
						sql += ";\nALTER FUNCTION "+ funcNameWithArgs +" "+ volatileAttribute +";\n";
					}
		        }
		        else
		        {
		        	// Catalog-driven rebuild; the volatility word is passed in and appended after
		        	// LANGUAGE.
		        	sql = getFullProSource(false, rs.getString("proname"), rs.getString("rettypename"), rs.getBoolean("proretset"), rs.getArray("proargnames"), rs.getString("proargtypes"), (rs.getString("proallargtypes") == null ? null : rs.getArray("proallargtypes")), rs.getArray("proargmodes"), rs.getString("defvals"), prosrc, language, volatileAttribute, rs.getBoolean("proisstrict"), probin);
		        }
		        
		        if(sql != null && sql.trim().length() > 0)
				{
	    			Function f = new Function(rs.getString("proname"),schema.getName());
					f.setSQL(sql);

					schema.addFunction(f);
				}
			}
		} 
		finally 
		{
			closeResultSet(rs);
		}
	}
	
	
	@Override
	protected void initAllPrivateSynonymStatement() throws SQLException 
	{
		// On 8.4 or later, synonyms are filtered by the schema through a placeholder and synlink
		// is selected. The older query reads all of pg_synonym, has no placeholder and has no
		// synlink column.
		boolean isEDB84 = DBUtils.isEDB84OrGreater(dbConn);

		if(isEDB84)
		{
			getAllPrivateSynonymStr = "select synname, nsp.nspname as synnamespace, pg_get_userbyid(synowner) as synowner, synobjschema,synobjname, synlink " +
					" from pg_synonym s" +
					" LEFT OUTER JOIN pg_namespace nsp on nsp.oid=s.synnamespace" +
					" WHERE nsp.nspname = ? ";
		}
		else
		{
			getAllPrivateSynonymStr = "select synname, pg_get_userbyid(synowner) as synowner, synobjschema,synobjname " +
					" from pg_synonym s ";
		}

		// Ordering falls back to synname on older servers.
		if(isEDB84)
			getAllPrivateSynonymStr += " ORDER BY s.oid";
		else
			getAllPrivateSynonymStr += " ORDER BY synname";
		
		getAllPrivateSynonyms = conn.getConnection().prepareStatement(
				getAllPrivateSynonymStr);
	}
	
	
	@Override
	protected void initAllPublicSynonymStatement() throws SQLException 
	{
		boolean isEDB84 = DBUtils.isEDB84OrGreater(dbConn);

		if(isEDB84)
		{
			// The public namespace is a fixed literal, so getAllPublicSynonyms binds nothing
			// before executing.
			getAllPublicSynonymStr = "select synname, nsp.nspname as synnamespace, pg_get_userbyid(synowner) as synowner, synobjschema,synobjname, synlink " +
					" from pg_synonym s" +
					" LEFT OUTER JOIN pg_namespace nsp on nsp.oid=s.synnamespace" +
					" WHERE nsp.nspname = 'public' ";
		}
		else
		{
			getAllPublicSynonymStr = "select synname, pg_get_userbyid(synowner) as synowner, synobjschema,synobjname " +
					" from pg_synonym s ";
		}

		if(isEDB84)
			getAllPublicSynonymStr += " ORDER BY s.oid";
		else
			getAllPublicSynonymStr += " ORDER BY synname";
		
		getAllPublicSynonyms = conn.getConnection().prepareStatement(
				getAllPublicSynonymStr);
	}

	
	@Override
	protected void initSynonymStatement(String commaSepSynNames)
			throws SQLException 
	{
		boolean isEDB84 = DBUtils.isEDB84OrGreater(dbConn);
		
		if(isEDB84)
		{
			getSynonymStr = "select synname, nsp.nspname as synnamespace, pg_get_userbyid(synowner) as synowner, synobjschema,synobjname, synlink " +
					" from pg_synonym s" +
					" LEFT OUTER JOIN pg_namespace nsp on nsp.oid=s.synnamespace" +
					" WHERE nsp.nspname = ? ";
		}
		else
		{
			getSynonymStr = "select synname, pg_get_userbyid(synowner) as synowner, synobjschema,synobjname " +
					" from pg_synonym s ";
		}
		
		if(commaSepSynNames != null && commaSepSynNames.trim().length() > 0)
			getSynonymStr += (isEDB84 ? " AND" : " WHERE") + " synname IN (" + commaSepSynNames + ")";

		if(isEDB84)
			getSynonymStr += " ORDER BY s.oid";
		else
			getSynonymStr += " ORDER BY synname";
		
		getSynonyms = conn.getConnection().prepareStatement(getSynonymStr);
	}

	
	@Override
	protected void getPublicSynonyms() throws SQLException 
	{
		boolean isEDB84 = DBUtils.isEDB84OrGreater(dbConn);
		
		// This executes the filtered getSynonyms statement. It binds the schema only on 8.4 or
		// later, because only that query has a placeholder.
		if(isEDB84)
			getSynonyms.setString(1, schema.getName());
		
		ResultSet rs = getSynonyms.executeQuery();
		try 
		{
			while (rs.next()) 
			{
				// Every synonym is attached under the current schema name, whatever namespace the
				// row came from.
				Synonym syn = new Synonym(schema.getName());

				if(isEDB84)
					syn.setDblink(rs.getString("synlink"));
				
				syn.setSynname(rs.getString("synname"));
				syn.setSynobjname(rs.getString("synobjname"));
				syn.setSynowner(rs.getString("synowner"));
				syn.setSynObjSchema(rs.getString("synobjschema"));
				schema.addSynonym(syn);
			}
		} 
		finally 
		{
			closeResultSet(rs);
		}
	}

	
	@Override
	protected void getAllPublicSynonyms() throws SQLException 
	{
		boolean isEDB84 = DBUtils.isEDB84OrGreater(dbConn);
		
		ResultSet rs = getAllPublicSynonyms.executeQuery();
		try 
		{
			while (rs.next()) 
			{
				Synonym syn = new Synonym(schema.getName());

				if(isEDB84)
					syn.setDblink(rs.getString("synlink"));
				
				syn.setSynname(rs.getString("synname"));
				syn.setSynobjname(rs.getString("synobjname"));
				syn.setSynowner(rs.getString("synowner"));
				syn.setSynObjSchema(rs.getString("synobjschema"));
				schema.addSynonym(syn);
			}
		} 
		finally 
		{
			closeResultSet(rs);
		}
	}
	
	
	@Override
	protected void getAllPrivateSynonyms() throws SQLException 
	{
		boolean isEDB84 = DBUtils.isEDB84OrGreater(dbConn);
		
		// The older private query has no placeholder, so it returns synonyms from every namespace.
		if(isEDB84)
			getAllPrivateSynonyms.setString(1, schema.getName());
		
		ResultSet rs = getAllPrivateSynonyms.executeQuery();
		try 
		{
			while (rs.next()) 
			{
				Synonym syn = new Synonym(schema.getName());

				if(isEDB84)
					syn.setDblink(rs.getString("synlink"));
				
				syn.setSynname(rs.getString("synname"));
				syn.setSynobjname(rs.getString("synobjname"));
				syn.setSynowner(rs.getString("synowner"));
				syn.setSynObjSchema(rs.getString("synobjschema"));
				schema.addSynonym(syn);
			}
		} 
		finally 
		{
			closeResultSet(rs);
		}
	}
	
	
	@Override
	protected void initTriggerStatement(String commaSepTableNames)
			throws SQLException 
	{
		// action_condition pulls the WHEN clause out of pg_get_triggerdef with a regex. It does so
		// only when the current user has USAGE on the table owner's role; otherwise the value is
		// null.
		getTriggersStr = "select DISTINCT tg.oid, pr.proname, pr.prosrc, lan.lanname,tg.tgname, tg.tgtype, c.relname, " + 
				"pg_get_userbyid(pr.proowner) as OWNER, " + 
				"pg_get_userbyid(c.relowner) as TABLE_OWNER, " + 
				"provolatile,  " + 
				"CAST(CASE WHEN pg_has_role(c.relowner, 'USAGE')" + 
				"THEN (SELECT m[1] FROM regexp_matches(pg_get_triggerdef(tg.oid), E'.{35,}  WHEN \\\\((.+)\\\\) EXECUTE PROCEDURE') AS rm(m) " + 
				"LIMIT 1) " + 
				"ELSE null END AS character varying) AS action_condition " + 
				" from pg_proc  pr " + 
				" JOIN pg_trigger tg ON tg.tgfoid = pr.oid " + 
				" JOIN pg_language lan on lan.oid = pr.prolang " + 
				" LEFT OUTER JOIN pg_class c on tg.tgrelid = c.oid " + 
				" LEFT OUTER JOIN pg_namespace nsp on nsp.oid=c.relnamespace " + 
				" WHERE nsp.nspname = ?";
		
		// Version 9 and later exclude internal triggers through tgisinternal; older servers
		// exclude constraint triggers through tgisconstraint.
		if(getDBServerMajorVersion() >= 9)
			getTriggersStr +=" AND tg.tgisinternal = false ";
		else
			getTriggersStr +=" AND tg.tgisconstraint = false ";
		
		if(commaSepTableNames != null && commaSepTableNames.trim().length()>0)
			getTriggersStr += " AND c.relname in (" + commaSepTableNames + ")";
		getTriggersStr+=" ORDER BY tg.oid";

		getTriggers = conn.getConnection().prepareStatement(getTriggersStr);
	}


	@Override
	protected void getTriggers() throws SQLException {
		getTriggers.setString(1, schema.getName());
		ResultSet rs = getTriggers.executeQuery();

		try 
		{
			while (rs.next()) 
			{
				// Used as a regex in replaceAll to strip a generated IF DELETING fragment,
				// including its exact tab padding, from edbspl trigger bodies.
				String replace = "\tIF DELETING = TRUE THEN RETURN OLD;"+
						"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tELSE RETURN NEW; END IF;";
				String tgProcSrc = "";
				// Element 0 and element 1 go between the trigger name and ON, and element 2
				// follows the table name.
				String[] triggerCond = super.getTriggerCondition(rs.getInt("tgtype"));
				String languageName = rs.getString("lanname");
				String whenActionCondition = rs.getString("action_condition");
				String sql = "";
				// edbspl triggers keep their stored source as the trigger body. plpgsql triggers
				// are rebuilt as a function plus CREATE TRIGGER. Other languages leave sql empty
				// and are skipped.
				if(languageName.equalsIgnoreCase("edbspl"))
 				{
					tgProcSrc =  rs.getString("prosrc");
					tgProcSrc = tgProcSrc.replaceAll(replace, "");
					//Do not process wrapped SPs;
					if(tgProcSrc.contains("$__EDBwrapped__$")){
						continue;
					}else{
						sql = "CREATE OR REPLACE TRIGGER " + DBUtils.quoteIdentifier(rs.getString("tgname")) + "\n" + 
								triggerCond[0] + " " + 
								triggerCond[1] + "\n" +
								"ON " +
								DBUtils.quoteIdentifier(rs.getString("relname")) +
								triggerCond[2] + "\n" +
								tgProcSrc ;
						}
 				}
				else if(languageName.equalsIgnoreCase("plpgsql"))
				{
					String fSql = "CREATE OR REPLACE FUNCTION " +
							rs.getString("proname")+
							"() returns trigger as $$\n" +
							rs.getString("prosrc") + "$$\n" +
							" language 'plpgsql'" ;
					
					// For example, the result is "CREATE OR REPLACE FUNCTION f() returns trigger
					// as $$…$$ language 'plpgsql';" followed by "CREATE TRIGGER "t" BEFORE INSERT
					// ON "emp"… EXECUTE PROCEDURE f();".
					sql =	fSql + ";\n" +
							"CREATE TRIGGER " + DBUtils.quoteIdentifier(rs.getString("tgname")) + "\n" + 
							triggerCond[0] + " " + 
							triggerCond[1] + "\n" +
							"ON " +
							DBUtils.quoteIdentifier(rs.getString("relname")) +
							triggerCond[2]; 
					// The WHEN clause is added only when the condition could be extracted, which
					// requires the USAGE check in the query to pass.
					if(whenActionCondition != null && !whenActionCondition.isEmpty()){
						sql += "\n WHEN " + whenActionCondition;
					}
					sql += " \n EXECUTE PROCEDURE " + rs.getString("proname")+"();";
				}
				
				if(sql != null && sql.length() > 0)
				{
					Trigger tr = new Trigger(rs.getString("tgname"));
					tr.setBody(sql);
					tr.setOwnerName(rs.getString("OWNER"));
					tr.setTableOwnerName(rs.getString("TABLE_OWNER"));
					schema.addTrigger(tr);
				}
			}
		} 
		finally 
		{
			closeResultSet(rs);
		}
	}

	
	@Override
	protected void initPackageStatement(String commaSepPackageNames) throws SQLException 
	{
		getPackagesStr = "select pkgname, pkgheadsrc, pkgbodysrc from edb_package p JOIN pg_namespace ns ON ns.oid=p.pkgnamespace WHERE ns.nspname=? ";
		
		if(commaSepPackageNames != null && commaSepPackageNames.trim().length() > 0)
			getPackagesStr += " AND pkgname IN (" + commaSepPackageNames + ")";
		getPackages = conn.getConnection().prepareStatement(getPackagesStr);
	}


	@Override
	protected void getPackages() throws SQLException 
	{
		getPackages.setString(1, schema.getName());
		ResultSet rs = getPackages.executeQuery();

		try 
		{
			while (rs.next()) 
			{
				String body = rs.getString("pkgbodysrc");
				//Do not process wrapped packages.
				if(body == null || !body.trim().startsWith("$__EDBwrapped__$")){
					com.drararix.schema.metadata.Package p = new com.drararix.schema.metadata.Package(rs.getString("pkgname"),schema.getName());
					p.setHeaderSQL(rs.getString("pkgheadsrc"));
					p.setBodySQL(body);
					
					schema.addPackage(p);
				}
			}
		} 
		finally 
		{
			closeResultSet(rs);
		}		
	}

	@Override
	public String[] getSchemas() throws SQLException 
	{
		String excludes = "'sys','dbo','information_schema','pgagent','dbms_job_procedure'";
		
		Statement stmt = null;
		ResultSet rs = null;
		try 
		{
			stmt = conn.getConnection().createStatement();
		    // With ESCAPE '_', the pattern 'pg__%' means a literal "pg_" followed by anything, so
		    // pg_temp_1 is excluded but pgx is kept. Only namespaces with nspparent 0 are listed.
		    rs = stmt.executeQuery("select nspname from pg_namespace where nspname not in (" + excludes + ") and NOT nspname like 'pg__%' ESCAPE '_' AND nspparent=0 order by oid");

		    ArrayList<String> list = new ArrayList<String>();
		    while (rs.next()) 
		    {
		    	list.add(rs.getString(1));
		    }

		    return list.toArray(new String[0]);
		} 
		finally 
		{
			// Close failures are swallowed so they cannot mask the result or the original
			// exception.
			try 
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} 
			catch (Exception e) 
			{
				// IGNORE
			}
		}
	}
	
	
	public boolean isDBLinkOraInstalled() 
	{
		Statement stmt = null;
		ResultSet rs = null;
		try 
		{
			stmt = dbConn.createStatement();
			
			// Check if dblink_ora_connect, dblink_ora_copy and dblink_ora_disconnect
			// exist in pg_proc.
			rs = stmt.executeQuery("SELECT COUNT(a.oid) FROM pg_proc a WHERE a.proname IN " + 
								   "('dblink_ora_connect', 'dblink_ora_copy', 'dblink_ora_disconnect')");
			
			int count = 0;
			if (rs.next()) 
			{
				count = rs.getInt(1);
			}
			
			if (count >= 3) 
			{
				return true;
			}
			else 
			{
				return false;
			}
		} 
		catch (SQLException ex) 
		{
			// Ignore
			return false;
		}
		finally 
		{
			try	{
				if (rs != null) {
					rs.close();
				}
				
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				// Ignore
			}
		}
	}
	
	@Override
	public int getDBServerMajorVersion() throws SQLException 
	{
		assert(conn != null);
			
		// A version set in advance is returned as is; otherwise it is fetched from the driver
		// connection once and cached.
		if (targetDBMajorVersion == null) 
		{
			targetDBMajorVersion = ((AbstractJdbc2Connection) conn.getConnection()).getServerMajorVersion();
		}

		return targetDBMajorVersion;
	}

	@Override
	public int getDBServerMinorVersion() throws SQLException 
	{
		assert(conn != null);
		
		if (targetDBMinorVersion == null) 
		{
			targetDBMinorVersion = ((AbstractJdbc2Connection) conn.getConnection()).getServerMinorVersion();
		}

		return targetDBMinorVersion;
	}

	@Override
	protected Table getTable(String tableName) throws SQLException {
		// The parent builds the table first, then partition details are layered on in Redwood mode
		// above 9.0, using the same version parse as getTables.
		Table table = super.getTable(tableName);
		if(MigrationToolkit.getInstance().isSourceDBInPPASRedwoodMode()){
			if (Float.parseFloat((conn.getConnection().getMetaData().getDatabaseProductVersion().substring(0, 3))) > 9.0){
				// Marks the table as a parent or child using the map loaded in getTables.
				schema.checkParentChildPartitionMapping(table);
				//Load existing child partitions if table is a parent one
				if(!table.isChildPartitionTable()){
					// Parent tables load their own partitions. Child tables with no parent set are
					// loaded by name.
					loadTableChildPartitions(table);
				}else if(table.getParentPartitionTable() == null){
					//Load partition info for partition tables created using CREATE TABLE..PARTITION OF syntax.
					loadTableChildPartitionByName(table);
				}
			}
		}
		return table;
	}

	private void loadTableChildSubPartitions(Table table) throws SQLException {
		ResultSet rs = null;

		if (subPartitionTypePS == null) 
		{
			// This reads PARTITION_TYPE_QUERY again but through its own cached statement, taking
			// only the subpartitioning columns.
			subPartitionTypePS = conn.getConnection().prepareStatement(PARTITION_TYPE_QUERY);
		}
		subPartitionTypePS.setString(1, schema.getName());
		subPartitionTypePS.setString(2, table.getName());
		rs = subPartitionTypePS.executeQuery();

		try {
			if (rs.next()) {
				table.setPartitioned(true);
				String subPartitionType = rs.getString("subpartitioning_type");

				// An unrecognised subpartitioning type leaves the subpartition type unset.
				if (subPartitionType.equalsIgnoreCase("LIST")) {
					table.setSubPartitionType(MTKConstants.TablePartitionType.LIST);
				}
				else if (subPartitionType.equalsIgnoreCase("RANGE")) {
					table.setSubPartitionType(MTKConstants.TablePartitionType.RANGE);
				}
				else if (subPartitionType.equalsIgnoreCase("HASH")) {
					table.setSubPartitionType(MTKConstants.TablePartitionType.HASH);
				}

				// Each result set is closed before rs is reassigned, so the finally block only has
				// to close the last one.
				rs.close();

				if (subPartitionKeyColsPS == null) {
					if(getDBServerMajorMinorVersion() >= 9.3) {
						subPartitionKeyColsPS = conn.getConnection().prepareStatement(SUB_PARTITION_KEY_COLS_QUERY);
					}
					else {
						subPartitionKeyColsPS = conn.getConnection().prepareStatement(SUB_PARTITION_KEY_COLS_QUERY_PREAS93);
					}
				}
				subPartitionKeyColsPS.setString(1, schema.getName());
				subPartitionKeyColsPS.setString(2, table.getName());
				rs = subPartitionKeyColsPS.executeQuery();
				ColumnList tableColList = table.getColumns();
				ColumnList tablePartitionKeyColList = new ColumnList();
				while (rs.next()) {
					// Key columns are looked up by name in the already loaded column list and kept
					// in column_position order.
					tablePartitionKeyColList.add(tableColList.get(rs.getString(1)));
				}
				table.setSubPartitionKeyCols(tablePartitionKeyColList);

				rs.close();
				if (tableSubPartitionsPS == null) {
					tableSubPartitionsPS = conn.getConnection().prepareStatement(TABLE_SUB_PARTITIONS_QUERY);
				}
				tableSubPartitionsPS.setString(1, schema.getName());
				tableSubPartitionsPS.setString(2, table.getName());
				rs = tableSubPartitionsPS.executeQuery();
				while (rs.next()) {
					// Each subpartition is recorded with its high value and the name of the
					// partition it belongs to.
					table.addSubPartition(rs.getString("SUBPARTITION_NAME"), rs.getString("HIGH_VALUE"), rs.getString("PARTITION_NAME"));
				}
			}
		}
		finally {
			if (rs != null)
				rs.close();
		}

	}


	private void loadTableChildPartitions(Table table)
			throws SQLException {

		ResultSet rs = null;

		if (partitionTypePS == null) 
		{
			partitionTypePS = conn.getConnection().prepareStatement(PARTITION_TYPE_QUERY);
		}
		partitionTypePS.setString(1, schema.getName());
		partitionTypePS.setString(2, table.getName());

		rs = partitionTypePS.executeQuery();

		try
		{
			// With no row, the table is not partitioned and nothing else is queried.
			if(rs.next()){
				String partitionType, subPartitionType;
				int subPartitionKeyCount;
				table.setPartitioned(true);
				partitionType = rs.getString("PARTITIONING_TYPE");
				subPartitionType = rs.getString("SUBPARTITIONING_TYPE");
				// A null subpartitioning_key_count is read as 0, which later suppresses
				// subpartition loading.
				subPartitionKeyCount = Integer.valueOf(rs.getString("subpartitioning_key_count") == null ? "0" : rs.getString("subpartitioning_key_count"));
				if(partitionType.equalsIgnoreCase("LIST")){
					table.setPartitionType(MTKConstants.TablePartitionType.LIST);
				}else if(partitionType.equalsIgnoreCase("RANGE")){
					table.setPartitionType(MTKConstants.TablePartitionType.RANGE);
				}
				else if (partitionType.equalsIgnoreCase("HASH")) 
				{
					table.setPartitionType(MTKConstants.TablePartitionType.HASH);
				}
				rs.close();

				if (partitionKeyColsPS == null) {
					if (getDBServerMajorMinorVersion() >= 9.3) {
						partitionKeyColsPS = conn.getConnection().prepareStatement(PARTITION_KEY_COLS_QUERY);
					}
					else {
						partitionKeyColsPS = conn.getConnection().prepareStatement(PARTITION_KEY_COLS_QUERY_PREAS93);
					}
				}
				partitionKeyColsPS.setString(1, schema.getName());
				partitionKeyColsPS.setString(2, table.getName());
				rs = partitionKeyColsPS.executeQuery();
				ColumnList tableColList = table.getColumns();
				ColumnList tablePartitionKeyColList = new ColumnList();
				while(rs.next()){
					tablePartitionKeyColList.add(tableColList.get(rs.getString(1)));
				}
				table.setPartitionKeyCols(tablePartitionKeyColList);

				rs.close();

				if(tablePartitionsPS == null){
					tablePartitionsPS = conn.getConnection().prepareStatement(TABLE_PARTITIONS_QUERY);
				}

				tablePartitionsPS.setString(1, schema.getName());
				tablePartitionsPS.setString(2, table.getName());

				rs = tablePartitionsPS.executeQuery();

				while(rs.next()){
					// Partitions are added in partition_position order, each with its composite
					// flag.
					table.addPartition(rs.getString("partition_name"), rs.getString("high_value"),rs.getString("composite"));
				}

				// Subpartitions are loaded only when the table has subpartition key columns and a
				// type other than NONE.
				if(subPartitionKeyCount > 0 && !subPartitionType.equalsIgnoreCase("NONE")) {
					loadTableChildSubPartitions(table);
				}
			}
		}
		finally{
			if(rs!=null)
				rs.close();
		}
	}

	//Fetches Partition info for those child tables which are created using CREATE TABLE PARTITION OF syntax
	private void loadTableChildPartitionByName(Table childTable) throws SQLException{
		Statement stmt = null;
		ResultSet rs = null;
		String partitionType, subPartitionType;
		int subPartitionKeyCount;
		// Partition type comes from the parent's row. The schema and parent names are embedded as
		// literals with single quotes doubled.
		String partitionTypeQuery = "SELECT partitioning_type, partition_count, subpartitioning_type, subpartitioning_key_count FROM all_part_tables WHERE schema_name = '"+ schema.getName().replace("'", "''") +"' AND table_name = '"+ (childTable.getParentPartitionTableName() == null ? null : childTable.getParentPartitionTableName().replace("'", "''")) +"'";
		// The child is matched by casting its name to regclass and comparing it with
		// backing_table.
		String partitionInfoQuery = "SELECT partition_name, high_value, composite FROM all_tab_partitions WHERE backing_table = '"+ childTable.getName().replace("'", "''") +"'::pg_catalog.regclass";
		try{
			stmt = conn.getConnection().createStatement();
			rs = stmt.executeQuery(partitionTypeQuery);
			// These defaults keep subpartition loading off when the parent row is missing.
			subPartitionType = "NONE";
			subPartitionKeyCount = 0;
			if(rs.next()){
				partitionType = rs.getString("PARTITIONING_TYPE");
				subPartitionType = rs.getString("SUBPARTITIONING_TYPE");
				subPartitionKeyCount = Integer.valueOf(rs.getString("subpartitioning_key_count") == null ? "0" : rs.getString("subpartitioning_key_count"));
				if(partitionType.equalsIgnoreCase("LIST")){
					childTable.setPartitionType(MTKConstants.TablePartitionType.LIST);
				}else if(partitionType.equalsIgnoreCase("RANGE")){
					childTable.setPartitionType(MTKConstants.TablePartitionType.RANGE);
				}
				else if (partitionType.equalsIgnoreCase("HASH")) 
				{
					childTable.setPartitionType(MTKConstants.TablePartitionType.HASH);
				}
				rs.close();
				// Warnings are cleared before the same Statement is reused for the second query.
				stmt.clearWarnings();
			}

			rs = stmt.executeQuery(partitionInfoQuery);
			// Only the first matching row is added, since a backing table belongs to one
			// partition.
			if(rs.next()){
				childTable.addPartition(rs.getString("partition_name"), rs.getString("high_value"),rs.getString("composite"));
			}

			// Subpartitions are looked up under the child table's own name.
			if(subPartitionKeyCount > 0 && !subPartitionType.equalsIgnoreCase("NONE")) {
				loadTableChildSubPartitions(childTable);
			}
		}
		finally{
			if(rs!=null)
				rs.close();
			if(stmt!=null)
				stmt.close();
		}
	}
}
