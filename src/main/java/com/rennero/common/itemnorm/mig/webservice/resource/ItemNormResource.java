/*
 * Serves the /itemnorm REST endpoints for manufacturer lists, filtered local and catalog item
 * lists, saving item mappings, downloading the item catalog and updating local items. Each
 * endpoint first rejects callers whose HTTP session lacks a LOGIN_ID attribute, then hands the
 * request and any raw JSON body string to a static ItemNormDao method, or to CatalogApiUtil for
 * the download. Request bodies are passed on unparsed, so their format is checked by the called
 * method.
 */
package com.rennero.common.itemnorm.mig.webservice.resource;

import com.rennero.common.itemnorm.mig.util.CatalogApiUtil;
import com.rennero.common.itemnorm.mig.webservice.dao.ItemNormDao;
import com.rennero.common.webservice.exception.UnauthorizedException;
import com.rennero.common.webservice.model.WebServiceStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/itemnorm")
public class ItemNormResource {
    /**
     * The logger is named by the literal string shown, not by the class object.
     */
    static private Logger logger = Logger.getLogger("ItemNormResource.class");

    @Path("/getlocalmfr")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getLocalMfrData(@Context HttpServletRequest req) throws Exception {
        // getSession() creates a session when none exists, so a caller with no session gets a new,
        // empty one and is rejected here as well.
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        // This endpoint and getCatalogMfrData differ only in the "local" or "catalog" value passed
        // as the second argument.
        return ItemNormDao.getMfrData(req, "local");
    }

    @Path("/getcatalogmfr")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getCatalogMfrData(@Context HttpServletRequest req) throws Exception {
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        return ItemNormDao.getMfrData(req, "catalog");
    }

    @POST
    @Path("/getitemmap")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getFilteredLocalItems(@Context HttpServletRequest req, String mfrFilters) throws Exception {
        // The mfrFilters body reaches the DAO as the raw JSON text of the POST.
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        return ItemNormDao.getFilteredLocalItems(req, mfrFilters);
    }

    @POST
    @Path("/getallcatitems")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllCatalogItems(@Context HttpServletRequest req, String mfrFilters) throws Exception {
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        return ItemNormDao.getAllCatalogItems(req, mfrFilters);
    }

    @POST
    @Path("/postitemmap")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WebServiceStatus mapLocalWithCatItems(@Context HttpServletRequest req, String itemMappingDetails) throws Exception {
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        // The status object built by the DAO is returned to the client as the JSON response.
        return ItemNormDao.mapLocalWithCatItems(req, itemMappingDetails);
    }

    @GET
    @Path("/getitemcatalog")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)    
    public static WebServiceStatus getItemCatalog(@Context HttpServletRequest req) {
        // No throws clause is declared here, so UnauthorizedException must be an unchecked
        // exception.
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        String responseMessage = null;

        try {
            responseMessage = CatalogApiUtil.DownloadService(req);
        } catch(Exception ex) {
            logger.log(Level.INFO,"Exception ex" + ex);
            return WebServiceStatus.error("Error while downloading the data");
        }
        return WebServiceStatus.success(responseMessage);
    }

    @POST
    @Path("/updatelocalitems")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public WebServiceStatus updateMappingForHQItems(@Context HttpServletRequest req, String filters) throws Exception {
        if (req.getSession().getAttribute("LOGIN_ID") == null) {
            throw new UnauthorizedException();
        }
        // The filters body and the whole update are left to the DAO, which builds the status
        // returned.
        return ItemNormDao.updateMappingForHQItems(req, filters);
    }    
}
