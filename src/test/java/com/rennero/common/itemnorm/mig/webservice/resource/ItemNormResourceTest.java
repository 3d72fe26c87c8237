/*
 * Drives ItemNormResource's request methods directly with proxy HTTP requests, against the tables
 * listed in TABLES, which are emptied before every test. A class-wide setup makes a temp folder,
 * points catalina.home into it, and launches stubs/CatalogServer.java in a separate JVM on a free
 * port; that process serves a folder which writeCatalog fills, and teardown ends it. Each test
 * seeds rows through sql, localItem, catalogItem and mappedItem, then calls one job. It then
 * compares flattened query results from rows and value, or JSON reduced by summary and codes, so
 * every expectation reads as a short string.
 */
package com.rennero.common.itemnorm.mig.webservice.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.rennero.common.webservice.exception.UnauthorizedException;
import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls ItemNormResource as Jersey does, against the in-memory H2 database of the test
 * db.properties, with the catalog stand-in (stubs/CatalogServer.java) serving a folder the tests write.
 */
public class ItemNormResourceTest {

    /**
     * A filter body that asks for every manufacturer on both sides. The list jobs reuse it, and so
     * does the unauthorized check.
     */
    private static final String ALL = "{\"localMfrFilters\":\"all\",\"catMfrFilters\":\"all\"}";
    /**
     * These are the tables the tests seed or read directly, and emptyTables deletes every row from
     * each one before each test. A table that a new test seeds has to be added here, or its rows
     * carry over into later tests.
     */
    private static final String[] TABLES = {"PROJECT_PROPERTIES", "CATALOG_VERSION_MAST", "CATALOG_MFR_MAST",
            "CATALOG_ITEM_MAST", "CATALOG_LOCAL_ITEM_MAP", "HQ_MFRMASTER", "HQ_ITEMMASTER", "HQ_TAX_MASTER",
            "HQ_ITEM_RETAIL_RORD_INF", "HQ_ITEM_ATT_DTL"};

    /**
     * JUnit builds a new test object for each test method, so each test gets its own resource. The
     * concurrency test shares this one instance across threads.
     */
    private final ItemNormResource resource = new ItemNormResource();
    /**
     * A sibling of the catalina.home folder. Only the path-escape test uses it, to check that
     * nothing lands at web/outside.txt inside it.
     */
    private static Path hqFolder;
    /**
     * The folder the catalog server process serves. writeCatalog rewrites its meta.json and data
     * CSVs for each download test.
     */
    private static Path catalogFolder;
    /**
     * The separate JVM running the catalog server; it lives for the whole class and is ended in
     * stopCatalogServer.
     */
    private static Process catalogServer;
    /**
     * The base URL that the download tests store as the CATALOG_URL property.
     */
    private static String catalogUrl;

    @BeforeClass
    public static void startCatalogServer() throws Exception {
        // A fresh temp folder per run keeps catalina.home, the HQ folder and the catalog files
        // apart from earlier runs.
        Path tmp = Files.createTempDirectory("itemnorm");
        // This is a system property, so it is set once for the whole JVM and every test's resource
        // calls see the same home folder.
        System.setProperty("catalina.home", Files.createDirectory(tmp.resolve("home")).toString());
        hqFolder = tmp.resolve("RenneRoHQ");
        // createDirectories makes catalog/data and getParent returns catalog. The served folder
        // therefore already holds the data/ subfolder that writeCatalog writes into.
        catalogFolder = Files.createDirectories(tmp.resolve("catalog").resolve("data")).getParent();
        int port;
        // Binding port 0 asks the OS for a free port. The port number is read, and the socket is
        // closed so the child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source with the same JDK as the tests, via java.home/bin/java. The
        // relative path stubs/CatalogServer.java resolves against the inherited working directory,
        // so the tests have to run from the project root. inheritIO sends the server's output to
        // the test console.
        catalogServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/CatalogServer.java", String.valueOf(port), catalogFolder.toString()).inheritIO().start();
        catalogUrl = "http://localhost:" + port + "/catalog";
        // Polls for up to 600 × 100 ms, about 60 seconds, until a connection to the port succeeds.
        // The first successful connect ends setup.
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Reached only when every attempt failed, and it fails every test in the class.
        throw new IllegalStateException("The catalog stand-in did not start");
    }

