/*
 * Downloads a catalog zip over HTTP, unpacks it into a Catalog directory beside the Tomcat home,
 * and loads its manufacturer and product CSV files into the catalog master tables. DownloadService
 * drives the whole sequence. It builds the request URL from the highest stored catalog version and
 * saves the response as Catalog.zip. It then unzips it and runs the manufacturer loader, then the
 * item loader, then the version recorder, which runs only when the item loader reports a positive
 * row count. Each loader stages CSV rows into a temporary table with batched inserts, applies them
 * to its master table, and empties the staging table afterwards. Every database step uses the one
 * connection that DownloadService opens and closes.
 */
package com.rennero.common.itemnorm.mig.util;

import au.com.bytecode.opencsv.CSVReader;

import com.rennero.common.itemnorm.mig.webservice.dao.ItemNormDao;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.json.JSONObject;

/**
 * Holds only static members, so each call works on its arguments plus fixed paths under
 * catalina.home and shares the logger below.
 */
public class CatalogApiUtil {
    
    private static Logger logger = Logger.getLogger("POResource.class");
    
	/**
	 * This method will download the catalog masters from catalog api via streams and downloads in tomcat
	 * and then unzips it creates temp table and insert / update the master tables
	 * @param req
	 * @return
	 * @throws Exception
	 */
    public static String DownloadService(HttpServletRequest req) throws IOException, Exception {
        
        // Returns one of three status strings, chosen by the item loader's count: "Catalog
        // Downloaded Successfully " when it is positive, "Catalog version is already up to date"
        // when it is zero, or the internal-error text when it is negative. Any exception is logged
        // and rethrown instead of returned.
        ClientConfig clientConfig = null;
        Client client = null;
        WebTarget webTarget = null;
        Invocation.Builder invocationBuilder = null;
        Response response = null;
        
        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        String responseMessageFromServer = null;
        String responseString = null;
        String qualifiedDownloadFilePath = null;
        File file;
        // The connection lives in an inner try so it is closed before the outer finally closes the
        // file stream, the response and the client.
        Connection conn = null;
        try {

            // Every step that touches the database must sit inside the inner try, because that
            // try's finally closes this connection.
            conn = ItemNormDao.getDBConnection(req);
            try {

            String httpURL = null;
            // Resolves to a RenneRoHQ folder that is a sibling of the Tomcat home; for example,
            // catalina.home /opt/tomcat gives /opt/tomcat/../RenneRoHQ/.
            String hqHome = System.getProperty("catalina.home") + File.separator + ".." + File.separator + "RenneRoHQ"
                    + File.separator;
            
            String catalogUrl = DatabaseUtil.getString("SELECT PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME = 'CATALOG_URL'");
            // The highest stored version selects an incremental download; for example, version 7
            // turns the base URL into base?fromVersion=7.
            String version = DatabaseUtil.getString(conn,"SELECT MAX(CVM_VERSION_NO) FROM CATALOG_VERSION_MAST");
            // A null version leaves the URL without a query string, so the request carries no
            // fromVersion.
            if(version != null) {
            	httpURL = catalogUrl + "?fromVersion=" + version; 
            }
            else {
            	httpURL = catalogUrl;
            }
            
            
            logger.log(Level.INFO, "Catalog URL : " + httpURL);

            clientConfig = new ClientConfig();
            // MultiPartFeature is registered on the client configuration before the client is
            // built from it.
            clientConfig.register(MultiPartFeature.class);

            client = ClientBuilder.newClient(clientConfig);
            client.property("accept", "application/zip");
            webTarget = client.target(httpURL);

            // The request asks for application/zip in its Accept header.
            invocationBuilder = webTarget.request("application/zip");

            response = invocationBuilder.get();
            int responseCode = response.getStatus();
            logger.log(Level.INFO, "Response code: " + responseCode);
            // Any status other than exactly 200 throws, including other 2xx codes such as 204. The
            // outer catch then logs the exception and rethrows it.
            if (responseCode != 200) {
                throw new RuntimeException("Failed with HTTP error code : " + responseCode);
            } else {
                responseMessageFromServer = response.getStatusInfo().getReasonPhrase();
                System.out.println("ResponseMessageFromServer: " + responseMessageFromServer);
            }

            // The body is read as a raw stream, so the copy loop below moves it to disk in chunks
            // instead of holding the whole zip in memory.
            inputStream = response.readEntity(InputStream.class);
            qualifiedDownloadFilePath = hqHome + "web" + File.separator + "Catalog";
            // The directory is created if absent and emptied if present, so files left by an
            // earlier download are removed before the new zip lands. Emptying failures are only
            // logged.
            if (!(new File(qualifiedDownloadFilePath).exists())) {
                (new File(qualifiedDownloadFilePath)).mkdirs();

            } else {
                cleanDirectory(qualifiedDownloadFilePath);
            }
            file = new File(qualifiedDownloadFilePath + File.separator + "Catalog.zip");
            outputStream = new FileOutputStream(file);

            // Copies 1 KB at a time until read returns -1 at the end of the response body.
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            responseString = "Catalog Downloaded Successfully ";
            
            // Order matters here. Unzipping produces data/manufacturers.csv, data/product.csv and
            // meta.json, which the loaders and updateVersion read from the same directory.
            // Manufacturers are loaded before items.
            UnzipPIFile(file);
            readMFRCSV(conn,qualifiedDownloadFilePath);
            int count = readItemCSV(conn,qualifiedDownloadFilePath);
            // A positive count means at least one product row was staged, so only then is the
            // version from meta.json recorded for the next incremental request.
            if(count > 0) {
            	updateVersion(conn, qualifiedDownloadFilePath);
            }
            else if(count == 0) {
            	responseString = "Catalog version is already up to date";
            } else {
            	responseString =  "Internal Server Error while downloading catalog data";
            }
            
            } finally {
                // Runs even when a loader throws, so the connection is released before the
                // exception reaches the outer catch.
                if (conn != null)
                    conn.close();
            }

        } catch (Exception ex) {
       	    ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while downloading catalog masters: " + ex);           
            // The exception is rethrown after logging, so callers see the failure instead of a
            // status string.
            throw ex;
        } finally {
            // Each resource is closed in its own try, so a failure closing one still lets the
            // others close.
            try {
            	if(outputStream != null)
            		outputStream.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing outputStream");                
            }
            try {
            	if(response != null)
            		response.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing response");                
            }
            try {
            	if(client != null)
            		client.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing client");                
            }
        }
        return responseString;
    }



