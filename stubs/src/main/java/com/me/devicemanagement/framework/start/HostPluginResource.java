// Stand-in for the host server: the console's and the host's own calls into the module's plug-ins (tabs, lite filters, charts, message boxes, usage figures, agent distribution) and its pages that make managed domains, their credentials and uploaded files, under /emsapi/host; each plug-in class is the one its api.* setting names.
package com.me.devicemanagement.framework.start;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.server.agent.OSDAgentDistributor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * Settings: api.TAB_PROVIDER, api.LITE_FILTER_FETCH_VALUE, api.CHART_DATA_PRODUCER,
 * api.MESSAGE_HANDLER, api.ME_TRACKER (a class with getTrackerProperties()).
 */
@Path("host")
@Produces(MediaType.APPLICATION_JSON)
public class HostPluginResource {

    private static final Logger LOGGER = Logger.getLogger(HostPluginResource.class.getName());

    /** The console's tabs and home page; a provider that throws gives 500 with its message. */
    @GET
    @Path("tabs")
    public Response tabs() {
        TabProvider provider = (TabProvider) ApiFactoryProvider.getImplClassInstance("TAB_PROVIDER");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("homePageUrl", provider.getHomePageUrl());
        try {
            result.put("tabs", provider.getProductSpecificTabComponents());
            return Response.ok(result).build();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Tab provider failed", e);
            result.put("error", e.getMessage());
            return Response.serverError().entity(result).build();
        }
    }

    /** The choices of one lite filter, the request's parameters handed on. */
    @GET
    @Path("liteFilters/{filterName}")
    public Object liteFilter(@PathParam("filterName") String filterName, @Context SecurityContext security, @Context UriInfo uriInfo) {
        LiteFilterFetchValue fetcher = (LiteFilterFetchValue) ApiFactoryProvider.getImplClassInstance("LITE_FILTER_FETCH_VALUE");
        return fetcher.fetchValuesForFilter(filterName, (User) security.getUserPrincipal(), uriInfo.getQueryParameters());
    }