    @AfterClass
    public static void stopCatalogServer() {
        // The child JVM is a separate process from the test JVM, so it is ended explicitly here.
        catalogServer.destroy();
    }

    @Before
    public void emptyTables() throws Exception {
        // Deletes rows rather than dropping tables, so the table definitions stay for the next
        // test.
        for (String table : TABLES) {
            sql("delete from " + table);
        }
    }

    // ---- one test a job ----

    @Test
    public void getLocalMfrListsHqManufacturersByName() throws Exception {
        // The rows are inserted out of name order. assertJson compares arrays element by element,
        // so the expected list also checks that the answer is ordered by name.
        sql("insert into hq_mfrmaster values ('H2', 'BETA LABS')", "insert into hq_mfrmaster values ('H1', 'ALPHA PHARMA')");
        assertJson("[{\"id\":\"H1\",\"text\":\"ALPHA PHARMA\"},{\"id\":\"H2\",\"text\":\"BETA LABS\"}]",
                resource.getLocalMfrData(signedIn()));
    }

    @Test
    public void getCatalogMfrListsCatalogManufacturersByName() throws Exception {
        // As above, the rows go in out of name order, so the ordered comparison checks the sort by
        // name.
        sql("insert into catalog_mfr_mast values ('M2', 'Zeta Remedies', 'G2', 'A')",
                "insert into catalog_mfr_mast values ('M1', 'Medico Labs', 'G1', 'A')");
        assertJson("[{\"id\":\"M1\",\"text\":\"Medico Labs\"},{\"id\":\"M2\",\"text\":\"Zeta Remedies\"}]",
                resource.getCatalogMfrData(signedIn()));
    }

    @Test
    public void getItemMapProposesCatalogItemsForUnmappedLocalItems() throws Exception {
        // The local and catalog names are identical, and the expected level is C. The expected
        // catalog fields come from catalogItem: the HSN is 3004 plus the code, and a GST of 12 is
        // shown as 12%.
        localItem("L1", "PARACETAMOL 500MG TAB", "H1");
        catalogItem("P1", "PARACETAMOL 500MG TAB", "M1", 12);
        JSONObject entry = new JSONArray(resource.getFilteredLocalItems(signedIn(), ALL)).getJSONObject(0);
        assertEquals("L1 PARACETAMOL 500MG TAB -> P1 PARACETAMOL 500MG TAB 3004P1 12% C",
                entry.getString("localItemCode") + " " + entry.getString("localItemName") + " -> "
                + entry.getString("catItemCode") + " " + entry.getString("catItemName") + " "
                + entry.getString("catHsnCode") + " " + entry.getString("catGstTax") + " "
                + entry.getString("mappingMatchLevel"));
        // rows prints a SQL NULL as the text null. This result means the job left a map row for L1
        // that has no catalog code yet.
        assertEquals("L1|null", rows("select local_item_code, cat_item_code from catalog_local_item_map"));
        // The temp table is dropped, so the job runs again.
        assertEquals("{L1=C:P1}", summary(resource.getFilteredLocalItems(signedIn(), ALL)));
    }

    @Test
    public void getAllCatItemsListsCatalogItems() throws Exception {
        // The job's order is not asserted, because sortedByCode sorts the answer before
        // assertJson's ordered comparison.
        catalogItem("P1", "PARACETAMOL 500MG TAB", "M1", 12);
        catalogItem("P2", "CETIRIZINE 10MG TAB", "M2", 5);
        assertJson("[{\"catItemCode\":\"P1\",\"catItemName\":\"PARACETAMOL 500MG TAB\",\"catHsnCode\":\"3004P1\",\"catGstTax\":\"12%\"},"
                + "{\"catItemCode\":\"P2\",\"catItemName\":\"CETIRIZINE 10MG TAB\",\"catHsnCode\":\"3004P2\",\"catGstTax\":\"5%\"}]",
                sortedByCode(resource.getAllCatalogItems(signedIn(), "{\"catMfrFilters\":\"all\"}")));
    }

