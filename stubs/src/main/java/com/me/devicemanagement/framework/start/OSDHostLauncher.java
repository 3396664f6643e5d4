// Stand-in for the host server: starts the module as the host would, in one process (schema into the in-memory store, OSDService lifecycle, the driver vendor catalogue, the registered controllers under /emsapi/* with Jersey, the web.xml servlets and the agents' web sockets on Jetty, on 127.0.0.1).
package com.me.devicemanagement.framework.start;

import com.adventnet.persistence.PersistenceStore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.AgentWebSocketServlet;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.server.service.OSDService;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings (host-settings.properties, a system property of the same name wins):
 * host.address (127.0.0.1), host.port (0 = any free port; the chosen port is written back to the
 * system property host.port), host.webapp (the folder holding WEB-INF/web.xml, src/main/webapp).
 */
public final class OSDHostLauncher {

    private static final Logger LOGGER = Logger.getLogger(OSDHostLauncher.class.getName());
    private static final String CUSTOMER_PROPERTY = "X-Customer";

    private static OSDHostLauncher running;

    private final OSDService osdService = new OSDService();
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    private int port;

    private OSDHostLauncher() {
    }

    public static void main(String[] args) throws Exception {
        OSDHostLauncher launcher = start();
        Runtime.getRuntime().addShutdownHook(new Thread(OSDHostLauncher::stop, "osd-host-shutdown"));
        launcher.server.join();
    }

    /** Starts the host once: schema, OSDService lifecycle, HTTP server. Returns the running launcher. */
    public static synchronized OSDHostLauncher start() throws Exception {
        if (running == null) {
            OSDHostLauncher launcher = new OSDHostLauncher();
            try {
                launcher.startHost();
            } catch (Exception e) {
                try {
                    launcher.server.stop();
                    launcher.connector.close();
                } catch (Exception stopFailure) {
                    e.addSuppressed(stopFailure);
                }
                throw e;
            }
            running = launcher;
        }
        return running;
    }

    /** Stops the HTTP server, then the service (synchronousStop, synchronousDestroy). */
    public static synchronized void stop() {
        OSDHostLauncher launcher = running;
        running = null;
        if (launcher != null) {
            launcher.stopHost();
        }
    }

    /** The port the running host listens on (-1 when not running). */
    public static synchronized int getPort() {
        return running == null ? -1 : running.port;
    }

    /** The running host's servlet context, where the web server publishes HTTP repositories (null when not running). */
    public static synchronized ServletContextHandler getContext() {
        return running == null ? null : running.context;
    }

    private void startHost() throws Exception {
        String address = HostSettings.get("host.address", "127.0.0.1");
        connector.setHost(address);
        connector.setPort(HostSettings.getInt("host.port", 0));
        server.addConnector(connector);
        connector.open();
        port = connector.getLocalPort();
        // Everything that asks the settings for the HTTP port gets the one bound here.
        System.setProperty("host.port", String.valueOf(port));

        PersistenceStore.loadSchema();
        Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();

        // The host hands each module service the DataObject of its own service entry; OSDService
        // reads nothing from it, and this host keeps no service table.
        osdService.synchronousCreate(null);
        osdService.handleSystem();
        osdService.handleOrg();
        osdService.synchronousStart();
        populateDriverVendorDetails();
        Thread asyncStart = new Thread(() -> {
            try {
                osdService.asynchronousStart();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "OSDService asynchronousStart failed", e);
            }
        }, "osd-service-async-start");
        asyncStart.setDaemon(true);
        asyncStart.start();

        context.setContextPath("/");
        File webapp = new File(HostSettings.get("host.webapp", "src/main/webapp")).getAbsoluteFile();
        context.setResourceBase(webapp.getPath());
        Map<String, String> servletPaths = addWebXmlServlets(context, new File(webapp, "WEB-INF" + File.separator + "web.xml"));

        ServletHolder api = new ServletHolder("emsapi", new ServletContainer(apiConfig(customerID)));
        File uploads = new File(HostSettings.serverHome(), "temp" + File.separator + "uploads");
        uploads.mkdirs();
        api.getRegistration().setMultipartConfig(new MultipartConfigElement(uploads.getPath()));
        context.addServlet(api, "/emsapi/*");
        context.addServlet(AgentWebSocketServlet.class, "/dcWebSocket/*");

        server.setHandler(context);
        server.setStopAtShutdown(false);
        server.start();