    /** A dashboard chart: its properties and its entries. */
    @GET
    @Path("charts/{chartName}")
    public Map<String, Object> chart(@PathParam("chartName") String chartName, @Context UriInfo uriInfo) throws Exception {
        GraphDataProducer producer = (GraphDataProducer) ApiFactoryProvider.getImplClassInstance("CHART_DATA_PRODUCER");
        HashMap<String, String> parameters = new HashMap<>();
        uriInfo.getQueryParameters().forEach((key, values) -> parameters.put(key, values.get(0)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("props", producer.getChartProps(chartName, parameters));
        result.put("entries", producer.getGraphColumnsWithValues(chartName, parameters));
        return result;
    }

    /**
     * The message boxes named (name=...), each as the handler leaves it; null for one the handler
     * hides. The host's message row holds the name and the I18N keys NAME_TITLE and NAME_CONTENT.
     */
    @GET
    @Path("messages")
    public Map<String, Object> messages(@QueryParam("name") List<String> names, @Context SecurityContext security, @Context UriInfo uriInfo) throws Exception {
        MsgHandler handler = (MsgHandler) ApiFactoryProvider.getImplClassInstance("MESSAGE_HANDLER");
        User user = (User) security.getUserPrincipal();
        ArrayList<Long> customers = new ArrayList<>();
        customers.add(user.getCustomerID());
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : names) {
            Row message = new Row("MsgContent");
            message.set("MSG_NAME", name);
            message.set("MSG_TITLE", name + "_TITLE");
            message.set("MSG_CONTENT", name + "_CONTENT");
            result.put(name, handler.modifyMessageContent(message, user.getUserID(), customers, uriInfo.getQueryParameters()));
        }
        return result;
    }

    /** The usage figures the host collects, on demand. */
    @GET
    @Path("usage")
    public Object usage() throws Exception {
        Object tracker = ApiFactoryProvider.getImplClassInstance("ME_TRACKER");
        return tracker.getClass().getMethod("getTrackerProperties").invoke(tracker);
    }

    /**
     * The host's managed-domain page: adds the customer's domain (or updates it) from domainName,
     * isADDomain and, as the host learns them, adDomainName (DNS name), dcName and guid ("--" when
     * unknown); gives its domainID.
     */
    @POST
    @Path("domains")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addDomain(Map<String, Object> request, @Context SecurityContext security) throws Exception {
        Object name = request.get("domainName");
        if (name == null || name.toString().trim().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", "domainName is required")).build();
        }
        Long customerID = ((User) security.getUserPrincipal()).getCustomerID();
        Properties props = new Properties();
        props.setProperty("DOMAIN_NETBIOS_NAME", name.toString().trim());
        props.put("CUSTOMER_ID", customerID);
        props.put("IS_AD_DOMAIN", Boolean.TRUE.equals(request.get("isADDomain")));
        props.put("AD_DOMAIN_NAME", request.getOrDefault("adDomainName", "--").toString());
        props.put("DC_NAME", request.getOrDefault("dcName", "--").toString());
        props.put("GUID", request.getOrDefault("guid", "--").toString());
        DomainHandler.getInstance().addOrUpdateManagedDomain(props);
        return Response.ok(Map.of("domainID", SoMADUtil.getInstance().getResourceIDForDomain(name.toString().trim(), customerID))).build();
    }

    /**
     * The host's credential page: a credential of the domain (credentialName, userName, password kept
     * encrypted, isRootCredential); gives its credentialID.
     */
    @POST
    @Path("domains/{domainID}/credentials")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addCredential(@PathParam("domainID") Long domainID, Map<String, Object> request) throws Exception {
        if (DomainHandler.getInstance().getDomainInfo(domainID) == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(Map.of("error", "No domain " + domainID)).build();
        }
        for (String key : new String[]{"credentialName", "userName", "password"}) {
            if (request.get(key) == null || request.get(key).toString().isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", key + " is required")).build();
            }
        }
        DataObject data = SyMUtil.getPersistence().constructDataObject();
        Row credential = new Row("Credential");
        credential.set("CREDENTIAL_NAME", request.get("credentialName").toString());
        credential.set("CRD_USERNAME", request.get("userName").toString());
        credential.set("CRD_PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(request.get("password").toString(), 8));
        credential.set("CRD_ENC_TYPE", 8);
        credential.set("CREDENTIAL_TYPE", 1);
        data.addRow(credential);
        Row rel = new Row("ManagedDomainCredentialRel");
        rel.set("DOMAINRESOURCE_ID", domainID);
        rel.set("CREDENTIAL_ID", credential.get("CREDENTIAL_ID"));
        rel.set("IS_ROOT", Boolean.TRUE.equals(request.get("isRootCredential")) ? 1 : 0);
        data.addRow(rel);
        return Response.ok(Map.of("credentialID", SyMUtil.getPersistence().add(data).getFirstValue("Credential", "CREDENTIAL_ID"))).build();
    }

    /**
     * The host's file upload (multipart/form-data: moduleName and file): keeps the file under the
     * server home's uploads folder, registers it for the module (DCFiles) and gives its fileID.
     */
    @POST
    @Path("files")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response upload(@Context HttpServletRequest request, @Context SecurityContext security) throws Exception {
        Part file = request.getPart("file");
        String moduleName = request.getParameter("moduleName");
        String fileName = file == null || file.getSubmittedFileName() == null ? "" : new File(file.getSubmittedFileName()).getName();
        if (moduleName == null || moduleName.isEmpty() || fileName.isEmpty() || fileName.equals("..")) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", "moduleName and a named file are required")).build();
        }
        java.nio.file.Path folder = Files.createTempDirectory(Files.createDirectories(HostSettings.serverHome().toPath().resolve("uploads")), "file");
        java.nio.file.Path stored = folder.resolve(fileName);
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, stored);
        }
        file.delete();
        DataObject data = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row("DCFiles");
        row.set("CUSTOMER_ID", ((User) security.getUserPrincipal()).getCustomerID());
        row.set("MODULE_NAME", moduleName);
        row.set("FILE_NAME", fileName);
        row.set("FILE_SYSTEM_LOCATION", stored.toString());
        data.addRow(row);
        return Response.ok(Map.of("fileID", SyMUtil.getPersistence().add(data).getFirstValue("DCFiles", "FILE_ID"))).build();
    }

    /**
     * Agent distribution: devices (resource ids), taskID, credentialID, userName and the rest of the
     * task's properties; returns the task's TaskDetails columns after the distributor has run.
     */
    @POST
    @Path("agentDistribution")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, Object> agentDistribution(Map<String, Object> request) throws Exception {
        Properties props = new Properties();
        request.forEach((key, value) -> {
            if (value instanceof List) {
                ArrayList<Long> ids = new ArrayList<>();
                ((List<?>) value).forEach(id -> ids.add(Long.valueOf(id.toString())));
                props.put(key, ids);
            } else if (value != null) {
                props.put(key, value);
            }
        });
        new OSDAgentDistributor(props).installAgent();
        Map<String, Object> task = new LinkedHashMap<>();
        DataObject taskDO = SyMUtil.getPersistence().get("TaskDetails",
                new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), props.get("taskID"), QueryConstants.EQUAL));
        if (!taskDO.isEmpty()) {
            Row row = taskDO.getFirstRow("TaskDetails");
            for (Object column : row.getColumns()) {
                task.put(column.toString(), row.get(column.toString()));
            }
        }
        return task;
    }
}