    /*
     * Following method to unzip the downloaded Zip file into the Catalog directory
     */
    private static void UnzipPIFile(File zipFile) throws Exception {

        // Extracts every entry of the zip into the Catalog directory, keeping each entry's
        // relative path, and overwrites existing files. Any exception is logged and rethrown after
        // the streams are closed.
        int BUFFER = 2048;
        ZipInputStream zis = null;
        BufferedOutputStream dest = null;
        try {

            String hqHome = System.getProperty("catalina.home") + File.separator + ".." + File.separator
                    + "RenneRoHQ" + File.separator;
            
            FileInputStream fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
            	logger.log(Level.INFO, "File Name = " + entry.getName());
            	
                byte data[] = new byte[BUFFER];
                // Write the files to the disk
                
                (new File(hqHome + "web" + File.separator + "Catalog" + File.separator + "data")).mkdirs();
                // Both paths are made canonical, so ".." segments and links are resolved before
                // the containment check below.
                File catalogDir = new File(hqHome + "web" + File.separator + "Catalog").getCanonicalFile();
                File file = new File(catalogDir, entry.getName()).getCanonicalFile();
                // Rejects any entry that resolves outside the Catalog directory. For example,
                // "data/product.csv" passes, but "../x.csv" resolves to the parent directory and
                // throws IOException.
                if (!file.toPath().startsWith(catalogDir.toPath())) {
                    throw new IOException("Zip entry is outside of the Catalog directory: " + entry.getName());
                }
                // Directory entries only create folders. Apart from data, which is created above,
                // nested folders exist only if an earlier directory entry created them.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                if(!file.exists())
                	file.createNewFile();
                
                // Opening a FileOutputStream truncates an existing file, so a re-extracted entry
                // replaces its old content.
                FileOutputStream fos = new FileOutputStream(file);
                dest = new BufferedOutputStream(fos, BUFFER);
                int datacount;
                // On a ZipInputStream, read returns -1 at the end of the current entry, not at the
                // end of the archive, so this loop copies exactly one file.
                while ((datacount = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, datacount);
                }
                dest.close();
                fos.close();
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception :" + e);
            throw e;
        } finally {
            try {
                // Closes the last entry's stream and the zip stream even when extraction stopped
                // partway through.
                if (dest != null)
                    dest.close();
                if (zis != null)
                    zis.close();
            } catch (Exception ex) {
            	logger.log(Level.SEVERE, "Exception :" + ex);
            }
        }
    }

