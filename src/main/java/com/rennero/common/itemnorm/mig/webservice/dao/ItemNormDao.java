/*
 * Reads manufacturer lists and catalog items as JSON strings, proposes catalog matches for local
 * items that have none, records the chosen mappings, and then copies the mapped HSN and GST data
 * onto HQ item rows. Every public method opens its own connection through getDBConnection, which
 * uses the session's "dsname" data source when that is set. getFilteredLocalItems first adds new
 * local item codes to catalog_local_item_map and copies the catalog into a temp table. It then
 * calls getPossibleItems for each unmapped local item, and each call searches that temp table.
 * mapLocalWithCatItems writes the chosen catalog codes with synced_with_local = 0, and
 * updateMappingForHQItems later applies those rows and sets the flag to 1.
 */
package com.rennero.common.itemnorm.mig.webservice.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. Both synchronized methods lock the same class monitor, so
 * getFilteredLocalItems and getAllCatalogItems also exclude each other, not just a second call of
 * themselves.
 */
public class ItemNormDao {

    private static final Logger logger = Logger.getLogger("ItemNormDao.class");

    /**
     * Uses the data source named by the session attribute "dsname" if one is set, otherwise the
     * default connection from ConnectionUtil. Every caller closes the returned connection with
     * try-with-resources. req.getSession() creates a session when the request has none.
     */
    public static Connection getDBConnection(HttpServletRequest req) throws Exception {
        try {
            String dsname = (String) req.getSession().getAttribute("dsname");
            if (dsname != null) {
                return ConnectionUtil.getConnection(dsname);
            }
            return ConnectionUtil.getConnection();
        } catch (Exception e) {
            // The failure is logged and rethrown, so callers see the original exception rather
            // than a null connection.
            logger.log(Level.INFO, "Exception while getting connection ==> " + e);
            throw e;
        }
    }