    @Test
    public void postItemMapStoresMappingWithCatalogMfrCodesUnsynced() throws Exception {
        catalogItem("P1", "PARACETAMOL 500MG TAB", "M1", 12);
        // The existing map row for L1 starts as synced (1).
        sql("insert into catalog_local_item_map (local_item_code, synced_with_local) values ('L1', 1)");
        WebServiceStatus status = resource.mapLocalWithCatItems(signedIn(), "[{\"catItemCode\":\"P1\",\"localItemCode\":\"L1\"}]");
        assertStatus("success", "Item Mapping is done succesfully", status);
        // After mapping, the row is expected to hold P1 with synced reset to 0. It should also
        // hold P1's manufacturer code and its manufacturer item code MI-P1, both derived by
        // catalogItem.
        assertEquals("P1|0|M1|MI-P1", rows("select cat_item_code, synced_with_local, cim_mfr_code, cim_mfr_item_code from catalog_local_item_map"));
    }

    @Test
    public void getItemCatalogDownloadsManufacturersItemsAndVersion() throws Exception {
        // Kay's Pharma carries an apostrophe, to check that the downloaded name is stored intact.
        // The price 18.50 is expected back as 18.5, so the stored price is not the CSV text.
        writeCatalog(3, "M1,Kay's Pharma,G1,ACTIVE\n",
                product("P1", "PARACETAMOL 500MG TAB", "18.50", "12") + product("P2", "CETIRIZINE 10MG TAB", "14", "5"));
        setCatalogUrl(catalogUrl);
        // assertStatus compares the message exactly, including its trailing space.
        assertStatus("success", "Catalog Downloaded Successfully ", resource.getItemCatalog(signedIn()));
        assertEquals("M1|Kay's Pharma|G1|ACTIVE", rows("select * from catalog_mfr_mast"));
        assertEquals("M1|MI-P1|P1|PARACETAMOL 500MG TAB|3004P1|18.5|12;M1|MI-P2|P2|CETIRIZINE 10MG TAB|3004P2|14|5",
                rows("select cim_mfr_code, cim_mfr_item_code, cim_item_code, cim_item_name, cim_hsn_code, cim_sell_price,"
                        + " cim_gst_tax_rate from catalog_item_mast order by cim_item_code"));
        // The version row holds the number and the reference from meta.json, here 3 and ref-3.
        assertEquals("3|ref-3", rows("select * from catalog_version_mast"));
        // Both staging tables must exist and be empty after a download; the query itself fails if
        // either table is missing.
        assertEquals("0|0", rows("select (select count(*) from temp_catalog_mfr_mast), (select count(*) from temp_catalog_item_master)"));
    }

    @Test
    public void updateLocalItemsCopiesHsnAndGstFromMappedCatalogItems() throws Exception {
        mappedItem("L1", "P1", 12);
        // The two tax rows share the rate 12 and differ in their second column. The expected GST12
        // shows which of the two the job must pick.
        sql("insert into hq_tax_master values ('GST12', 6, 12, 0, 0)", "insert into hq_tax_master values ('IGST12', 1, 12, 0, 0)");
        assertStatus("success", "HQ Items are updated with corrresponding catalog data",
                resource.updateMappingForHQItems(signedIn(), "{\"updateGst\":\"1\"}"));
        // A boolean prints as TRUE through getString, so the last column checks that upd_dt_time
        // was set.
        assertEquals("3004P1|GST12|Item Normalization|TRUE",
                rows("select mih_hsn_code, mih_gst_code, upd_by, upd_dt_time is not null from hq_itemmaster"));
        assertEquals("1", value("select synced_with_local from catalog_local_item_map"));
    }

