/*
 * Brings the database schema up to date when dynamic pages are enabled: it creates each missing
 * table, view and unique index, and adds columns that were introduced after a table's first
 * version. Every step goes through one of three helpers that borrow a pooled connection, test for
 * the object first and run the given DDL only when it is absent, so createSchema can run on every
 * startup without changing an existing schema. The presence checks read the SYS.SYSTABLES and
 * SYS.SYSCONGLOMERATES catalogs. Order matters because DOMAINS and SITEADMIN reference SITE,
 * ADMINPREF references SITEADMIN, and the view reads MAPPING and CATEGORY.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is responsible for creating tables in the database.
 * 
 */
public final class DatabaseSchemaInstaller {
	
	
	/**
	 * Does nothing unless StaticConfig reports dynamic pages. A failure in a table or column step
	 * surfaces as VelroniaException and stops every later step, while a failing index step is only
	 * logged, so the remaining tables are still created.
	 */
	public final void createSchema() throws VelroniaException {
		
		if (!StaticConfig.getInstance().isDynamicPages()) {
			return;
		}
		
		
		DatabaseSchemaInstaller dsi = this;
		// The buffer is reused between statements by setLength(0); the capacity argument only
		// sizes the first allocation and does not limit the text.
		StringBuffer sql = new StringBuffer(136);
		sql.append("create table SITE(\r\n");
		sql.append("    SITENAME varchar(128),\r\n");
		sql.append("    DIRNAME varchar(128),\r\n");
		sql.append("    CREATEDON TIMESTAMP,\r\n");
		sql.append("    STATUS char(1),\r\n");
		sql.append("    primary key (SITENAME)\r\n");
		sql.append(")");
		// SITE must exist before DOMAINS and SITEADMIN, whose SITENAME columns declare foreign
		// keys to it.
		dsi.createTableIfMissing("SITE", sql.toString());
		
		sql.setLength(0);
		sql.append("ALTER TABLE SITE ADD EXPDATE TIMESTAMP");
		// The probe needs SITE to exist already; because EXPDATE is not in the create statement,
		// the column is added on a fresh install as well as on an older schema.
		if(dsi.addColumnIfMissing("SITE", "EXPDATE", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"EXPDATE\" field to SITE table");
		};
		
		sql.setLength(0);
		sql.append("ALTER TABLE SITE ADD SITECATEGORY varchar(50) ");
		if(dsi.addColumnIfMissing("SITE", "SITECATEGORY", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"SITECATEGORY\" field to SITE table");
		};
		
		
		dsi = this;
		sql = new StringBuffer(222);
		sql.append("create table MAPPING(\r\n");
		sql.append("    ID int generated always as identity,\r\n");
		sql.append("    CONTENTFILE varchar(100),\r\n");
		sql.append("    SUBJECT varchar(255),\r\n");
		sql.append("    DESCRIPTION varchar(1000),\r\n");
		sql.append("    KEYWORD varchar(1000),\r\n");
		sql.append("    CATID int,\r\n");
		sql.append("    SHORTNAME VARCHAR(50),\r\n");
		sql.append("    primary key (ID)\r\n");
		sql.append(")");
		dsi.createTableIfMissing("MAPPING", sql.toString());
		if (dsi.createTableIfMissing("MAPPING", sql.toString())) {
			LoggingFW.log(20000, dsi, "MAPPING table created successfully.");			
		}
		
		sql.setLength(0);
		sql.append("ALTER TABLE MAPPING ADD SITENAME varchar(128)");
		if(dsi.addColumnIfMissing("MAPPING", "SITENAME", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"DOMAINNAME\" field to MAPPING table");			
		};

		sql.setLength(0);
		sql.append("ALTER TABLE MAPPING ADD CREATEDON TIMESTAMP");
		if(dsi.addColumnIfMissing("MAPPING", "CREATEDON", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"CREATEDON\" field to MAPPING table");			
		};
		
		sql.setLength(0);
		sql.append("ALTER TABLE MAPPING ADD LASTMODIFIED TIMESTAMP");
		if(dsi.addColumnIfMissing("MAPPING", "LASTMODIFIED", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"LASTMODIFIED\" field to MAPPING table");			
		};
		
		sql.setLength(0);
		sql.append("ALTER TABLE MAPPING ADD PARENTID integer");
		if(dsi.addColumnIfMissing("MAPPING", "PARENTID", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"PARENTID\" field to MAPPING table");			
		};
		
		sql.setLength(0);
		sql.append("ALTER TABLE MAPPING ADD ACCESSKEY varchar(64)");
		if(dsi.addColumnIfMissing("MAPPING", "ACCESSKEY", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"ACCESSKEY\" field to MAPPING table");			
		};
		
		sql.setLength(0);
		// The unique pair lets two MAPPING rows share a short name only under different sites, and
		// it depends on the SITENAME column added just above.
		sql.append("create unique index SHORTNAME_IDX ON MAPPING(SITENAME, SHORTNAME)");
		dsi.createIndexIfMissing("SHORTNAME_IDX", sql.toString());
		
		dsi = this;
		sql = new StringBuffer(62);
		sql.append("create table CATEGORY(\r\n");
		sql.append("    CATID int generated always as identity,\r\n");
		sql.append("    PARENTID int,\r\n");
		sql.append("    DESCRIPTION varchar(200),\r\n");
		sql.append("    PARENTTREE varchar(100),\r\n");
		sql.append("    primary key (CATID)\r\n");
		sql.append(")");
		// Columns added later, such as SITENAME, are kept out of the create statement and added by
		// the following probe, so old and new installs end with the same shape.
		dsi.createTableIfMissing("CATEGORY", sql.toString());

		sql.setLength(0);
		sql.append("ALTER TABLE CATEGORY ADD SITENAME varchar(128)");
		if(dsi.addColumnIfMissing("CATEGORY", "SITENAME", sql.toString())) {
			LoggingFW.log(20000, dsi, "Added the \"DOMAINNAME\" field to CATEGORY table");			
		};
		
		
		dsi = this;
		sql = new StringBuffer(182);
		sql.append("create table DOMAINS(\r\n");
		sql.append("    DID int generated always as identity,\r\n");
		sql.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),\r\n");
		sql.append("    HOSTNAME varchar(255),\r\n");
		sql.append("    CREATEDON TIMESTAMP,\r\n");
		sql.append("    primary key (DID)\r\n");
		sql.append(")");
		// The REFERENCES clause fails unless SITE already exists, which the first step ensures.
		dsi.createTableIfMissing("DOMAINS", sql.toString());
		