    /**
     * filterType "local" or "catalog", matched ignoring case, chooses the local view or the
     * catalog master. Each row becomes an {id, text} object, and the rows are ordered by name, so
     * a row (M01, Name1) yields [{"id":"M01","text":"Name1"}].
     */
    public static String getMfrData(HttpServletRequest req, String filterType)
            throws Exception {
        JSONArray mfrArray = new JSONArray();
        String result;
        try {
            ResultSet rs = null;
            try {
                try (Connection con = getDBConnection(req);) {
                    if ("local".equalsIgnoreCase(filterType)) {
                        rs = DatabaseUtil.getResultSet(con, "select local_mfr_code as id,local_mfr_name as text from view_local_mfr_mast order by local_mfr_name asc");
                    } else if ("catalog".equalsIgnoreCase(filterType)) {
                        rs = DatabaseUtil.getResultSet(con, "select cmm_mfr_code as id,cmm_mfr_name as text from catalog_mfr_mast order by cmm_mfr_name asc");
                    }
                    while (rs.next()) {
                        JSONObject mfrObject = new JSONObject();
                        mfrObject.put("id", rs.getString("id"));
                        mfrObject.put("text", rs.getString("text"));
                        mfrArray.put(mfrObject);
                    }
                    // The result is set only inside the try, so any failure reaches the caller as
                    // an exception and never as a partial array.
                    result = mfrArray.toString();
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting Manufacturer data ==> " + e);
            throw e;
        }
        return result;
    }

    /**
     * mfrFilters is a JSON object with localMfrFilters and catMfrFilters, each "all" or a
     * comma-separated code list. Returns one entry per unmapped local item with its candidate
     * catalog items. Synchronized, as its temp table has one fixed name: two requests at once
     * would create and drop the same table.
     */
    public static synchronized String getFilteredLocalItems(HttpServletRequest req, String mfrFilters)
            throws Exception {
        JSONArray filteredLocalItems = new JSONArray();
        ResultSet rs = null;
        String result = "";
        try {
            try (Connection con = getDBConnection(req);) {
                try {
                    // This must run before the selects below. They inner join
                    // catalog_local_item_map, so a local item added since the last call only shows
                    // up once it has a map row, and that new row has a null cat_item_code, which
                    // marks it unmapped.
                    updateMapTableWithNewItems(con);
                    JSONObject mfrFiltersObj = new JSONObject(mfrFilters);
                    String localMfrFilters = mfrFiltersObj.getString("localMfrFilters");
                    String catMfrFilters = mfrFiltersObj.getString("catMfrFilters");
                    // A filter other than "all" (in any case) becomes a quoted IN list. For
                    // example "M01, M02" becomes 'M01','M02', and that list is spliced into the
                    // queries below.
                    if (!localMfrFilters.equalsIgnoreCase("all")) {
                        localMfrFilters = toSqlInList(localMfrFilters);
                    }
                    if (!catMfrFilters.equalsIgnoreCase("all")) {
                        catMfrFilters = toSqlInList(catMfrFilters);
                    }
                    // Picks each distinct local item whose map row has no catalog code. The
                    // manufacturer condition is added only when a code list was given.
                    if (localMfrFilters.equalsIgnoreCase("all")) {
                        rs = DatabaseUtil.getResultSet(con, "select distinct vlim.local_item_code,vlim.local_item_name from view_local_item_mast vlim "
                                + "inner join catalog_local_item_map clim on (vlim.local_item_code = clim.local_item_code) "
                                + "where clim.cat_item_code is null");
                    } else {
                        rs = DatabaseUtil.getResultSet(con, "select distinct vlim.local_item_code,vlim.local_item_name from view_local_item_mast vlim "
                                + " inner join catalog_local_item_map clim on (vlim.local_item_code = clim.local_item_code) "
                                + " where clim.cat_item_code is null and vlim.local_mfr_code in ("
                                + localMfrFilters + ")");
                    }
                    // The temp table must exist before the loop, because getPossibleItems queries
                    // it by name. Database type 1 uses CREATE TABLE AS SELECT. Other types use
                    // SELECT INTO and round the tax rate to a whole number through decimal(18,0).
                    if (catMfrFilters.equalsIgnoreCase("all")) {
                        if (DatabaseUtil.getDatabaseType(con) == 1) {
                            DatabaseUtil.executeQuery(con, "create table temp_catalog_item_mast as select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from catalog_item_mast");
                        } else {
                            DatabaseUtil.executeQuery(con, "select cim_item_code, cim_item_name, cim_hsn_code, round(convert(decimal(18,0),cim_gst_tax_rate),0) as cim_gst_tax_rate into temp_catalog_item_mast from catalog_item_mast");
                        }
                    } else {
                        if (DatabaseUtil.getDatabaseType(con) == 1) {
                            DatabaseUtil.executeQuery(con, "create table temp_catalog_item_mast as select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from catalog_item_mast where cim_mfr_code in ("
                                    + catMfrFilters + ")");
                        } else {
                            DatabaseUtil.executeQuery(con, "select cim_item_code, cim_item_name, cim_hsn_code, round(convert(decimal(18,0),cim_gst_tax_rate),0) as cim_gst_tax_rate into temp_catalog_item_mast from catalog_item_mast where cim_mfr_code in ("
                                    + catMfrFilters + ")");
                        }
                    }
                    // The counter only feeds the per-row log line. It plays no part in the result.
                    int whileCounter = 0;
                    // getPossibleItems runs further queries on the same connection while this
                    // result set is still open.
                    while (rs.next()) {
                        JSONObject possibleItemsObj = getPossibleItems(con, rs.getString("local_item_code"), rs.getString("local_item_name"));
                        if (possibleItemsObj != null) {
                            filteredLocalItems.put(possibleItemsObj);
                        }
                        whileCounter++;
                        logger.log(Level.INFO, "################ while counter is " + whileCounter);
                    }
                } catch (Exception e) {
                    // The error is logged here and rethrown. The finally block below still runs,
                    // so the temp table is dropped on the failure path too.
                    logger.log(Level.SEVERE, "Exception while getting filtered items ==> " + e);
                    throw e;
                } finally {
                    // Dropping the table in finally keeps the fixed-name table from surviving a
                    // call, since a leftover table would make the next create fail.
                    DatabaseUtil.executeQuery(con, "drop table temp_catalog_item_mast");
                }
                // The JSON is built only after the temp table has been dropped and no exception
                // was raised.
                result = filteredLocalItems.toString();
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return result;
    }

    /**
     * Builds a LIKE query from the words of the local name, counts its matches, and falls back to
     * the first word if it finds none. It then lists the candidates and grades the match. For
     * example, "PARA 500MG TAB" gives like '%PARA%' and like '%500%' and ( like '%TAB%' ).
     */
    private static JSONObject getPossibleItems(Connection con, String localItemCode, String localItemName)
            throws Exception {
        JSONObject possibleItemsObj = new JSONObject();
        try {
            // A null name returns an empty object, and the caller adds it to the array as {}.
            if (localItemName == null) {
                return possibleItemsObj;
            }
            // Quote characters are replaced by spaces, so they cannot end the SQL literals below.
            // The name is then split on runs of whitespace. An empty name gives one empty word, so
            // like '%%' matches every row of the temp table.
            String[] masterItemSplit = localItemName.replaceAll("'", " ").replaceAll("\"", " ").split("\\s+");
            List<String> andList = new ArrayList<>();
            List<String> orList = new ArrayList<>();
            String queryBuilder = "select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from temp_catalog_item_mast where ";
            // The first word, numbers and words with a unit (unit stripped) must all match; other words match any-of
            for (int iterator = 0; iterator < masterItemSplit.length; iterator++) {
                String splitPartOfItem = masterItemSplit[iterator];
                if (iterator == 0) {
                    andList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase() + "%'");
                    // A first word of one character or none, such as "D" in "D 3 DROPS", would
                    // match almost any name, so the second word is required as well.
                    if (splitPartOfItem.length() <= 1 && masterItemSplit.length > 1) {
                        andList.add(" upper(cim_item_name) like '%" + masterItemSplit[1].toUpperCase() + "%'");
                    }
                } else if (NumberUtils.isNumber(splitPartOfItem)) {
                    andList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase() + "%' ");
                } else if (splitPartOfItem.toUpperCase().contains("MG")) {
                    andList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase().replaceAll("MG", "") + "%' ");
                } else if (splitPartOfItem.toUpperCase().contains("ML")) {
                    andList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase().replaceAll("ML", "") + "%' ");
                } else if (splitPartOfItem.toUpperCase().contains("GM")) {
                    andList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase().replaceAll("GM", "") + "%' ");
                } else if (splitPartOfItem.toUpperCase().contains("MD")) {
                    andList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase().replaceAll("MD", "") + "%' ");
                } else {
                    // The remaining words go into the any-of group, so at least one of them must
                    // appear when the group is not empty.
                    orList.add(" upper(cim_item_name) like '%" + splitPartOfItem.toUpperCase() + "%' ");
                }
            }
            queryBuilder = queryBuilder + getJoinedStringFromList(andList, " and ");
            if (!orList.isEmpty()) {
                queryBuilder = queryBuilder + " and ( " + getJoinedStringFromList(orList, " or ") + " )";
            }
            // Nothing found: fall back to matching the first word only
            if (DatabaseUtil.getResultCount(con, queryBuilder) <= 0 && masterItemSplit.length > 0) {
                queryBuilder = "select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from temp_catalog_item_mast "
                        + " where upper(cim_item_name) like '%" + masterItemSplit[0].toUpperCase() + "%'";
            }
            try (ResultSet rs = DatabaseUtil.getResultSet(con, queryBuilder);) {
                List<JSONObject> possibleItems = new ArrayList<>();
                // The top-level cat* fields default to empty strings and are filled only when
                // there is exactly one candidate.
                possibleItemsObj.put("localItemCode", localItemCode);
                possibleItemsObj.put("localItemName", localItemName);
                possibleItemsObj.put("catItemCode", "");
                possibleItemsObj.put("catItemName", "");
                possibleItemsObj.put("catHsnCode", "");
                possibleItemsObj.put("catGstTax", "");
                JSONArray possibleItemsArray = new JSONArray();
                int sizeOfResultSet = 0;
                while (rs.next()) {
                    JSONObject possibleItem = new JSONObject();
                    possibleItem.put("catItemCode", rs.getString("cim_item_code"));
                    possibleItem.put("catItemName", rs.getString("cim_item_name"));
                    possibleItem.put("catHsnCode", rs.getString("cim_hsn_code"));
                    // The rate is sent as text with a percent sign, as in getAllCatalogItems.
                    possibleItem.put("catGstTax", rs.getString("cim_gst_tax_rate") + "%");
                    possibleItemsArray.put(possibleItem);
                    sizeOfResultSet++;
                }
                possibleItemsObj.put("possibleItemMappings", possibleItemsArray);
                // N = no match, C = single exact name match, V = single different name, P = several candidates
                if (sizeOfResultSet == 0) {
                    possibleItemsObj.put("mappingMatchLevel", "N");
                } else if (sizeOfResultSet == 1) {
                    // A single candidate is copied to the top-level fields, so the caller receives
                    // it as a preselected mapping.
                    String cat_item_name = possibleItemsArray.getJSONObject(0).getString("catItemName");
                    possibleItemsObj.put("catItemCode", possibleItemsArray.getJSONObject(0).getString("catItemCode"));
                    possibleItemsObj.put("catItemName", cat_item_name);
                    possibleItemsObj.put("catHsnCode", possibleItemsArray.getJSONObject(0).getString("catHsnCode"));
                    possibleItemsObj.put("catGstTax", possibleItemsArray.getJSONObject(0).getString("catGstTax"));
                    // The names are compared ignoring case and surrounding spaces, so "Para 500"
                    // and "PARA 500 " grade as C.
                    if (localItemName.toUpperCase().trim().equalsIgnoreCase(cat_item_name.toUpperCase().trim())) {
                        possibleItemsObj.put("mappingMatchLevel", "C");
                    } else {
                        possibleItemsObj.put("mappingMatchLevel", "V");
                    }
                } else if (sizeOfResultSet > 1) {
                    possibleItemsObj.put("mappingMatchLevel", "P");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting master items ==> " + e);
            throw e;
        }
        return possibleItemsObj;
    }