    // ---- the rules the jobs rest on ----

    private interface Call {
        /**
         * Takes only the request, so that jobs with different second arguments can share one loop
         * as lambdas or method references.
         */
        Object run(HttpServletRequest req) throws Exception;
    }

    @Test
    public void guardedJobsRefuseARequestWithNoLoginId() throws Exception {
        // getItemCatalog is referenced through the class and takes the request, so it is a static
        // method. The other calls bind the shared instance.
        List<Call> calls = List.of(resource::getLocalMfrData, resource::getCatalogMfrData,
                req -> resource.getFilteredLocalItems(req, ALL), req -> resource.getAllCatalogItems(req, ALL),
                req -> resource.mapLocalWithCatItems(req, "[]"), req -> resource.updateMappingForHQItems(req, "{\"updateGst\":\"1\"}"),
                ItemNormResource::getItemCatalog);
        for (Call call : calls) {
            try {
                // request(null) gives a session whose LOGIN_ID is null. A normal return reaches
                // fail, and any exception other than UnauthorizedException escapes and fails the
                // test.
                call.run(request(null));
                fail("No UnauthorizedException");
            } catch (UnauthorizedException e) {
                // UnauthorizedException builds its response from Status.UNAUTHORIZED, hence the
                // 401.
                assertEquals(401, e.getResponse().getStatus());
            }
        }
    }

    @Test
    public void getItemMapMatchLevels() throws Exception {
        catalogItems();
        localItem("L1", "paracetamol 500mg tab", "H1");
        localItem("L2", "AMOXYCILLIN 250 CAP", "H1");
        localItem("L3", "CETIRIZINE TAB", "H1");
        localItem("L4", "GRIPEWATER", "H1");
        // L1 matches P1's name ignoring case and is expected as C. L2 ("250 CAP") is expected as V
        // with only P3, not P6, which has 500. L3 is expected as P with both cetirizine tablets,
        // P4 and P5. L4 has no candidate, so it expects N with an empty code list.
        assertEquals("{L1=C:P1, L2=V:P3, L3=P:P4/P5, L4=N:}", summary(resource.getFilteredLocalItems(signedIn(), ALL)));
    }

    @Test
    public void getItemMapFallsBackToFirstWordAndMatchesWordsWithoutTheirUnit() throws Exception {
        catalogItems();
        // L5 shares only its first word with P1 and P2, so it expects P with both. L6's "250MG" is
        // expected to match P3's "250" once the unit is set aside, giving V.
        localItem("L5", "PARACETAMOL SUSPENSION", "H1");
        localItem("L6", "AMOXYCILLIN 250MG", "H1");
        // A mapped item is no longer proposed.
        localItem("L7", "PARACETAMOL 650MG TAB", "H1");
        // L7 already has a map row with a catalog code, so it must be absent from the answer.
        sql("insert into catalog_local_item_map (local_item_code, cat_item_code) values ('L7', 'P2')");
        assertEquals("{L5=P:P1/P2, L6=V:P3}", summary(resource.getFilteredLocalItems(signedIn(), ALL)));
    }