        String base = "http://" + address + ":" + port;
        LOGGER.log(Level.INFO, "OSD host listening on {0} (REST under {0}/emsapi/, servlets {1})", new Object[]{base, servletPaths});
        System.out.println("OSD host listening on " + base + " port " + port);
    }

    private void stopHost() {
        try {
            server.stop();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Stopping the HTTP server failed", e);
        }
        try {
            osdService.synchronousStop();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "OSDService synchronousStop failed", e);
        }
        osdService.synchronousDestroy();
        // Printed as well: at JVM exit the logging shutdown hook may already have closed the log.
        LOGGER.log(Level.INFO, "OSD host stopped");
        System.out.println("OSD host stopped");
    }

    /**
     * The driver vendor catalogue synced at start. Its download from the product's server is
     * refused here, so a metadata file placed at conf/OSDeployer/driverVendorMetaData.json stands
     * for the downloaded one: its checksum is recorded as a finished download records it.
     */
    private static void populateDriverVendorDetails() {
        String metaData = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "driverVendorMetaData.json";
        if (new File(metaData).isFile()) {
            OSDUtil.getInstance().updateOSDParameter("DRIVER_VENDOR_METADATA_JSON_CHECKSUM", ChecksumProvider.getInstance().GetSHA256CheckSum(metaData));
        }
        DriverUtil.getInstance().populateDriverVendorDetails();
    }

    /** Exactly the classes registered for EMSAPI, plus the host's filter, error mapper and JSON. */
    private static ResourceConfig apiConfig(Long customerID) {
        Set<Class<?>> registered = JerseyControllerLoader.getInstance().getControllerClasses(JerseyControllerLoader.FWProvider.EMSAPI);
        LOGGER.log(Level.INFO, "Serving {0} classes registered for EMSAPI", registered.size());
        ResourceConfig config = new ResourceConfig(registered);
        config.register(new HostRequestFilter(customerID));
        config.register(APIExceptionMapper.class);
        config.register(JacksonFeature.class);
        config.register(ObjectMapperResolver.class);
        config.register(com.adventnet.client.view.web.ViewsResource.class);
        config.register(HostPluginResource.class);
        return config;
    }

    /** Adds each servlet of web.xml at its url-patterns; returns servlet name to paths. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> addWebXmlServlets(ServletContextHandler context, File webXml) throws Exception {
        Map<String, String> paths = new LinkedHashMap<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(webXml);
        Map<String, ServletHolder> holders = new LinkedHashMap<>();
        NodeList servlets = doc.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            String name = text(servlet, "servlet-name");
            Class<? extends Servlet> servletClass = (Class<? extends Servlet>) Class.forName(text(servlet, "servlet-class"));
            holders.put(name, new ServletHolder(name, servletClass));
        }
        NodeList mappings = doc.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            Element mapping = (Element) mappings.item(i);
            String name = text(mapping, "servlet-name");
            ServletHolder holder = holders.get(name);
            if (holder == null) {
                throw new IllegalStateException("web.xml maps unknown servlet " + name);
            }
            NodeList patterns = mapping.getElementsByTagName("url-pattern");
            for (int j = 0; j < patterns.getLength(); j++) {
                String pattern = patterns.item(j).getTextContent().trim();
                context.addServlet(holder, pattern);
                paths.merge(name, pattern, (a, b) -> a + "," + b);
            }
        }
        return paths;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * The host's sign-in and customer filter: every request runs as the one administrator of the
     * one customer; the X-Customer property is the X-Customer header, or that customer's id when
     * the header is absent; the request thread's customer is set to it for the request.
     */
    @Provider
    @Priority(Priorities.AUTHENTICATION)
    public static final class HostRequestFilter implements ContainerRequestFilter, ContainerResponseFilter {

        private final Long customerID;

        HostRequestFilter(Long customerID) {
            this.customerID = customerID;
        }

        @Override
        public void filter(ContainerRequestContext request) throws IOException {
            String header = request.getHeaderString(CUSTOMER_PROPERTY);
            String customer = header == null || header.trim().isEmpty() ? String.valueOf(customerID) : header.trim();
            request.setProperty(CUSTOMER_PROPERTY, customer);
            CustomerInfoThreadLocal.setCustomerId(customer);
            User admin = new User(DMUserHandler.ADMIN_USER_ID, DMUserHandler.ADMIN_LOGIN_ID, DMUserHandler.ADMIN_LOGIN_NAME, customerID);
            boolean secure = request.getSecurityContext() != null && request.getSecurityContext().isSecure();
            request.setSecurityContext(new SecurityContext() {
                @Override
                public Principal getUserPrincipal() {
                    return admin;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return DMUserHandler.isUserInRole(admin.getLoginID(), role);
                }

                @Override
                public boolean isSecure() {
                    return secure;
                }

                @Override
                public String getAuthenticationScheme() {
                    return SecurityContext.BASIC_AUTH;
                }
            });
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            CustomerInfoThreadLocal.setCustomerId(null);
        }
    }

    /** An APIException becomes the error response of its code. */
    @Provider
    public static final class APIExceptionMapper implements ExceptionMapper<APIException> {
        @Override
        public Response toResponse(APIException exception) {
            return APIResponse.errorResponse(exception);
        }
    }

    /** Jackson for every +json type, writing the org.json values services put in maps as JSON. */
    @Provider
    public static final class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

        private final ObjectMapper mapper;

        public ObjectMapperResolver() {
            SimpleModule orgJson = new SimpleModule("org.json");
            orgJson.addSerializer(JSONObject.class, new StdSerializer<JSONObject>(JSONObject.class) {
                @Override
                public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeRawValue(value.toString());
                }
            });
            orgJson.addSerializer(JSONArray.class, new StdSerializer<JSONArray>(JSONArray.class) {
                @Override
                public void serialize(JSONArray value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeRawValue(value.toString());
                }
            });
            @SuppressWarnings("unchecked")
            Class<Object> nullClass = (Class<Object>) JSONObject.NULL.getClass();
            orgJson.addSerializer(nullClass, new StdSerializer<Object>(nullClass) {
                @Override
                public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeNull();
                }
            });
            orgJson.addDeserializer(JSONObject.class, new StdDeserializer<JSONObject>(JSONObject.class) {
                @Override
                public JSONObject deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    return new JSONObject(parser.readValueAsTree().toString());
                }
            });
            orgJson.addDeserializer(JSONArray.class, new StdDeserializer<JSONArray>(JSONArray.class) {
                @Override
                public JSONArray deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    return new JSONArray(parser.readValueAsTree().toString());
                }
            });
            mapper = new ObjectMapper();
            mapper.registerModule(orgJson);
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }
}
