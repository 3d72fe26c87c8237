package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs plain SQL on a connection. Database type 1 is Oracle (and H2 in Oracle mode), type 2 is
 * Microsoft SQL Server.
 */
public class DatabaseUtil {

    /** The first column of the first row on the default connection, or null when there is no row. */
    public static String getString(String sql) throws Exception {
        try (Connection con = ConnectionUtil.getConnection();) {
            return getString(con, sql);
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public static String getString(Connection con, String sql) throws Exception {
        try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql);) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs any statement (DDL, DML, MERGE) on the default connection. */
    public static void executeQuery(String sql) throws Exception {
        try (Connection con = ConnectionUtil.getConnection();) {
            executeQuery(con, sql);
        }
    }

    /** Runs any statement (DDL, DML, MERGE). */
    public static void executeQuery(Connection con, String sql) throws Exception {
        try (Statement stmt = con.createStatement();) {
            stmt.execute(sql);
        }
    }

    /** Runs DML and returns the number of rows it changed. */
    public static int executeUpdate(Connection con, String sql) throws Exception {
        try (Statement stmt = con.createStatement();) {
            return stmt.executeUpdate(sql);
        }
    }

    /** An open result set; closing it closes its statement too. */
    public static ResultSet getResultSet(Connection con, String sql) throws Exception {
        Statement stmt = con.createStatement();
        stmt.closeOnCompletion();
        return stmt.executeQuery(sql);
    }

    /** How many rows the query returns. */
    public static int getResultCount(Connection con, String sql) throws Exception {
        int count = 0;
        try (ResultSet rs = getResultSet(con, sql);) {
            while (rs.next()) {
                count++;
            }
        }
        return count;
    }

    /** 2 for Microsoft SQL Server, 1 for every other database. */
    public static int getDatabaseType(Connection con) throws Exception {
        return "Microsoft SQL Server".equals(con.getMetaData().getDatabaseProductName()) ? 2 : 1;
    }
}
