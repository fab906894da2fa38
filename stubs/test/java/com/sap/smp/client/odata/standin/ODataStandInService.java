// Stand-in (test): part of ODataStandInService, an OData V2 service on 127.0.0.1 that stands in for
// the OData producer the online store talks to, in its tests; served by Apache Olingo V2.
package com.sap.smp.client.odata.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.olingo.odata2.annotation.processor.core.ListsProcessor;
import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationInMemoryDs;
import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationValueAccess;
import org.apache.olingo.odata2.annotation.processor.core.datasource.DataStore;
import org.apache.olingo.odata2.annotation.processor.core.edm.AnnotationEdmProvider;
import org.apache.olingo.odata2.api.ODataCallback;
import org.apache.olingo.odata2.api.ODataService;
import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.api.commons.ODataHttpMethod;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.exception.ODataMessageException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataErrorCallback;
import org.apache.olingo.odata2.api.processor.ODataErrorContext;
import org.apache.olingo.odata2.api.processor.ODataRequest;
import org.apache.olingo.odata2.api.processor.ODataResponse;
import org.apache.olingo.odata2.api.rt.RuntimeDelegate;
import org.apache.olingo.odata2.api.uri.PathSegment;
import org.apache.olingo.odata2.core.ODataContextImpl;
import org.apache.olingo.odata2.core.ODataPathSegmentImpl;
import org.apache.olingo.odata2.core.ODataRequestHandler;
import org.apache.olingo.odata2.core.PathInfoImpl;
import org.apache.olingo.odata2.core.commons.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in (test): an OData V2 service on 127.0.0.1 for the tests of the online store, in place
 * of a real OData producer. Apache Olingo V2 (annotation processor, in-memory data) serves it
 * behind the JDK's HttpServer: $metadata, Atom and JSON ($format or Accept), $batch, media
 * resources, $links, and the function imports TotalAmount?CustomerID=n (the sum of that customer's
 * order amounts) and CustomerOrders?CustomerID=n (that customer's orders). Requests change the
 * data, which each started service keeps for itself.
 * <p>
 * Start: {@code String base = ODataStandInService.start();} gives e.g.
 * "http://127.0.0.1:40123/service" (no trailing slash); {@code ODataStandInService.stop(base)} ends
 * it. Seed data: Customers 1 "Ann" (orders 1, 2) and 2 "Bob" (order 3), SalesOrders 1 (10.5),
 * 2 (20.0), 3 (7.25), Photos 1 "Logo" (image/png, 4 bytes).
 */
public final class ODataStandInService {

    private static final String PATH = "/service";
    private static final Map<String, HttpServer> servers = new HashMap<String, HttpServer>();

    private ODataStandInService() {
    }

    /**
     * Starts a service with fresh seed data on a free port and returns its base URL.
     */
    public static synchronized String start() throws Exception {
        List<Class<?>> model = Arrays.<Class<?>>asList(StandInModel.Customer.class, StandInModel.SalesOrder.class,
                StandInModel.Photo.class);
        final AnnotationInMemoryDs dataSource = new AnnotationInMemoryDs(model, false);
        seed(dataSource);
        final FunctionDataSource functions = new FunctionDataSource(dataSource);
        final StandInEdmProvider edmProvider = new StandInEdmProvider(new AnnotationEdmProvider(model));
        final ODataServiceFactory factory = new ODataServiceFactory() {
            @Override
            public ODataService createService(ODataContext context) throws ODataException {
                // A processor keeps the context of its request, so each request gets its own.
                return RuntimeDelegate.createODataSingleProcessorService(edmProvider,
                        new ListsProcessor(functions, new AnnotationValueAccess()));
            }

            /** Each error names its Olingo message key as its code, e.g. "ODataNotFoundException.ENTITY". */
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ODataCallback> T getCallback(Class<T> type) {
                if (!ODataErrorCallback.class.equals(type)) {
                    return null;
                }
                return (T) new ODataErrorCallback() {
                    @Override
                    public ODataResponse handleError(ODataErrorContext context) {
                        if (context.getErrorCode() == null && context.getException() instanceof ODataMessageException) {
                            String key = ((ODataMessageException) context.getException()).getMessageReference().getKey();
                            context.setErrorCode(key.substring(key.lastIndexOf('.', key.lastIndexOf('.') - 1) + 1));
                        }
                        return EntityProvider.writeErrorDocument(context);
                    }
                };
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, factory, base);
                } catch (Exception e) {
                    e.printStackTrace();
                    byte[] text = String.valueOf(e).getBytes("UTF-8");
                    exchange.sendResponseHeaders(500, text.length);
                    exchange.getResponseBody().write(text);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        servers.put(base, server);
        return base;
    }

    public static synchronized void stop(String base) {
        HttpServer server = servers.remove(base);
        if (server != null) {
            server.stop(0);
        }
    }

    private static void seed(AnnotationInMemoryDs dataSource) throws Exception {
        DataStore<StandInModel.Customer> customers = dataSource.getDataStore(StandInModel.Customer.class);
        DataStore<StandInModel.SalesOrder> orders = dataSource.getDataStore(StandInModel.SalesOrder.class);
        String[] names = {"Ann", "Bob"};
        double[] amounts = {10.5, 20.0, 7.25};
        int[] owner = {0, 0, 1};
        List<StandInModel.Customer> made = new ArrayList<StandInModel.Customer>();
        for (int i = 0; i < names.length; i++) {
            StandInModel.Customer customer = new StandInModel.Customer();
            customer.CustomerID = i + 1;
            customer.Name = names[i];
            made.add(customers.create(customer));
        }
        for (int i = 0; i < amounts.length; i++) {
            StandInModel.SalesOrder order = new StandInModel.SalesOrder();
            order.OrderID = i + 1;
            order.Amount = amounts[i];
            order.customer = made.get(owner[i]);
            made.get(owner[i]).orders.add(orders.create(order));
        }
        StandInModel.Photo photo = new StandInModel.Photo();
        photo.PhotoID = 1;
        photo.Title = "Logo";
        photo.mimeType = "image/png";
        photo.content = new byte[] {(byte) 0x89, 'P', 'N', 'G'};
        dataSource.getDataStore(StandInModel.Photo.class).create(photo);
    }

    /**
     * Hands one HTTP exchange to Olingo, as a servlet container would.
     */
    private static void serve(HttpExchange exchange, ODataServiceFactory factory, String base) throws Exception {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        // HTTP tunnelling: a POST may carry the real method (MERGE, PATCH, PUT, DELETE).
        String tunnelled = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
        // Only the X-HTTP-Method header is read here, and only on a POST; Olingo's own
        // ODataServlet also takes the tunnelled method from X-HTTP-Method-Override.
        if ("POST".equals(method) && tunnelled != null) {
            method = tunnelled.toUpperCase(Locale.ROOT);
        }
        List<PathSegment> segments = new ArrayList<PathSegment>();
        for (String segment : uri.getPath().substring(PATH.length()).split("/")) {
            if (segment.length() > 0) {
                // Every segment gets an empty map of matrix parameters in this stub, so any text
                // after a ';' stays part of the segment, whereas Olingo's servlet splits such
                // parameters off into that map.
                segments.add(new ODataPathSegmentImpl(segment, Collections.<String, List<String>>emptyMap()));
            }
        }
        PathInfoImpl pathInfo = new PathInfoImpl();
        pathInfo.setServiceRoot(new URI(base + "/"));
        pathInfo.setPrecedingPathSegment(Collections.<PathSegment>emptyList());
        pathInfo.setODataPathSegment(segments);
        pathInfo.setRequestUri(new URI(base.substring(0, base.length() - PATH.length()) + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));

        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!query.containsKey(name)) {
                    query.put(name, new ArrayList<String>());
                }
                query.get(name).add(value);
            }
        }
        List<String> accept = new ArrayList<String>();
        String acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        if (acceptHeader != null) {
            for (String type : acceptHeader.split(",")) {
                accept.add(type.trim());
            }
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // Accept-Language is ignored in this stub: the list of acceptable languages passed below
        // is always empty, whereas Olingo's servlet fills it from that header.
        ODataRequest request = ODataRequest.method(ODataHttpMethod.valueOf(method))
                .httpMethod(method)
                .contentType(contentType == null || contentType.isEmpty() ? "application/octet-stream"
                        : ContentType.create(contentType).toContentTypeString())
                .acceptHeaders(accept)
                .acceptableLanguages(new ArrayList<Locale>())
                .pathInfo(pathInfo)
                .allQueryParameters(query)
                .requestHeaders(exchange.getRequestHeaders())
                .body(exchange.getRequestBody())
                .build();
        ODataContextImpl context = new ODataContextImpl(request, factory);
        ODataService service = factory.createService(context);
        context.setService(service);
        service.getProcessor().setContext(context);
        ODataResponse response = new ODataRequestHandler(factory, service, context).handle(request);

        byte[] body = read(response.getEntity());
        for (String name : response.getHeaderNames()) {
            exchange.getResponseHeaders().add(name, response.getHeader(name));
        }
        int status = response.getStatus().getStatusCode();
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
    }

    private static byte[] read(Object entity) throws IOException {
        if (entity == null) {
            return new byte[0];
        } else if (entity instanceof String) {
            return ((String) entity).getBytes("UTF-8");
        } else if (entity instanceof byte[]) {
            return (byte[]) entity;
        }
        InputStream in = (InputStream) entity;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