    /**
     * Returns every catalog item for the chosen manufacturers. Its temp table has a different name
     * from the one in getFilteredLocalItems, so neither method drops the other's table.
     * Synchronized for the same reason as getFilteredLocalItems.
     */
    public static synchronized String getAllCatalogItems(HttpServletRequest req, String mfrFilters)
            throws Exception {
        JSONArray allCatalogItems = new JSONArray();
        ResultSet rs = null;
        String result;
        try {
            try (Connection con = getDBConnection(req);) {
                try {
                    // Only catMfrFilters is read from the filter object. Any local filter in it is
                    // ignored here.
                    JSONObject mfrFiltersObj = new JSONObject(mfrFilters);
                    String catMfrFilters = mfrFiltersObj.getString("catMfrFilters");
                    if (!catMfrFilters.equalsIgnoreCase("all")) {
                        catMfrFilters = toSqlInList(catMfrFilters);
                    }
                    // The same dialect split as in getFilteredLocalItems: database type 1 uses
                    // CREATE TABLE AS SELECT, and other types use SELECT INTO with the rate
                    // rounded.
                    if (catMfrFilters.equalsIgnoreCase("all")) {
                        if (DatabaseUtil.getDatabaseType(con) == 1) {
                            DatabaseUtil.executeQuery(con, "create table temp_all_catalog_item_mast as select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from catalog_item_mast");
                        } else {
                            DatabaseUtil.executeQuery(con, "select cim_item_code, cim_item_name, cim_hsn_code, round(convert(decimal(18,0),cim_gst_tax_rate),0) as cim_gst_tax_rate into temp_all_catalog_item_mast from catalog_item_mast");
                        }
                    } else {
                        if (DatabaseUtil.getDatabaseType(con) == 1) {
                            DatabaseUtil.executeQuery(con, "create table temp_all_catalog_item_mast as select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from catalog_item_mast where cim_mfr_code in ("
                                    + catMfrFilters + ")");
                        } else {
                            DatabaseUtil.executeQuery(con, "select cim_item_code, cim_item_name, cim_hsn_code, round(convert(decimal(18,0),cim_gst_tax_rate),0) as cim_gst_tax_rate into temp_all_catalog_item_mast from catalog_item_mast where cim_mfr_code in ("
                                    + catMfrFilters + ")");
                        }
                    }
                    // Reads every row of the temp table in one pass, with no order clause, so the
                    // rows come back in whatever order the database returns them.
                    rs = DatabaseUtil.getResultSet(con, "select cim_item_code,cim_item_name,cim_hsn_code,cim_gst_tax_rate from temp_all_catalog_item_mast");
                    while (rs.next()) {
                        JSONObject possibleItem = new JSONObject();
                        possibleItem.put("catItemCode", rs.getString("cim_item_code"));
                        possibleItem.put("catItemName", rs.getString("cim_item_name"));
                        possibleItem.put("catHsnCode", rs.getString("cim_hsn_code"));
                        possibleItem.put("catGstTax", rs.getString("cim_gst_tax_rate") + "%");
                        allCatalogItems.put(possibleItem);
                    }
                    result = allCatalogItems.toString();
                } catch (Exception e) {
                    // This path rethrows without logging, unlike the other methods, and the
                    // finally block still drops the temp table.
                    throw e;
                } finally {
                    DatabaseUtil.executeQuery(con, "drop table temp_all_catalog_item_mast");
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return result;
    }

    /**
     * Splits the input on commas, trims each code, removes one pair of surrounding single quotes,
     * doubles any quotes inside, and quotes the code again. For example "M01, 'M02'" becomes
     * 'M01','M02'. Trailing commas produce nothing, but an empty middle entry such as "A,,B" gives
     * ''.
     */
    private static String toSqlInList(String filters) {
        List<String> values = new ArrayList<>();
        for (String value : filters.split(",")) {
            String code = value.trim();
            if (code.length() >= 2 && code.startsWith("'") && code.endsWith("'")) {
                code = code.substring(1, code.length() - 1);
            }
            values.add("'" + code.replace("'", "''") + "'");
        }
        return getJoinedStringFromList(values, ",");
    }

    /**
     * Puts the separator only between elements, so ["a","b"] with "," gives "a,b", and an empty
     * list gives an empty string.
     */
    private static String getJoinedStringFromList(List<String> stringList, String separator) {
        String joinedString = "";
        int iterator = 0;
        for (String tempString : stringList) {
            if (iterator == 0) {
                joinedString = joinedString + tempString;
            } else {
                joinedString = joinedString + separator + tempString;
            }
            iterator++;
        }
        return joinedString;
    }

    /**
     * Expects a JSON array of {catItemCode, localItemCode}. Each entry looks up the catalog item's
     * manufacturer code and manufacturer item code, and it sets synced_with_local to 0 so that
     * updateMappingForHQItems picks the row up. All the updates are queued and sent in one batch
     * after the loop.
     */
    public static WebServiceStatus mapLocalWithCatItems(HttpServletRequest req, String itemMappingDetails)
            throws Exception {
        try (Connection con = getDBConnection(req);) {
            try (PreparedStatement updateMapTable = con.prepareStatement("update catalog_local_item_map set cat_item_code = ?,synced_with_local = ?, cim_mfr_code = ?, cim_mfr_item_code = ? where local_item_code = ?");) {
                JSONArray itemMappingArray = new JSONArray(itemMappingDetails);
                for (int iterator = 0; iterator < itemMappingArray.length(); iterator++) {
                    JSONObject itemMapping = itemMappingArray.getJSONObject(iterator);
                    // Quotes are doubled so the code stays inside the SQL literal
                    String escapedCatItemCode = itemMapping.getString("catItemCode").replace("'", "''");
                    // The raw code is bound as a parameter. The doubled-quote version is used only
                    // in the two literal lookups.
                    updateMapTable.setString(1, itemMapping.getString("catItemCode"));
                    updateMapTable.setInt(2, 0);
                    updateMapTable.setString(3, DatabaseUtil.getString(con, "select cim_mfr_code from catalog_item_mast where cim_item_code = '"+escapedCatItemCode+"'"));
                    updateMapTable.setString(4, DatabaseUtil.getString(con, "select cim_mfr_item_code from catalog_item_mast where cim_item_code = '"+escapedCatItemCode+"'"));
                    // Only existing map rows are updated, matched by local item code. Those rows
                    // are created by updateMapTableWithNewItems during getFilteredLocalItems.
                    updateMapTable.setString(5, itemMapping.getString("localItemCode"));
                    updateMapTable.addBatch();
                }
                updateMapTable.executeBatch();
                return WebServiceStatus.success("Item Mapping is done succesfully");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating mapping details ==> " + e);
            throw e;
        }
    }

    /**
     * The left join with the is-null test keeps only local codes that have no map row yet, and
     * distinct stops one code being inserted twice. A second run inserts nothing new, and each new
     * row is left with a null catalog code.
     */
    private static void updateMapTableWithNewItems(Connection con) throws Exception {
        try {
            DatabaseUtil.executeUpdate(con, "insert into catalog_local_item_map (local_item_code) "
                    + " select distinct vlim.local_item_code from view_local_item_mast vlim"
                    + " left join catalog_local_item_map clim "
                    + " on(vlim.local_item_code = clim.local_item_code) where clim.local_item_code is null");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating mapping details ==> " + e);
            throw e;
        }
    }

    /**
     * Copies HSN, and optionally GST, from mapped catalog items onto unsynced HQ items, touches
     * their retail and outlet-1 attribute rows, then marks all mappings synced, on the session's
     * data source.
     */
    public static WebServiceStatus updateMappingForHQItems(HttpServletRequest req, String filters)
            throws Exception {
        try (Connection con = getDBConnection(req);) {
            JSONObject filtersObj = new JSONObject(filters);
            String gstSubQuery = "";
            // HSN is always updated. GST is added only when updateGst is "1". Each fragment ends
            // in a comma, so the SET list stays valid before upd_by.
            String hsnSubQuery = "hi.mih_hsn_code = a.cim_hsn_code,";
            if ("1".equalsIgnoreCase(filtersObj.getString("updateGst"))) {
                gstSubQuery = " hi.mih_gst_code = a.tax_code,";
            }
            // Joins the unsynced mappings to the catalog and to a tax row whose IGST plus cess
            // equals the catalog rate, with tax_type 6 and not exempt. For example, a rate of 18
            // matches a row with IGST 18 and cess 0. An item with no such tax row is not merged,
            // so its HSN is not updated either.
            DatabaseUtil.executeQuery(con, "merge into hq_itemmaster hi using ( "
                    + " select hi.hq_item_code,hi.item_name,clim.cat_item_code,cim_hsn_code,cim_gst_tax_rate,htm.tax_code from hq_itemmaster hi "
                    + " inner join catalog_local_item_map clim on (hi.hq_item_code = clim.local_item_code and clim.synced_with_local = 0) "
                    + " inner join catalog_item_mast cim on (clim.cat_item_code = cim.cim_item_code) "
                    + " inner join hq_tax_master htm on (cim.cim_gst_tax_rate = (htm.mtm_igst + htm.MTM_GST_CESS) and tax_type = 6 and mtm_is_gst_exempted = 0) "
                    + ") a on (hi.hq_item_code = a.hq_item_code) "
                    + " when matched then "
                    + " update set " + gstSubQuery + hsnSubQuery
                    + "upd_by='Item Normalization',"
                    + " upd_dt_time = sysdate");
            // These touch updates select on synced_with_local = 0, so they must run before the
            // flag is reset below. Their subqueries do not join the tax master, so they also touch
            // items the merge skipped.
            DatabaseUtil.executeQuery(con, "update hq_item_retail_rord_inf "
                    + " set UPD_DT_TIME=now() "
                    + " where hq_item_code in (select distinct hi.hq_item_code from hq_itemmaster hi \n"
                    + " inner join catalog_local_item_map clim on (hi.hq_item_code = clim.local_item_code and clim.synced_with_local = 0) \n"
                    + " inner join catalog_item_mast cim on (clim.cat_item_code = cim.cim_item_code))");
            // Only attribute rows with RETAIL_OUTLET_ID 1 get a new update time.
            DatabaseUtil.executeQuery(con, "update hq_item_att_dtl set UPD_DT_TIME=now() where RETAIL_OUTLET_ID = 1 and hq_item_code in (select distinct hi.hq_item_code from hq_itemmaster hi \n"
                    + " inner join catalog_local_item_map clim on (hi.hq_item_code = clim.local_item_code and clim.synced_with_local = 0) \n"
                    + " inner join catalog_item_mast cim on (clim.cat_item_code = cim.cim_item_code))");
            // Sets the flag on every map row without a condition, so rows the merge did not update
            // are also marked synced.
            DatabaseUtil.executeQuery(con, "update catalog_local_item_map set synced_with_local = 1");
            return WebServiceStatus.success("HQ Items are updated with corrresponding catalog data");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating mapping details in hq itemmaster ==> " + e);
            throw e;
        }
    }
}