    /**
     * Deletes the directory's contents but keeps the directory itself. A missing path does
     * nothing, and any failure is logged, not thrown, so the download carries on.
     */
    private static void cleanDirectory(String directoryPath) {
        try {
            if ((new File(directoryPath)).exists())
                FileUtils.cleanDirectory(new File(directoryPath));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while cleaning" + e);
        }
    }
    
    
    /**
     * This method will insert manufacturers into temp table
     * then insert or updates into catalog manufacturers table
     * @param conn
     * @param directoryPath
     * @throws Exception
     */
    private static void readMFRCSV(Connection conn,String directoryPath) throws Exception {
     
	    // Reads data/manufacturers.csv under the given directory, stages its first four columns,
	    // and applies them to catalog_mfr_mast keyed on the GFT manufacturer code.
	    CSVReader cr = null;
	    String[] row = null;
	    
	    // CSV columns 0 to 3 map in order to code, name, GFT code and status.
	    String tempMfrInsertQuery = "INSERT INTO TEMP_CATALOG_MFR_MAST(TEMP_CMM_MFR_CODE,TEMP_CMM_MFR_NAME,"
	            + "TEMP_CMM_GFT_MFR_CODE,TEMP_CMM_STATUS) VALUES(?,?,?,?)";
	    
	    // Inserts only staged rows whose GFT code has no match in the master table.
	    String mfrInsertQuery = "insert into catalog_mfr_mast (CMM_MFR_CODE,CMM_MFR_NAME,CMM_GFT_MFR_CODE,CMM_STATUS) \n"
	    		+ " select tcmm.TEMP_CMM_MFR_CODE,tcmm.TEMP_CMM_MFR_NAME,tcmm.TEMP_CMM_GFT_MFR_CODE,tcmm.TEMP_CMM_STATUS\n"
	    		+ " from TEMP_CATALOG_MFR_MAST tcmm\n"
	    		+ " left join catalog_mfr_mast cmm on(cmm.CMM_GFT_MFR_CODE = tcmm.TEMP_CMM_GFT_MFR_CODE)\n"
	    		+ " where cmm.CMM_GFT_MFR_CODE is null";
	    
	    // Uses the UPDATE ... FROM join form. It rewrites code, name and status on every master
	    // row whose GFT code matches a staged row, which includes rows the insert just added.
	    String mfrUpdateQuery   = "update cmm \n"
	    		+ " set CMM_MFR_CODE=tcmm.TEMP_CMM_MFR_CODE,CMM_MFR_NAME = tcmm.TEMP_CMM_MFR_NAME,"
	    		+ "CMM_STATUS = tcmm.TEMP_CMM_STATUS \n"
	    		+ " from TEMP_CATALOG_MFR_MAST tcmm\n"
	    		+ " inner join catalog_mfr_mast cmm on(cmm.CMM_GFT_MFR_CODE = tcmm.TEMP_CMM_GFT_MFR_CODE)\n"
	    		+ " where tcmm.TEMP_CMM_GFT_MFR_CODE is not null";
	    
	    // Single-statement form of the same insert-or-update, keyed on the GFT manufacturer code.
	    String mfrMergeQuery = "merge into catalog_mfr_mast cmm using(\n"
	    		+ " SELECT TEMP_CMM_MFR_CODE,TEMP_CMM_MFR_NAME,TEMP_CMM_GFT_MFR_CODE,TEMP_CMM_STATUS"
	    		+ " FROM TEMP_CATALOG_MFR_MAST) tcmm\n"
	    		+ " on (cmm.CMM_GFT_MFR_CODE = tcmm.TEMP_CMM_GFT_MFR_CODE)\n"
	    		+ " when not matched then insert (CMM_MFR_CODE,CMM_MFR_NAME,CMM_GFT_MFR_CODE,CMM_STATUS) \n"
	    		+ " VALUES(tcmm.TEMP_CMM_MFR_CODE,tcmm.TEMP_CMM_MFR_NAME,tcmm.TEMP_CMM_GFT_MFR_CODE,tcmm.TEMP_CMM_STATUS)\n"
	    		+ " when matched then \n"
	    		+ " update SET CMM_MFR_CODE=tcmm.TEMP_CMM_MFR_CODE,CMM_MFR_NAME = tcmm.TEMP_CMM_MFR_NAME,"
	    		+ "CMM_STATUS = tcmm.TEMP_CMM_STATUS ";
	    
	    
	    PreparedStatement mfrPstmt = null;
	    try {
	        mfrPstmt = conn.prepareStatement(tempMfrInsertQuery);
	        
	        /*Row 0 of the csv is the header, data starts from row 1*/
	        cr = new CSVReader(new FileReader(directoryPath+File.separator+"data"+File.separator+"manufacturers.csv"), ',', '"');
	        // readAll loads the entire file into memory before any row is staged.
	        List<String[]> allRows = cr.readAll();
	        
	        // Index 0 is the header, so i counts data rows from 1.
	        for (int i = 1; i <allRows.size(); i++) {
	            
	            row = allRows.get(i);
	            
	            
                for (int j = 0; j < row.length; j++) {

                    // Empty cells become "0" before quotes are stripped, so a cell holding only
                    // quote characters ends up empty, not "0".
                    if (row[j].isEmpty())
                        row[j] = "0";

                    row[j] = row[j].replace("\"", "");
                }
	            

                // A row with fewer than four cells throws ArrayIndexOutOfBoundsException and
                // aborts the load. Cells beyond index 3 are ignored.
                mfrPstmt.setString(1, row[0]);
                mfrPstmt.setString(2, row[1]);
                mfrPstmt.setString(3, row[2]);
                mfrPstmt.setString(4, row[3]);
	            mfrPstmt.addBatch();
	            
	           
	           // The batch is flushed at data rows 25000, 50000 and so on. For example, 60000 rows
	           // flush twice here, and the last 10000 go out at the executeBatch after the loop.
	           if ((i % 25000) == 0) {
                    // Execute every 25000 items.
                	mfrPstmt.executeBatch();
                	mfrPstmt.clearBatch();
	           }
	            
            }
	        
        mfrPstmt.executeBatch();

        // A type of 1 applies the MERGE. Any other type runs the insert, then the update.
        if (DatabaseUtil.getDatabaseType(conn) == 1) {
            DatabaseUtil.executeQuery(conn, mfrMergeQuery);
        } else {
            DatabaseUtil.executeQuery(conn, mfrInsertQuery);
            DatabaseUtil.executeQuery(conn, mfrUpdateQuery);
        }
	        
	    } catch (Exception ex) {
	    	logger.log(Level.INFO, "Exception in Read CSV Method!!" + ex);
	        throw ex;
	    } finally {
	        try {
	            // The staging table is emptied whether or not the load succeeded, so the next run
	            // starts with no leftover rows.
	            DatabaseUtil.executeQuery(conn,"delete from temp_catalog_mfr_mast");
	        } catch (Exception ex) {
	        	logger.log(Level.INFO, "Exception while deleting temp mfr table" + ex);
	        }
	        try {
	            if (cr != null)
	                cr.close();
	        } catch (Exception ex) {
	        	logger.log(Level.INFO, "Exception while closing CSV reader " + ex);
	        }
	        try {
                if (mfrPstmt != null)
                    mfrPstmt.close();
            } catch (Exception ex) {
            	logger.log(Level.INFO, "Exception while closing prepared Statement " + ex);
            }
	    }
	 }
	
