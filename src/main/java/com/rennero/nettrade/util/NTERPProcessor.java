/*
 * Polls pending rows of a notification table, forwards each one to a local HTTP service and writes
 * the outcome back into that row's status. processERP resolves the local base URL once, selects
 * rows with status 'P', and sends the patch row to processPatch and all other rows to
 * getTransValue. getTransValue builds a parameter string and hands it to SendNTERPExport. Both
 * paths call httprequest and then updateStatus, and any row left at 'P' is selected again on the
 * next processERP call.
 */
package com.rennero.nettrade.util;

import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NTERPProcessor {

    private static final Logger logger = Logger.getLogger("NTERPProcessor class");
    private final String erppath = "/NetTrade/req/sendTrans/";
    /**
     * Static, so every instance shares it; an empty value means the port is not yet resolved, and
     * once set it is never looked up again.
     */
    private static String localpath = "";

    public void processERP() {
        String qry;

        logger.log(Level.INFO, BackUpValidator.baseSchema);
        getLocalurl();

        // If transconfig had no row or the query failed, this run does nothing, and getLocalurl
        // tries again on the next call because localpath is still empty.
        if (localpath.isEmpty()) {
            logger.log(Level.INFO, "localpath is empty");
            return;
        }

        if (!BackUpValidator.baseSchema.isEmpty()) {
            // Only pending rows whose names start with one of the three NTERP prefixes, or match
            // the patch name, are fetched.
            qry = "select mnt_no,mnt_name,mnt_value,mnt_status from " + BackUpValidator.baseSchema + "..med_notify_trans "
                    + "where mnt_status in ('P') and (mnt_name like 'NTERP!##!908008%' "
                    + "or mnt_name like 'NTERP!##!900431%' "
                    + "or mnt_name like 'NTERP!##!900444%'"
                    + " or mnt_name like 'hqnt_patches')";

            try (Connection con = ConnectionUtil.getConnection();
                    ResultSet rs = DatabaseUtil.getResultSet(con, qry)) {
                // An exception thrown while handling one row ends the loop, and the remaining rows
                // wait for the next run.
                while (rs.next()) {

                    if (rs.getString("mnt_name").equals("hqnt_patches")) {
                        processPatch(rs.getInt("mnt_no"));
                    } else {
                        getTransValue(rs.getInt("mnt_no"), rs.getString("mnt_name"), rs.getString("mnt_value"));
                    }
                }

            } catch (SQLException sqlex) {
                logger.log(Level.SEVERE, sqlex.toString());
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.toString());
            }
        } else {
            logger.log(Level.INFO, "dbName is empty");
        }
    }

    private void getTransValue(int mntno, String mntname, String mntvalue) {
        mntvalue = mntvalue.replaceAll("\\s+", ""); //removing white spaces
        String ERPexportval = "", erpMasterid = "";
        // The name has the form NTERP!##!<master id>!##!<names joined by !$$!>, so index 1 is the
        // master id and index 2 is the list of parameter names.
        erpMasterid = mntname.split("!##!")[1];

        String[] spltERPParamName = mntname.split("!##!")[2].split("!\\$\\$!");
        // The limit -1 keeps trailing empty values, so an empty last value still has its entry.
        String[] spltERPParamValue = mntvalue.split("!\\$\\$!", -1);

        // The names decide the length: extra values are ignored, and fewer values than names throw
        // an index exception, which processERP catches. Example: names "A!$$!B" and value "1!$$!2"
        // give " A=1 B=2".
        for (int i = 0; i < spltERPParamName.length; i++) {
            ERPexportval += (" " + spltERPParamName[i] + "=" + spltERPParamValue[i]);
        }
        SendNTERPExport(erpMasterid, ERPexportval, mntno);
    }

    private void processPatch(int mntno) {
        logger.log(Level.INFO, InitNetTradeServlet.ntHome + "\\TestApp.exe");

        try {
            // A missing service port marks the row 'F', so it is not fetched again.
            if (!InitNetTradeServlet.NT_service_port.isEmpty()) {
                String reqStr = "http://localhost:" + InitNetTradeServlet.NT_service_port + "//newpatch";
                // The row is marked 'C' only on a non-empty 200 response. Otherwise it stays 'P'
                // and the patch is requested again on the next run.
                if (!httprequest(reqStr).isEmpty()) {
                    updateStatus(mntno, "C");
                }
            } else {
                logger.log(Level.INFO, "NT Service port is not available");
                updateStatus(mntno, "F");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.toString());
            updateStatus(mntno, "F");
        }

    }

    /**
     * Master ids that already contain LCODE, OUTLETID or COMPANYCODE, in any case, skip the export
     * and leave the row at 'P'.
     */
    private void SendNTERPExport(String erpMasterid, String ERPexportval, int mntno) {
        String nterpcompany = "C1", ntlcode = "", ntacode = "", ntccode = "", qry = "";
        if ((!erpMasterid.toUpperCase().contains("LCODE")) && (!erpMasterid.toUpperCase().contains("OUTLETID")) && (!erpMasterid.toUpperCase().contains("COMPANYCODE"))) {
            qry = "Select code,mycustcode,company_code from ftp_settings  where reg_status='R' and ptype='H' and company_code='" + nterpcompany + "'";

            try (Connection con = ConnectionUtil.getConnection();
                    ResultSet rs = DatabaseUtil.getResultSet(con, qry)) {
                if (rs.next()) {
                    ntlcode = rs.getString("Code");
                    ntacode = rs.getString("mycustcode");
                    ntccode = rs.getString("company_code");
                } else {
                    // With no settings row for company C1, the row is marked 'F' and the codes
                    // stay empty, so no request is sent.
                    updateStatus(mntno, "F");
                }

            } catch (SQLException ex) {
                logger.log(Level.SEVERE, ex.toString());
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.toString());
            }
            if (!ntlcode.isEmpty() && !ntacode.isEmpty() && !ntccode.isEmpty()) {
                // replaceAll removes every 'C' from the company code, so "C1" becomes
                // COMPANYCODE=1.
                String filterCondition = erpMasterid + " LCODE=" + ntlcode + " OutletId=" + ntacode + " COMPANYCODE=" + ntccode.replaceAll("C", "") + " DBYEAR=" + BackUpValidator.financialyear;
                String reqStr = "";
                try {
                    // The whole condition, transaction id and parameter string are URL-encoded as
                    // a single path segment, with spaces sent as '+'.
                    reqStr = localpath + erppath + URLEncoder.encode(filterCondition + " geninfo.AHD_TRAN_ID=" + mntno + ERPexportval, "UTF-8");
                    String resp = httprequest(reqStr);
                    // Only a non-empty 200 response marks the row 'C'. An empty response or an
                    // exception leaves it at 'P' for a retry.
                    if (!resp.isEmpty()) {
                        logger.log(Level.INFO, resp);
                        updateStatus(mntno, "C");
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.toString());
                }

            }
        }
    }

    /**
     * Failures are only logged, so the row keeps its previous status.
     */
    private void updateStatus(int id, String sts) {
        String qry = "update " + BackUpValidator.baseSchema + "..med_notify_trans set mnt_status='" + sts + "' where mnt_no=" + id;
        try (Connection con = ConnectionUtil.getConnection();) {
            DatabaseUtil.executeQuery(con, qry);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, ex.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.toString());
        }
    }

    private void getLocalurl() {
        if (!localpath.isEmpty()) {
            return;
        }
        String qry = "select port from transconfig";
        try (Connection con = ConnectionUtil.getConnection();
                ResultSet rs = DatabaseUtil.getResultSet(con, qry);) {
            if (rs.next()) {
                localpath = "http://localhost:" + rs.getString("port");
            } else {
                logger.log(Level.SEVERE, "localhost NetTrade port is empty");
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, ex.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.toString());
        }
    }

    /**
     * Returns the response body with its lines joined without separators, or "" for a non-200
     * code, an empty body or any exception. Callers treat "" as failure.
     */
    private String httprequest(String url) {
        HttpURLConnection con = null;
        logger.log(Level.SEVERE, "REQ url : " + url);
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setDoOutput(true);

            int responseCode = con.getResponseCode();

            if (responseCode == 200) {

                BufferedReader responseReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String responseLine;
                StringBuilder responseData = new StringBuilder();

                while ((responseLine = responseReader.readLine()) != null) {
                    responseData.append(responseLine);
                }
                responseReader.close();

                if (!responseData.toString().isEmpty()) {
                    return responseData.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString());
        } finally {
            if (con != null) {
                // Runs on every path, including the early return of the body.
                con.disconnect();
            }
        }
        return "";
    }
}
