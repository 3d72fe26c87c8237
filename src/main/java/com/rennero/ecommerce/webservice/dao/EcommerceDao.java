/*
 * Serves outlet, item, stock and matrix-category data as maps holding an HTTP-style "code" and a
 * JSON "response" string. getOutlets and getOutletStockDetails work from the outlet map held by
 * InitWebReporterServlet. The stock lookup requests each selected outlet's URL through
 * EcommerceUtil and merges the returned rows and per-outlet errors into one reply. getItems,
 * getCategoryHeader and the two matrix lookups read the local database through ConnectionUtil. The
 * matrix lookups filter on the cat1..cat10 values of an EcomCategory, which getCategoryHeader
 * fills through matrixCombinations, and every method serialises through one static ObjectMapper
 * shared across calls.
 */
package com.rennero.ecommerce.webservice.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.rennero.ecommerce.model.EcomCat;
import com.rennero.ecommerce.model.EcomCategories;
import com.rennero.ecommerce.model.EcomCategory;
import com.rennero.ecommerce.model.EcomCats;
import com.rennero.ecommerce.model.EcomItem;
import com.rennero.ecommerce.model.EcomItems;
import com.rennero.ecommerce.model.EcomItemsResponse;
import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.model.EcomOutlets;
import com.rennero.ecommerce.model.EcomStock;
import com.rennero.ecommerce.model.MetaResponse;
import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.ecommerce.util.HttpResponse;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EcommerceDao {

    private static final Logger LOG = Logger.getLogger("InitEcommerceServlet.class");
    private static ObjectMapper mapper = EcommerceUtil.getObjectMapper();

    /**
     * Appended to an outlet's domain URL; getStandardProductUrl adds "&q=itemId==N" only when the
     * id is non-zero, so an id of 0 requests all items.
     */
    private static final String STANDARD_EP = "/api/v1/items?fields=itemId,stock,itemName,itemReferenceCode,salePrice,mrp&selectAll=true";
    /**
     * Matrix lookup path; getMatrixProductUrl always adds itemId and isOutletStockDetails=true as
     * query parameters.
     */
    private static final String MATRIX_EP = "/ecom/stockLookUp/getMatrixCategories";
    /**
     * These fragments assemble the extra WHERE conditions in getMatrixCategories and
     * getMatrixCategoriesWithStock.
     */
    private static final String AND = " and ";
    private static final String SINGLE_QUOTES = "'";
    private static final String EQUALS = " = ";
    private static final String LIKE = " LIKE ";
    private static final String PERC = "%";
    private static final String CAT = "cat";
    /**
     * Read from the servlet's static map once, when this class initialises. Keys are outlet ids,
     * used to look up domain URLs; values carry the outlet names matched against search requests.
     */
    private static final Map<String, EcomOutlet> outletDetails = InitWebReporterServlet.slaOutlets;
    // Maps a matrix category column name to the suffix of its EcomCategory setter (setCat1..setCat10)
    private static Map<String, String> matrixCombinations = new LinkedHashMap<String, String>();

    static {
        // Each key is an MCH_CAT_ANAME value read in getCategoryHeader; for example
        // "MIH_CATEGORY_3" leads to setCat3. getMatrixCategories builds the same names from its
        // loop index.
        matrixCombinations.put("MIH_CATEGORY_1", "Cat1");
        matrixCombinations.put("MIH_CATEGORY_2", "Cat2");
        matrixCombinations.put("MIH_CATEGORY_3", "Cat3");
        matrixCombinations.put("MIH_CATEGORY_4", "Cat4");
        matrixCombinations.put("MIH_CATEGORY_5", "Cat5");
        matrixCombinations.put("MIH_CATEGORY_6", "Cat6");
        matrixCombinations.put("MIH_CATEGORY_7", "Cat7");
        matrixCombinations.put("MIH_CATEGORY_8", "Cat8");
        matrixCombinations.put("MIH_CATEGORY_9", "Cat9");
        matrixCombinations.put("MIH_CATEGORY_10", "Cat10");
    }

    /**
     * Copies each value of the outlet map into an EcomOutlets list in the map's iteration order
     * and answers code 200; an empty map gives an empty list. The local variable shadows the
     * static field and reads the servlet map at call time.
     */
    public static Map<String, Object> getOutlets() throws Exception {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        Map<String, EcomOutlet> outletDetails = InitWebReporterServlet.slaOutlets;
        EcomOutlets outlets = new EcomOutlets();
        ArrayList<EcomOutlet> ecomOutletList = new ArrayList<EcomOutlet>();

        for (Map.Entry<String, EcomOutlet> outletInfo : outletDetails.entrySet()) {
            ecomOutletList.add(outletInfo.getValue());
        }

        outlets.setOutlets(ecomOutletList);
        response.put("code", 200);
        response.put("response", mapper.writeValueAsString(outlets));
        return response;
    }

    /**
     * Lists items from the local database. Exceptions from connecting, querying or reading rows
     * are caught and returned as code 400 with the message in an error JSON, while a serialisation
     * failure after the try propagates as IOException.
     */
    public static Map<String, Object> getItems() throws IOException {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        EcomItemsResponse itemsResponse = new EcomItemsResponse();
        // The mapper is a single static instance shared by all requests. Root wrapping is never
        // turned on in it (getCategoryHeader wraps through its own writer), and it is set off here
        // so the item list is not wrapped.
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        try (Connection con = ConnectionUtil.getConnection();) {
            ResultSet rs = null;
            try {
                // Concatenating "" turns a null property into the string "null", so the comparison
                // below never runs on null and falls through to the default query.
                String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";
                LOG.log(Level.INFO, "Produt INFO:: " + baseProduct);
                // The default query groups the order-item view so each item appears once and
                // supplies a constant 0 for verticalCode; the alternate query reads the item
                // header table and takes the vertical from its item type column.
                String query = "SELECT itemId,itemName,itemProductType,0 as verticalCode FROM vuOrderItemList group by itemId,itemName,itemProductType";
                if ("RPOS7".equalsIgnoreCase(baseProduct)) {
                    query = "select MIH_ITEM_CODE as itemId,MIH_ITEM_NAME as itemName,MIH_ProdType as itemProductType,MIH_MITEM_TYPE as verticalCode from med_item_hdr";
                }
                rs = DatabaseUtil.getResultSet(con, query);
                ArrayList<EcomOutlet> tempData = new ArrayList<EcomOutlet>();
                while (rs.next()) {
                    EcomOutlet itemResponse = new EcomOutlet();
                    itemResponse.setItemId(rs.getString("itemId"));
                    itemResponse.setItemName(rs.getString("itemName"));
                    // Every row gets the fixed outlet name "Local outlet", because these rows come
                    // from the local database rather than a remote outlet.
                    itemResponse.setOutletName("Local outlet");
                    // getInt returns 0 for SQL NULL, so a missing product type or vertical becomes
                    // 0.
                    itemResponse.setProductType(rs.getInt("itemProductType"));
                    itemResponse.setVerticalId(rs.getInt("verticalCode"));
                    tempData.add(itemResponse);
                }
                itemsResponse.setItems(tempData);
            } finally {
                // Only the result set is closed here; the connection is closed by the enclosing
                // try-with-resources.
                if (rs != null) {
                    rs.close();
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Response Error:::" + e.getMessage());
            response.put("code", 400);
            response.put("response", "{\"error\":\"Invalid response from Outlet "
                    + " - " + e.getMessage() + " \"}");
            return response;
        }
        response.put("code", 200);
        response.put("response", mapper.writeValueAsString(itemsResponse));
        return response;
    }

    /**
     * Queries each outlet whose name is in searchOutlets, in outlet-map order; names that match no
     * outlet are ignored. productType "matrix" in any case sends the category as JSON to the
     * matrix endpoint; any other value, including null, uses the standard endpoint. Rows and
     * per-outlet errors are collected separately, and the reply is code 200 even if every outlet
     * failed.
     */
    public static Map<String, Object> getOutletStockDetails(int itemId, List<String> searchOutlets, String productType, EcomCategory category) throws IOException {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        HttpResponse responseData = null;
        EcomOutlets outlets = new EcomOutlets();

        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        ArrayList<EcomOutlet> tempData = new ArrayList<EcomOutlet>();
        ArrayList<MetaResponse> tempDataError = new ArrayList<MetaResponse>();

        for (Map.Entry<String, EcomOutlet> outletInfo : outletDetails.entrySet()) {

            if (!searchOutlets.contains(outletInfo.getValue().getOutletName())) {
                continue;
            }

            // Reset for each outlet so that a previous outlet's response is never reused.
            responseData = null;

            if (productType != null && productType.equalsIgnoreCase("matrix")) {
                responseData = EcommerceUtil.getMatrixItems(getMatrixProductUrl(outletInfo.getKey(), itemId), mapper.writeValueAsString(category));
            } else {
                responseData = EcommerceUtil.getItems(getStandardProductUrl(outletInfo.getKey(), itemId));
            }
            LOG.log(Level.INFO, "Response :: " + responseData.getResponse());
            LOG.log(Level.INFO, "Response Code :: " + responseData.getResponseCode());
            // A 403 and any other non-200 code each become an error entry for that outlet, and the
            // body is not parsed.
            if (responseData.getResponseCode() == 403) {
                tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Access Denied - Kindly update outlet latest patch to proceed", tempDataError);
            } else if (responseData.getResponseCode() != 200) {
                tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Invalid Request data - Contact RenneRo Support", tempDataError);
            } else {
                // A 200 body containing "No records available" counts as no match, the same marker
                // the local matrix lookups return; continue skips parsing, because that body is an
                // error object rather than a list.
                if (responseData.getResponse().contains("No records available")) {
                    tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "No Items matched with name : " + itemId, tempDataError);
                    continue;
                }
                if (productType != null && productType.equalsIgnoreCase("matrix")) {
                    // Matrix responses parse as EcomCategories, giving one row per category;
                    // standard responses parse as EcomItems, giving one row per stock entry.
                    EcomCategories ecomCategories = mapper.readValue(responseData.getResponse(), EcomCategories.class);
                    tempData = addOutletItems(ecomCategories, tempData, outletInfo.getValue().getOutletName());
                } else {
                    EcomItems items = mapper.readValue(responseData.getResponse(),
                            EcomItems.class);
                    tempData = addOutletItems(items, tempData, outletInfo.getValue().getOutletName());
                }
            }
        }
        outlets.setOutlets(tempData);
        outlets.setErrors(tempDataError);
        response.put("code", 200);
        response.put("response", mapper.writeValueAsString(outlets));
        return response;
    }

    /**
     * Appends to the given list and returns that same list, so reassigning it at the call sites
     * keeps one shared error list.
     */
    private static ArrayList<MetaResponse> addErrorOutlet(String outletName, String message, ArrayList<MetaResponse> tempDataError) {
        MetaResponse errorRes = new MetaResponse();
        errorRes.setMessage(message);
        errorRes.setName(outletName);
        tempDataError.add(errorRes);
        return tempDataError;
    }

    private static String getStandardProductUrl(String outletId, int itemId) {
        // Example: itemId 42 gives domainUrl + STANDARD_EP + "&q=itemId==42", and itemId 0 leaves
        // the filter off. outletId must be a key of outletDetails, which holds because callers
        // pass keys from its entry set.
        return outletDetails.get(outletId).getDomainUrl() + STANDARD_EP + (itemId != 0 ? ("&q=itemId==" + itemId) : "");
    }

    private static String getMatrixProductUrl(String outletId, int itemId) {
        // Unlike the standard URL, itemId is always sent, even when it is 0.
        return outletDetails.get(outletId).getDomainUrl() + MATRIX_EP + "?itemId=" + itemId + "&isOutletStockDetails=true";
    }

    /**
     * Produces one EcomOutlet per stock entry: an item with three stock entries yields three rows
     * that share the item name but each carry their own reference code, prices and quantity.
     */
    private static ArrayList<EcomOutlet> addOutletItems(EcomItems items, ArrayList<EcomOutlet> tempData, String outletName) {
        for (EcomItem item : items.getItems()) {
            for (EcomStock stock : item.getStock()) {
                EcomOutlet itemResponse = new EcomOutlet();
                itemResponse.setItemId(stock.getItemReferenceCode());
                itemResponse.setItemName(item.getItemName());
                itemResponse.setPrice(stock.getSalePrice());
                itemResponse.setMrp(stock.getMrp());
                itemResponse.setStock(stock.getStock());
                itemResponse.setOutletName(outletName);
                tempData.add(itemResponse);
            }
        }
        return tempData;
    }

    /**
     * One EcomOutlet per category row, with the category name used as the item name.
     */
    private static ArrayList<EcomOutlet> addOutletItems(EcomCategories categories, ArrayList<EcomOutlet> tempData, String outletName) {
        for (EcomCategory category : categories.getCategories()) {
            EcomOutlet itemResponse = new EcomOutlet();
            itemResponse.setItemId(category.getItemReferenceCode());
            itemResponse.setItemName(category.getName());
            itemResponse.setPrice(category.getSalePrice());
            itemResponse.setMrp(category.getMrp());
            itemResponse.setStock(category.getStock());
            itemResponse.setOutletName(outletName);
            tempData.add(itemResponse);
        }
        return tempData;
    }

    /**
     * Finds the matrix category columns an item uses within a vertical and sets each matching catN
     * field of one EcomCategory to that column's display name, leaving the rest null. Parameters
     * bind in order, item code first and type code second. Exceptions, including reflection
     * failures, propagate to the caller.
     */
    public static Map<String, Object> getCategoryHeader(int itemId, int verticalId) throws Exception {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        EcomCategory category = new EcomCategory();

        try (Connection con = ConnectionUtil.getConnection();) {
            ResultSet rs = null;
            try {
                String query = "select MCH_CAT_DISPLAY_NAME,MCH_CAT_ANAME from MED_CATEGORY_HDR where MCH_CAT_ANAME in "
                        + "(select MCDM_CAT_ANAME from MED_CATEGORY_DTL_MATRIX where MCDM_Item_code = ? group by MCDM_CAT_ANAME) and MCH_TYPE_CODE = ?";
                LOG.log(Level.INFO, query + Arrays.toString(new Integer[]{itemId, verticalId}));
                rs = DatabaseUtil.getResultSet(con, query, new Integer[]{itemId, verticalId});
                while (rs.next()) {
                    // The setter name comes from matrixCombinations; for example ANAME
                    // "MIH_CATEGORY_2" calls setCat2(displayName). An ANAME missing from the map
                    // gives "setnull", and getMethod throws NoSuchMethodException. A repeated
                    // ANAME overwrites the earlier value.
                    category.getClass().getMethod("set" + matrixCombinations.get(rs.getString("MCH_CAT_ANAME")), String.class)
                            .invoke(category, rs.getString("MCH_CAT_DISPLAY_NAME"));
                }
                response.put("code", 200);
                // This is the only method that wraps the root, so the category JSON is nested under
                // its root name. It uses a writer of its own, which leaves the shared mapper, and
                // the other methods' output, unwrapped.
                response.put("response", mapper.writer(SerializationFeature.WRAP_ROOT_VALUE).writeValueAsString(category));
                return response;
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
    }

    /**
     * Returns the category codes and names assigned to the item, narrowed by each non-null catN of
     * the given category. Each such field adds two conditions: the attribute name must be
     * MIH_CATEGORY_N, and the category name must contain the value. With no rows, the reply is an
     * error body that still carries code 200.
     */
    public static Map<String, Object> getMatrixCategories(EcomCategory category, int itemId) throws Exception {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        try (Connection con = ConnectionUtil.getConnection();) {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                ArrayList<EcomCat> categoriesList = new ArrayList<EcomCat>();
                List<String> params = new ArrayList<String>();
                StringBuilder query = new StringBuilder();
                query.append("select MCD_CAT_NAME,MCD_CAT_CODE from MED_CATEGORY_DTL_MATRIX inner join MED_CATEGORY_DTL "
                        + "on MCDM_Cat_Code = MCD_CAT_CODE ").append("where MCDM_Item_code = ")
                        .append(itemId);

                // getCat1..getCat10 are called by reflection, so EcomCategory must expose all ten,
                // returning String, or the lookup or the cast throws.
                for (int i = 1; i <= 10; i++) {
                    String cat = (String) category.getClass().getMethod("getCat" + i).invoke(category);
                    if (cat != null) {
                        query.append(AND).append("MCDM_CAT_ANAME").append(EQUALS).append(SINGLE_QUOTES)
                                .append("MIH_CATEGORY_").append(i)
                                .append(SINGLE_QUOTES).append(AND).append("MCD_CAT_NAME")
                                .append(LIKE).append("?");
                        // Wrapping the value in % makes LIKE a substring match: cat "Red" becomes
                        // "%Red%" and matches "Dark Red". Placeholders are numbered in the order
                        // they were appended, which matches the order of params.
                        params.add(PERC + cat + PERC);
                    }
                }
                LOG.log(Level.INFO, "Matrix Sub Query::  " + query + params);
                ps = con.prepareStatement(query.toString());
                for (int p = 0; p < params.size(); p++) {
                    // JDBC parameter indices start at 1, hence p + 1.
                    ps.setString(p + 1, params.get(p));
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    EcomCat cat = new EcomCat();
                    cat.setCatName(rs.getString("MCD_CAT_NAME"));
                    cat.setCatCode(rs.getInt("MCD_CAT_CODE"));
                    categoriesList.add(cat);
                }

                if (categoriesList.size() == 0) {
                    // This literal is the marker that getOutletStockDetails checks for to report
                    // no match.
                    response.put("response", "{\"error\":\"No records available\"}");
                } else {
                    EcomCats ecomCategories = new EcomCats(categoriesList);
                    mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
                    response.put("response", mapper.writeValueAsString(ecomCategories));
                }
                response.put("code", 200);
                return response;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    /**
     * Reads the matrix item view for one id, requiring each column catN to equal the matching
     * non-null field exactly, and returns name, reference code, selling price, stock and MRP per
     * row. With no fields set, all rows for the id are returned.
     */
    public static Map<String, Object> getMatrixCategoriesWithStock(EcomCategory category, int itemId) throws Exception {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        try (Connection con = ConnectionUtil.getConnection();) {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                ArrayList<EcomCategory> categoriesList = new ArrayList<EcomCategory>();
                List<String> params = new ArrayList<String>();
                StringBuilder query = new StringBuilder();
                // Here the id is quoted as a string literal, while getMatrixCategories compares
                // the item code unquoted.
                query.append("select * from vu_sla_matrixItems where id = ").append("'").append(itemId).append("'");

                for (int i = 1; i <= 10; i++) {
                    String cat = (String) category.getClass().getMethod("getCat" + i).invoke(category);
                    if (cat != null) {
                        // Column names cat1..cat10 come from the loop index, for example "cat3 =
                        // ?"; only the values are bound as parameters.
                        query.append(AND).append(CAT).append(i)
                                .append(EQUALS).append("?");
                        params.add(cat);
                    }
                }
                ps = con.prepareStatement(query.toString());
                for (int p = 0; p < params.size(); p++) {
                    ps.setString(p + 1, params.get(p));
                }
                rs = ps.executeQuery();
                LOG.log(Level.INFO, "Matrix Sub Query::  " + query + params);
                while (rs.next()) {
                    EcomCategory ecomCategory = new EcomCategory();
                    ecomCategory.setName(rs.getString("name"));
                    ecomCategory.setItemReferenceCode(rs.getString("id"));
                    // getFloat and getInt return 0 for NULL columns, so missing prices or stock
                    // appear as 0.
                    ecomCategory.setSalePrice(rs.getFloat("sellingPrice"));
                    ecomCategory.setStock(rs.getInt("stock"));
                    ecomCategory.setMrp(rs.getFloat("mrp"));
                    categoriesList.add(ecomCategory);
                }

                if (categoriesList.size() == 0) {
                    response.put("response", "{\"error\":\"No records available\"}");
                } else {
                    EcomCategories ecomCategories = new EcomCategories(categoriesList);
                    mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
                    response.put("response", mapper.writeValueAsString(ecomCategories));
                }
                response.put("code", 200);
                return response;
            } finally {
                // The result set is closed before its statement; the connection then closes with
                // the try-with-resources.
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }
}