    @Test
    public void itemMapAndCatalogItemRequestsAtTheSameTimeAllSucceed() throws Exception {
        catalogItems();
        localItem("L3", "CETIRIZINE TAB", "H1");
        // Four threads run 80 calls on the one shared resource, alternating between the two list
        // jobs.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            answers.add(pool.submit(() -> resource.getFilteredLocalItems(signedIn(), ALL)));
            answers.add(pool.submit(() -> resource.getAllCatalogItems(signedIn(), ALL)));
        }
        try {
            for (Future<String> answer : answers) {
                // get rethrows any call's exception wrapped in ExecutionException, which fails the
                // test.
                answer.get();
            }
        } finally {
            // shutdown sits in finally, so the pool's threads end even when a call fails.
            pool.shutdown();
        }
    }

    @Test
    public void manufacturerFiltersTakeCommaListsWithOrWithoutQuotes() throws Exception {
        localItem("L1", "PARACETAMOL 500MG TAB", "A1");
        // localItem and catalogItem double the apostrophes in B'2 and M'2 so the inserts parse.
        localItem("L2", "CETIRIZINE TAB", "B'2");
        localItem("L3", "CETIRIZINE SYRUP", "C3");
        catalogItem("P1", "PARACETAMOL 500MG TAB", "M1", 12);
        catalogItem("P4", "CETIRIZINE 10MG TAB", "M'2", 12);
        catalogItem("P5", "CETIRIZINE 5MG TAB", "M3", 12);
        // The local filter mixes a quoted entry and an unquoted one. The catalog filter wraps M'2
        // in quotes, so only the outer quotes count as delimiters. L3 (manufacturer C3) and P5
        // (manufacturer M3) are filtered out of this call.
        assertEquals("{L1=C:P1, L2=V:P4}", summary(resource.getFilteredLocalItems(signedIn(),
                "{\"localMfrFilters\":\"'A1', B'2\",\"catMfrFilters\":\"M1,'M'2'\"}")));
        // This call asks for M3 and M'2 only, so P1, under M1, is missing.
        assertEquals("[P4, P5]", codes(resource.getAllCatalogItems(signedIn(), "{\"catMfrFilters\":\"M3, 'M'2'\"}")).toString());
    }

    @Test
    public void secondDownloadWithNothingNewIsUpToDate() throws Exception {
        writeCatalog(4, "M1,Medico Labs,G1,ACTIVE\n", product("P1", "PARACETAMOL 500MG TAB", "18", "12"));
        setCatalogUrl(catalogUrl);
        resource.getItemCatalog(signedIn());
        // The catalog server sends header-only CSVs when the request's fromVersion is at or above
        // 4. The second call is expected to report up to date and keep the single 4|ref-4 row.
        assertStatus("success", "Catalog version is already up to date", resource.getItemCatalog(signedIn()));
        assertEquals("4|ref-4", rows("select * from catalog_version_mast"));
    }

    @Test
    public void productRowWithNonNumericPriceStoresNoVersion() throws Exception {
        writeCatalog(5, "M1,Medico Labs,G1,ACTIVE\n", product("P1", "PARACETAMOL 500MG TAB", "free", "12"));
        setCatalogUrl(catalogUrl);
        // "free" is not a number. The expected status is still success, but with this message, and
        // no version row may be stored.
        assertStatus("success", "Internal Server Error while downloading catalog data", resource.getItemCatalog(signedIn()));
        // rows returns an empty string when there are no rows.
        assertEquals("", rows("select * from catalog_version_mast"));
    }

    @Test
    public void noCatalogUrlOrAZipEntryOutsideTheCatalogFolderIsAnError() throws Exception {
        // No CATALOG_URL row exists yet, because emptyTables cleared project_properties.
        assertStatus("error", "Error while downloading the data", resource.getItemCatalog(signedIn()));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // An in-process server on a free loopback port answers every request with a zip whose only
        // entry starts with ../.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("../outside.txt"));
                zip.write("x".getBytes());
            }
            // The content length is the exact zip size, and it is sent before the body.
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            setCatalogUrl("http://localhost:" + server.getAddress().getPort() + "/");
            assertStatus("error", "Error while downloading the data", resource.getItemCatalog(signedIn()));
            // The job must report an error and write no outside.txt at this path.
            assertFalse(Files.exists(hqFolder.resolve("web").resolve("outside.txt")));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void downloadUpdatesStoredCatalogRowsAndMarksTheirMapRowsUnsynced() throws Exception {
        sql("insert into catalog_mfr_mast values ('M0', 'Old Labs', 'G1', 'INACTIVE')");
        // The stored P1 starts with an old name, manufacturer M0 and 5%, and its map row is
        // synced.
        catalogItem("P1", "OLD NAME", "M0", 5);
        sql("insert into catalog_local_item_map (local_item_code, cat_item_code, synced_with_local) values ('L1', 'P1', 1)");
        writeCatalog(6, "M1,Medico Labs,G1,ACTIVE\n", product("P1", "PARACETAMOL 500MG TAB", "18", "12"));
        setCatalogUrl(catalogUrl);
        resource.getItemCatalog(signedIn());
        // After the download, only M1's manufacturer row remains, replacing M0.
        assertEquals("M1|Medico Labs|G1|ACTIVE", rows("select * from catalog_mfr_mast"));
        assertEquals("M1|P1|PARACETAMOL 500MG TAB|12",
                rows("select cim_mfr_code, cim_item_code, cim_item_name, cim_gst_tax_rate from catalog_item_mast"));
        // The map row for the changed P1 goes from synced 1 back to 0.
        assertEquals("0", value("select synced_with_local from catalog_local_item_map"));
    }

    @Test
    public void updateLocalItemsCopiesGstOnlyWhenAskedAndTouchesRetailAndOutletOneRows() throws Exception {
        mappedItem("L1", "P1", 12);
        sql("insert into hq_tax_master values ('GST12', 6, 12, 0, 0)",
                "insert into hq_item_retail_rord_inf (hq_item_code) values ('L1')",
                "insert into hq_item_att_dtl (hq_item_code, retail_outlet_id) values ('L1', 1)",
                "insert into hq_item_att_dtl (hq_item_code, retail_outlet_id) values ('L1', 2)",
                "insert into catalog_local_item_map (local_item_code, cat_item_code, synced_with_local) values ('L9', 'P9', 0)");
        // With updateGst 0, the HSN is still copied but the GST code stays null.
        resource.updateMappingForHQItems(signedIn(), "{\"updateGst\":\"0\"}");
        assertEquals("3004P1|null", rows("select mih_hsn_code, mih_gst_code from hq_itemmaster"));
        assertEquals("TRUE", value("select upd_dt_time is not null from hq_item_retail_rord_inf"));
        // Of the two attribute rows, only the one for outlet 1 gets a timestamp.
        assertEquals("1|TRUE;2|FALSE", rows("select retail_outlet_id, upd_dt_time is not null from hq_item_att_dtl order by 1"));
        // L9 points at P9, which has no item rows, yet it also ends as synced. This shows that
        // every pending map row is marked, not only the rows that updated an item.
        assertEquals("L1|1;L9|1", rows("select local_item_code, synced_with_local from catalog_local_item_map order by 1"));
    }

    @Test
    public void updateLocalItemsRunsOnTheSessionsDataSource() throws Exception {
        // The rows are seeded on the hq2 data source only.
        try (Connection con = ConnectionUtil.getConnection("hq2")) {
            DatabaseUtil.executeQuery(con, "insert into hq_itemmaster (hq_item_code, item_name) values ('L1', 'ITEM L1')");
            DatabaseUtil.executeQuery(con, "insert into catalog_item_mast (cim_item_code, cim_hsn_code, cim_gst_tax_rate) values ('P1', '3004P1', 12)");
            DatabaseUtil.executeQuery(con, "insert into catalog_local_item_map (local_item_code, cat_item_code, synced_with_local) values ('L1', 'P1', 0)");
            DatabaseUtil.executeQuery(con, "insert into hq_tax_master values ('GST12', 6, 12, 0, 0)");
            // The session's dsname is hq2, and the HSN appearing on the hq2 connection shows that
            // the update ran there.
            resource.updateMappingForHQItems(request("admin", "hq2"), "{\"updateGst\":\"0\"}");
            assertEquals("3004P1", DatabaseUtil.getString(con, "select mih_hsn_code from hq_itemmaster"));
        }
    }

    // ---- helpers ----

    private static HttpServletRequest signedIn() {
        // Any non-null LOGIN_ID counts as signed in; dsname is left null.
        return request("admin");
    }

    private static HttpServletRequest request(String loginId) {
        return request(loginId, null);
    }

    private static HttpServletRequest request(String loginId, String dsname) {
        // Keyed by Object, because the proxy looks attributes up with the raw argument. An
        // attribute missing from the map also reads as null.
        Map<Object, String> attributes = new HashMap<>();
        attributes.put("LOGIN_ID", loginId);
        attributes.put("dsname", dsname);
        // The session answers only getAttribute. Every other method returns null, and a method
        // with a primitive return type would throw NullPointerException on that null.
        HttpSession session = proxy(HttpSession.class, (p, m, a) -> "getAttribute".equals(m.getName()) ? attributes.get(a[0]) : null);
        // Matching on the name alone means both getSession() and getSession(boolean) return the
        // session; every other request method returns null.
        return proxy(HttpServletRequest.class, (p, m, a) -> "getSession".equals(m.getName()) ? session : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Uses the interface's own class loader and implements only that one interface.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static void sql(String... statements) throws Exception {
        // All the statements share one connection on the default data source, closed after the
        // last one. A failing statement stops the statements after it.
        try (Connection con = ConnectionUtil.getConnection()) {
            for (String statement : statements) {
                DatabaseUtil.executeQuery(con, statement);
            }
        }
    }

    private static String value(String query) throws Exception {
        // Opens a fresh default connection and returns the first column of the first row, or null
        // when there is no row.
        return DatabaseUtil.getString(query);
    }

    /** Rows as "a|b;c|d". */
    private static String rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        // DatabaseUtil.getResultSet closes its statement when the result set closes, so this
        // try-with-resources frees both.
        try (Connection con = ConnectionUtil.getConnection(); ResultSet rs = DatabaseUtil.getResultSet(con, query)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL becomes null here, and String.join prints it as "null". For
                    // example, rows (L1,1) and (L9,1) give "L1|1;L9|1".
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return String.join(";", rows);
    }

    private static void localItem(String code, String name, String mfrCode) throws Exception {
        // Only the manufacturer code has its quotes doubled. The item code and name go in as they
        // are, so they must not contain an apostrophe.
        sql("insert into hq_itemmaster (hq_item_code, item_name, hq_mfr_code) values ('" + code + "', '" + name + "', '"
                + mfrCode.replace("'", "''") + "')");
    }

    private static void catalogItem(String code, String name, String mfrCode, int gst) throws Exception {
        // Derives the manufacturer item code MI-<code> and the HSN 3004<code>, so P1 gets MI-P1
        // and 3004P1, the values the assertions expect.
        sql("insert into catalog_item_mast (cim_mfr_code, cim_mfr_item_code, cim_item_code, cim_item_name, cim_hsn_code, cim_gst_tax_rate)"
                + " values ('" + mfrCode.replace("'", "''") + "', 'MI-" + code + "', '" + code + "', '" + name + "', '3004" + code + "', " + gst + ")");
    }

    private static void catalogItems() throws Exception {
        // Two paracetamol strengths under M1; two amoxycillin strengths and one cetirizine under
        // M2; another cetirizine under M3.
        catalogItem("P1", "PARACETAMOL 500MG TAB", "M1", 12);
        catalogItem("P2", "PARACETAMOL 650MG TAB", "M1", 12);
        catalogItem("P3", "AMOXYCILLIN 250 CAPSULE", "M2", 5);
        catalogItem("P4", "CETIRIZINE 10MG TAB", "M2", 12);
        catalogItem("P5", "CETIRIZINE 5MG TAB", "M3", 12);
        catalogItem("P6", "AMOXYCILLIN 500 CAPSULE", "M2", 5);
    }

    /** An HQ item mapped to a catalog item, waiting to be synced. */
    private static void mappedItem(String localCode, String catCode, int gst) throws Exception {
        // The names are "ITEM <code>", the HQ manufacturer is H1 and the catalog manufacturer is
        // M1.
        localItem(localCode, "ITEM " + localCode, "H1");
        catalogItem(catCode, "ITEM " + catCode, "M1", gst);
        sql("insert into catalog_local_item_map (local_item_code, cat_item_code, synced_with_local) values ('"
                + localCode + "', '" + catCode + "', 0)");
    }

    private static void setCatalogUrl(String url) throws Exception {
        // Stored as the CATALOG_URL property row; emptyTables removes it before the next test.
        sql("insert into project_properties values ('CATALOG_URL', '" + url + "')");
    }

    private static void writeCatalog(int version, String manufacturers, String products) throws IOException {
        // All three files are rewritten on each call, so nothing from an earlier test's catalog
        // remains. The version is written as a quoted string of digits, the form the server's
        // pattern reads. Version 3 gives reference ref-3, the values later expected in
        // catalog_version_mast.
        Files.writeString(catalogFolder.resolve("meta.json"),
                "{\"catalogVersion\":\"" + version + "\",\"catalogVersionReference\":\"ref-" + version + "\"}");
        // Each CSV gets a header line, and that line is all the server keeps when the catalog is
        // up to date.
        Files.writeString(catalogFolder.resolve("data/manufacturers.csv"), "code,name,gft code,status\n" + manufacturers);
        Files.writeString(catalogFolder.resolve("data/product.csv"),
                "mfr,mfr item,code,name,hsn,price,mrp,division,packing,uom,status,gst,cat1,cat2,cat3\n" + products);
    }

    private static String product(String code, String name, String price, String gst) {
        // Builds one 15-column line matching the header. The price fills both the price and mrp
        // columns, and the manufacturer is M1. The name must not contain a comma.
        return "M1,MI-" + code + "," + code + "," + name + ",3004" + code + "," + price + "," + price
                + ",General,10 TAB,STRIP,ACTIVE," + gst + ",Analgesic,Tablet,OTC\n";
    }

    /** getitemmap's answer as {localItemCode=level:candidate codes}, sorted. */
    private static String summary(String json) {
        // TreeMap orders the entries by local code, so the output is stable whatever the answer's
        // order.
        Map<String, String> summary = new TreeMap<>();
        for (Object entry : new JSONArray(json)) {
            JSONObject item = (JSONObject) entry;
            // An item with no candidates gives "N:", because joining an empty list yields the
            // empty string. For example, L3 with P5 and P4 becomes L3=P:P4/P5.
            summary.put(item.getString("localItemCode"), item.getString("mappingMatchLevel") + ":"
                    + String.join("/", codes(item.getJSONArray("possibleItemMappings").toString())));
        }
        return summary.toString();
    }

    private static List<String> codes(String json) {
        List<String> codes = new ArrayList<>();
        for (Object entry : new JSONArray(json)) {
            codes.add(((JSONObject) entry).getString("catItemCode"));
        }
        // Sorted, so the candidate order in the answer does not matter.
        Collections.sort(codes);
        return codes;
    }

    private static String sortedByCode(String json) {
        List<Object> items = new JSONArray(json).toList();
        // toList turns each object into a Map. Sorting by catItemCode lets assertJson's ordered
        // comparison ignore the job's own order.
        items.sort((a, b) -> ((String) ((Map<?, ?>) a).get("catItemCode")).compareTo((String) ((Map<?, ?>) b).get("catItemCode")));
        return new JSONArray(items).toString();
    }

    private static void assertJson(String expected, String actual) {
        // similar ignores key order inside objects but not element order. Only on a mismatch does
        // assertEquals run, so the failure shows both texts.
        if (!new JSONArray(expected).similar(new JSONArray(actual))) {
            assertEquals(expected, actual);
        }
    }

    private static void assertStatus(String status, String message, WebServiceStatus actual) {
        // Joins the status and the message into one string, so a failure shows both parts at once.
        assertEquals(status + ": " + message, actual.getStatus() + ": " + actual.getMessage());
    }
}