	/**
	 * This method will insert catalog items into temp table with csv file
	 * then insert or update catalog items from temp table into the catalog item table
	 * then updates the synced = 0  for record which we are updating
	 * @param conn
	 * @param directoryPath
	 * @return
	 * @throws Exception
	 */
	public static int readItemCSV(Connection conn,String directoryPath) throws Exception {
	    
	    	// Returns the number of data rows batched, or -1 when a row failed to parse or bind.
	    	// The header row is not counted.
	    	CSVReader cr = null;
		    int updateCount = 0;
	        String[] row = null;
	        // Fifteen staging columns map in order to CSV columns 0 to 14. Columns 5, 6 and 11 are
	        // bound as doubles and the rest as strings.
	        String tempItemInsertQuery = "INSERT INTO TEMP_CATALOG_ITEM_MASTER(TEMP_CIM_MFR_CODE,TEMP_CIM_MFR_ITEM_CODE,"
	                                    + "TEMP_CIM_ITEM_CODE,TEMP_CIM_ITEM_NAME,"
	                                    + "TEMP_CIM_HSN_CODE,TEMP_CIM_SELL_PRICE,"
	                                    + "TEMP_CIM_MRP,TEMP_CIM_DIVISION,"
	                                    + "TEMP_CIM_PACKING,TEMP_CIM_UOM,"
	                                    + "TEMP_CIM_STATUS,TEMP_CIM_GST_TAX_RATE,"
	                                    + "TEMP_CIM_CAT1,TEMP_CIM_CAT2,"
	                                    + "TEMP_CIM_CAT3)"
	                                    + "  VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	        
	        // Inserts staged items whose item code is not yet in catalog_item_mast.
	        String itemInsertQuery =   " INSERT into catalog_item_mast (CIM_MFR_CODE,CIM_MFR_ITEM_CODE,CIM_ITEM_CODE,CIM_ITEM_NAME,"
	        						 + "CIM_HSN_CODE,CIM_SELL_PRICE,CIM_MRP,CIM_DIVISION,CIM_PACKING,CIM_UOM,CIM_STATUS,"
	        						 + "CIM_GST_TAX_RATE,CIM_CAT1,CIM_CAT2,CIM_CAT3)                 \n"
									 + " select TCTM.TEMP_CIM_MFR_CODE,TCTM.TEMP_CIM_MFR_ITEM_CODE,TCTM.TEMP_CIM_ITEM_CODE,TCTM.TEMP_CIM_ITEM_NAME,"
									 + "TCTM.TEMP_CIM_HSN_CODE,TCTM.TEMP_CIM_SELL_PRICE,TCTM.TEMP_CIM_MRP,TCTM.TEMP_CIM_DIVISION,"
									 + "TCTM.TEMP_CIM_PACKING,TCTM.TEMP_CIM_UOM,TCTM.TEMP_CIM_STATUS,"
									 + "TCTM.TEMP_CIM_GST_TAX_RATE,TCTM.TEMP_CIM_CAT1,TCTM.TEMP_CIM_CAT2,"
									 + "TCTM.TEMP_CIM_CAT3\n"
	        						 + " from TEMP_CATALOG_ITEM_MASTER tctm left join catalog_item_mast ctm\n"
	        						 + " on (CTM.CIM_ITEM_CODE = TCTM.TEMP_CIM_ITEM_CODE)\n"
	        						 + " where CTM.CIM_ITEM_CODE is null ";
	        		
		        
	        // Overwrites every other column of master rows whose item code matches a staged row.
	        String itemUpdateQuery =   "update ctm\n"
		        		         +" set CIM_MFR_CODE=TCTM.TEMP_CIM_MFR_CODE,CIM_MFR_ITEM_CODE=TCTM.TEMP_CIM_MFR_ITEM_CODE,"
		        		         + "CIM_ITEM_NAME=TCTM.TEMP_CIM_ITEM_NAME,CIM_HSN_CODE=TCTM.TEMP_CIM_HSN_CODE,"
		        		         + "CIM_SELL_PRICE=TCTM.TEMP_CIM_SELL_PRICE,CIM_MRP=TCTM.TEMP_CIM_MRP,CIM_DIVISION=TCTM.TEMP_CIM_DIVISION,\n "
		        		         + "CIM_PACKING=TCTM.TEMP_CIM_PACKING,CIM_UOM=TCTM.TEMP_CIM_UOM,CIM_STATUS=TCTM.TEMP_CIM_STATUS,"
		        		         + "CIM_GST_TAX_RATE=TCTM.TEMP_CIM_GST_TAX_RATE,CIM_CAT1=TCTM.TEMP_CIM_CAT1,CIM_CAT2=TCTM.TEMP_CIM_CAT2,"
		        		         + "CIM_CAT3=TCTM.TEMP_CIM_CAT3\n"
		        		         + " from TEMP_CATALOG_ITEM_MASTER tctm inner join catalog_item_mast ctm\n"
		        		         + " on (CTM.CIM_ITEM_CODE = TCTM.TEMP_CIM_ITEM_CODE)\n"
		        		         + " where CTM.CIM_ITEM_CODE is not null ";
	        
	        // Single-statement form of the insert-or-update above, keyed on the item code.
	        String itemMergeQuery = "merge into catalog_item_mast ctm using (\n" + 
	        							 " SELECT TEMP_CIM_MFR_CODE,TEMP_CIM_MFR_ITEM_CODE,TEMP_CIM_ITEM_CODE,TEMP_CIM_ITEM_NAME,"
	        							 + "TEMP_CIM_HSN_CODE,TEMP_CIM_SELL_PRICE,TEMP_CIM_MRP,TEMP_CIM_DIVISION,"
	        							 + "TEMP_CIM_PACKING,TEMP_CIM_UOM,TEMP_CIM_STATUS,TEMP_CIM_GST_TAX_RATE,"
	        							 + "TEMP_CIM_CAT1,TEMP_CIM_CAT2,TEMP_CIM_CAT3\n" + 
	        							 " FROM TEMP_CATALOG_ITEM_MASTER ) TCTM ON (CTM.CIM_ITEM_CODE = TCTM.TEMP_CIM_ITEM_CODE)\n "
	  	        						 + "WHEN NOT MATCHED THEN INSERT (CIM_MFR_CODE,CIM_MFR_ITEM_CODE,CIM_ITEM_CODE,CIM_ITEM_NAME,"
	  	        						 + "CIM_HSN_CODE,CIM_SELL_PRICE,CIM_MRP,CIM_DIVISION,"
	  	        						 + "CIM_PACKING,CIM_UOM,CIM_STATUS,CIM_GST_TAX_RATE,"
	  		        					 + "CIM_CAT1,CIM_CAT2,CIM_CAT3)\n" +
	  	        						 " VALUES (TCTM.TEMP_CIM_MFR_CODE,TCTM.TEMP_CIM_MFR_ITEM_CODE,TCTM.TEMP_CIM_ITEM_CODE,TCTM.TEMP_CIM_ITEM_NAME,"
	  	        						 + "TCTM.TEMP_CIM_HSN_CODE,TCTM.TEMP_CIM_SELL_PRICE,TCTM.TEMP_CIM_MRP,TCTM.TEMP_CIM_DIVISION,"
	  	        						 + "TCTM.TEMP_CIM_PACKING,TCTM.TEMP_CIM_UOM,TCTM.TEMP_CIM_STATUS,TCTM.TEMP_CIM_GST_TAX_RATE,"
	  	        						 + "TCTM.TEMP_CIM_CAT1,TCTM.TEMP_CIM_CAT2,TCTM.TEMP_CIM_CAT3)\n" + 
	  	        						" WHEN MATCHED THEN UPDATE SET CIM_MFR_CODE=TCTM.TEMP_CIM_MFR_CODE,CIM_MFR_ITEM_CODE=TCTM.TEMP_CIM_MFR_ITEM_CODE,"
	        		        			+ "CIM_ITEM_NAME=TCTM.TEMP_CIM_ITEM_NAME,CIM_HSN_CODE=TCTM.TEMP_CIM_HSN_CODE,"
	        		        			+ "CIM_SELL_PRICE=TCTM.TEMP_CIM_SELL_PRICE,CIM_MRP=TCTM.TEMP_CIM_MRP,CIM_DIVISION=TCTM.TEMP_CIM_DIVISION,\n "
	        		        			+ "CIM_PACKING=TCTM.TEMP_CIM_PACKING,CIM_UOM=TCTM.TEMP_CIM_UOM,CIM_STATUS=TCTM.TEMP_CIM_STATUS,"
	        		        			+ "CIM_GST_TAX_RATE=TCTM.TEMP_CIM_GST_TAX_RATE,CIM_CAT1=TCTM.TEMP_CIM_CAT1,CIM_CAT2=TCTM.TEMP_CIM_CAT2,"
	        		        			+ "CIM_CAT3=TCTM.TEMP_CIM_CAT3\n";
	        		         
	        String catalogItemUpdateQuery = "update catalog_local_item_map "
	        		         			+ " set synced_with_local = 0\n"
	        		         			+ " where cat_item_code in (select temp_cim_item_code from TEMP_CATALOG_ITEM_MASTER)\n";
	        
	        PreparedStatement itemPstmt = null;
	        try {

	            itemPstmt = conn.prepareStatement(tempItemInsertQuery);
	            /*Row 0 of the csv is the header, data starts from row 1*/
	            cr = new CSVReader(new FileReader(directoryPath + File.separator +"data"+ File.separator +"product.csv"), ',', '"');
	            List<String[]> allRows = cr.readAll();
	            
	            for (int i = 1; i < allRows.size(); i++) {
	                // The per-row try turns a parse or binding error into -1 and stops the loop.
	                // The batch statements and the master-table update after the loop still run.
	                try {
                    row = allRows.get(i);
                    for (int j = 0; j < row.length; j++) {

                        // An empty price cell becomes "0", so Double.parseDouble yields 0.0. A
                        // value such as "12a" throws NumberFormatException, which is caught below.
                        if (row[j].isEmpty())
                            row[j] = "0";

                        row[j] = row[j].replace("\"", "");
                    }
	                    itemPstmt.setString(1, row[0]);
	                    itemPstmt.setString(2, row[1]);
	                    itemPstmt.setString(3, row[2]);
	                    itemPstmt.setString(4, row[3]);
	                    itemPstmt.setString(5, row[4]);
	                    itemPstmt.setDouble(6, Double.parseDouble(row[5]));
	                    itemPstmt.setDouble(7, Double.parseDouble(row[6]));
	                    itemPstmt.setString(8, row[7]);
	                    itemPstmt.setString(9, row[8]);
	                    itemPstmt.setString(10, row[9]);
	                    itemPstmt.setString(11, row[10]);
	                    itemPstmt.setDouble(12, Double.parseDouble(row[11]));
	                    itemPstmt.setString(13, row[12]);
	                    itemPstmt.setString(14, row[13]);
	                    itemPstmt.setString(15, row[14]);
	                 
	                    itemPstmt.addBatch();
	                    
	                    // Same 25000-row flush cadence as the manufacturer loader. The remainder
	                    // is flushed after the loop.
	                    if ((i % 25000) == 0) {
	                        // Execute every 25000 items.
	                        itemPstmt.executeBatch();
	                        itemPstmt.clearBatch();
	                    }
                    
                    // Counts only rows that reached the batch. For example, a header plus 3 valid
                    // rows returns 3, and a header alone returns 0, which DownloadService reports
                    // as already up to date.
                    updateCount++;
	                } catch (Exception ex) {
	                    // A bad row stops reading; the rows batched so far are still applied
	                    updateCount = -1;
	                    logger.log(Level.INFO, "Exception While creating temp table " + ex);
	                    break;
	                }
	            }

	            // Sends whatever remains in the batch. With no data rows, the batch is empty.
	            itemPstmt.executeBatch();

	            // A type of 1 applies the MERGE. Any other type runs the insert, then the update.
	            if (DatabaseUtil.getDatabaseType(conn) == 1) {
	                DatabaseUtil.executeQuery(conn, itemMergeQuery);
	            } else {
	                DatabaseUtil.executeQuery(conn, itemInsertQuery);
	                DatabaseUtil.executeQuery(conn, itemUpdateQuery);
	            }
	            // This must run before the finally block empties TEMP_CATALOG_ITEM_MASTER. It sets
	            // synced_with_local back to 0 for every local item mapped to one of the staged
	            // catalog items, so updatelocalitems copies their new codes.
	            DatabaseUtil.executeQuery(conn, catalogItemUpdateQuery);
	        } catch (Exception ex) {
	        	updateCount = -1;
	            logger.log(Level.INFO, "Exception in Read CSV Method!!" + ex);
	            throw ex;
	        } finally {
	            try {
	                // Emptying the staging table here means the next run's update of
	                // synced_with_local only sees that run's items.
	                DatabaseUtil.executeQuery(conn,"DELETE FROM TEMP_CATALOG_ITEM_MASTER");
	            } catch (Exception ex) {
	            	logger.log(Level.INFO, "Exception while deleting temp table" + ex);
	            }
	            try {
	                if (cr != null)
	                    cr.close();
	            } catch (Exception ex) {
	            	logger.log(Level.INFO, "Exception while closing CSV reader " + ex);
	            }
	            try {
	                if (itemPstmt != null)
	                    itemPstmt.close();
	            } catch (Exception ex) {
	            	logger.log(Level.INFO, "Exception while closing prepared Statement " + ex);
	            }
	        }
	        
	        // Reached only when no exception escaped, so the value is either the row count or -1
	        // from the per-row catch.
	        return updateCount;
	    }
	