		dsi = this;
		sql = new StringBuffer(263);
		sql.append("create table SITEADMIN(\r\n");
		sql.append("    SAID  int generated always as identity,\r\n");
		sql.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),\r\n");
		sql.append("    LOGIN varchar(128),\r\n");
		sql.append("    PASSWORD varchar(32),\r\n");
		sql.append("    ACCESSLEVEL int,\r\n");
		sql.append("    CREATEDON TIMESTAMP default CURRENT_TIMESTAMP,\r\n");
		sql.append("    primary key (SAID)\r\n");
		sql.append(")");
		dsi.createTableIfMissing("SITEADMIN", sql.toString());
		
		
		dsi = this;
		sql = new StringBuffer(174);
		sql.append("create table ADMINPREF(\r\n");
		sql.append("    PID int generated always as identity,\r\n");
		sql.append("    SAID INTEGER REFERENCES SITEADMIN(SAID),\r\n");
		sql.append("    PNAME varchar(32),\r\n");
		sql.append("    PVALUE varchar(255)\r\n");
		sql.append(")");
		// SAID must point at an existing SITEADMIN row, so SITEADMIN is created first.
		dsi.createTableIfMissing("ADMINPREF", sql.toString());
		
		dsi = this;
		sql = new StringBuffer(197);
		sql.append("create table CUSTOMCONFIG(\r\n");
		sql.append("    CID int generated always as identity primary key,\r\n");
		sql.append("    APPNAME varchar(32),\r\n");
		sql.append("    SITENAME varchar(128),\r\n");
		sql.append("    PNAME varchar(32),\r\n");
		sql.append("    PVALUE varchar(8192)\r\n");
		sql.append(")");
		dsi.createTableIfMissing("CUSTOMCONFIG", sql.toString());

		sql.setLength(0);
		// The unquoted name is stored in upper case by the database, which is why the presence
		// check is given IDX_CUSTCONF; createIndexIfMissing upper-cases the name anyway.
		sql.append("create unique index idx_custConf on ");
		sql.append("CUSTOMCONFIG");
		sql.append("(APPNAME, SITENAME, PNAME)");
		dsi.createIndexIfMissing("IDX_CUSTCONF", sql.toString());
		
		sql.setLength(0);
		sql = new StringBuffer(599);
		sql.append("create view MAPCATEGORY\r\n");
		sql.append("as\r\n");
		sql.append("select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME, MAPPING.SITENAME,\r\n");
		// A mapping with no matching category gets PARENTID -1, an empty CATDESC and CATTREE root;
		// otherwise CATTREE is the parent tree plus a dot plus CHAR(CATID), for example tree
		// root.3 and CATID 7 give root.3. followed by CHAR(7).
		sql.append("        CASE WHEN CATEGORY.PARENTID is null THEN -1\r\n");
		sql.append("            ELSE CATEGORY.PARENTID\r\n");
		sql.append("        END AS PARENTID,\r\n");
		sql.append("\r\n");
		sql.append("        CASE WHEN CATEGORY.DESCRIPTION is null THEN ''\r\n");
		sql.append("            ELSE CATEGORY.DESCRIPTION\r\n");
		sql.append("        END AS CATDESC,\r\n");
		sql.append("\r\n");
		sql.append("        CASE WHEN CATEGORY.PARENTID is null THEN 'root'\r\n");
		sql.append("            ELSE CATEGORY.PARENTTREE || '.' || CHAR(CATEGORY.CATID)\r\n");
		sql.append("        END AS CATTREE\r\n");
		sql.append("\r\n");
		// Both sources are schema-qualified as SYSTEM, so the view resolves only when the tables
		// live in that schema.
		sql.append("from SYSTEM.MAPPING LEFT JOIN SYSTEM.CATEGORY ON MAPPING.CATID = CATEGORY.CATID");
		// createTableIfMissing also treats views as present, because its catalog query accepts
		// TABLETYPE V as well as T.
		dsi.createTableIfMissing("MAPCATEGORY", sql.toString());
		// An old view without the SITENAME column is dropped and created again
		if(dsi.addColumnIfMissing("MAPCATEGORY", "SITENAME", "drop view MAPCATEGORY")) {
			// The SITENAME probe on an old view fails, so the drop runs as its DDL and returns
			// true; the catalog check then finds the view missing and creates it with the new
			// column.
			dsi.createTableIfMissing("MAPCATEGORY", sql.toString());
		};

		
	}

	/**
	 * Probes for the column with a select that has "where 1 = 0", which returns no rows but fails
	 * when the column or table is missing; any SQLException from the probe is taken as absence and
	 * createColSQL runs. Returns true only when that DDL ran. A failure of the DDL itself is
	 * rethrown as VelroniaException, and the pooled connection is released in finally on every
	 * path after it was obtained.
	 */
	private static boolean addColumnIfMissing(String tableName, String columName, String createColSQL) throws VelroniaException {
		boolean added = false;
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(null);
		} catch (SQLException e) {
			throw new VelroniaException("Could not connect to database", e);
		}

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(columName).append(" from ");
			sql.append(tableName).append(" where 1 = 0");

			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql.toString());
				rs.close();
			} catch (SQLException e) {
				stmt.executeUpdate(createColSQL);
				added = true;
			}
			stmt.close();
			
		} catch (SQLException se) {
			throw new VelroniaException("Could not create new table. " + 
						se.getMessage(), se);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		
		return added;
	}
	
	
	/**
	 * Counts index conglomerates with the upper-cased name, and zero means the index is missing,
	 * so the DDL runs and true is returned. SQL errors from the lookup or the DDL are logged and
	 * swallowed, so the method returns false instead of throwing; only a failure of the first
	 * createStatement becomes VelroniaException.
	 */
	private boolean createIndexIfMissing(String indexName, String index) throws VelroniaException {
		boolean added = false;
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(null);
		} catch (SQLException e) {
			throw new VelroniaException("Could not connect to database", e);
		}

		try {
			String sql = "select count(*) from SYS.SYSCONGLOMERATES where ISINDEX = true and CONGLOMERATENAME = '" + indexName.toUpperCase() + "'";
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				// count(*) always yields exactly one row, so the result of next() is not checked
				// before reading column 1.
				rs.next();
				int actualCount = rs.getInt(1);
				rs.close();
				stmt.close();
				
				if (actualCount == 0) {
					// This index is missing so create it
					stmt = conn.createStatement();
					stmt.executeUpdate(index);
					stmt.close();
					added = true;
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			
		} catch (SQLException se) {
			throw new VelroniaException("Could not create new table. " + 
						se.getMessage(), se);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		
		return added;
	}
	
	/**
	 * Looks the name up in SYS.SYSTABLES restricted to types T and V, so both tables and views
	 * count as present. The name is compared exactly as given, so callers pass the upper-case form
	 * in which unquoted identifiers are stored. Only a missing entry runs createSQL and yields
	 * true; any SQL failure becomes VelroniaException.
	 */
	private static boolean createTableIfMissing(String tableName, String createSQL) throws VelroniaException {
		boolean added = false;
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(null);
		} catch (SQLException e) {
			throw new VelroniaException("Could not connect to database", e);
		}

		try {
			String sql = "select tablename from SYS.SYSTABLES where tablename = '" + tableName + "' and " +
					"TABLETYPE in ('T', 'V')";
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				// This table is missing so create it
				rs.close();
				stmt.executeUpdate(createSQL);
				added = true;
			} else {
				rs.close();
			}
			stmt.close();
		} catch (SQLException se) {
			throw new VelroniaException("Could not create new table. " + 
						se.getMessage(), se);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		
		return added;
	}
	
}
