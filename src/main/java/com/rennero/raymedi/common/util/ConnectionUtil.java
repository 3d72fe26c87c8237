package com.rennero.raymedi.common.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens JDBC connections to the data sources described in db.properties on the class path:
 * default.driver, default.url, default.user and default.password for the default data source,
 * and the same four keys under another prefix for each named data source.
 */
public class ConnectionUtil {

    private static final Logger logger = Logger.getLogger("ConnectionUtil.class");

    private static final Properties dbProperties = new Properties();

    static {
        try (InputStream in = ConnectionUtil.class.getResourceAsStream("/db.properties")) {
            dbProperties.load(in);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading db.properties ==> " + e);
        }
    }

    public static Connection getConnection() throws Exception {
        return getConnection("default");
    }

    public static Connection getConnection(String dsname) throws Exception {
        String url = dbProperties.getProperty(dsname + ".url");
        if (url == null) {
            throw new IllegalArgumentException("No data source named " + dsname + " in db.properties");
        }
        Class.forName(dbProperties.getProperty(dsname + ".driver"));
        return DriverManager.getConnection(url, dbProperties.getProperty(dsname + ".user"),
                dbProperties.getProperty(dsname + ".password"));
    }
}