	/**
	 * Update version to download only new updated version rather than updating for all again
	 * @param conn
	 * @param directoryPath
	 * @throws Exception
	 */
	private static void updateVersion(Connection conn, String directoryPath) throws Exception {
		
		// Reads meta.json from the Catalog root and records its version number and reference in
		// CATALOG_VERSION_MAST. The next download then starts from that version.
		PreparedStatement pstmt = null;
		String insertQuery = "INSERT INTO CATALOG_VERSION_MAST(CVM_VERSION_NO,CVM_VERSION_KEY)"
				+ " VALUES (?,?)";
		try {
			
			pstmt = conn.prepareStatement(insertQuery);
			// readFile returns "" when the file cannot be read, and the JSONObject constructor
			// rejects an empty string, so a missing meta.json surfaces as an exception here.
			String jsonData = readFile(directoryPath + File.separator + "meta.json");
			JSONObject jobj = new JSONObject(jsonData);
			// catalogVersion is read as a JSON string and parsed as an int; for example, "12"
			// becomes 12, and a non-numeric value throws NumberFormatException.
			int catVersion = Integer.parseInt(jobj.getString("catalogVersion"));
			String catVersionRef = jobj.getString("catalogVersionReference");
			
			// Inserts only when no row has this version number, so downloading the same version
			// twice leaves a single row.
			if(DatabaseUtil.getResultCount(conn, "SELECT CVM_VERSION_NO FROM CATALOG_VERSION_MAST WHERE CVM_VERSION_NO = " + catVersion) == 0) {
				pstmt.setInt(1, catVersion);
				pstmt.setString(2,catVersionRef);
				pstmt.executeUpdate();
			}
			
			
		}
		catch(Exception ex) {
			logger.log(Level.INFO, "Exception in update version " + ex);
			throw ex;
		} finally {
			try {
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception ex) {
            	logger.log(Level.INFO, "Exception while closing prepared Statement " + ex);
            }
		}
	}
	/**
	 * Concatenates the file's lines with no separators; for example, the lines "{" and "\"a\":1}"
	 * give {"a":1}. Any read error prints a stack trace and returns "".
	 */
	public static String readFile(String filename)
	{
		String result = "";
		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			result = sb.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;    
	}
}
