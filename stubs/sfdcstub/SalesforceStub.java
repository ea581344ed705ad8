/*
 * Stand-in for the Salesforce SOAP partner API (urn:partner.soap.sforce.com, version 15), so that
 * the import task can run on this machine. It serves login, describeSObjects, upsert, query
 * ("select Id from X") and queryMore over HTTPS on localhost for the org described in a plain-text
 * file (stubs/org.txt), keeps the records in memory and prints each call and stored record.
 *
 * Start: java sfdcstub.SalesforceStub <port, 0 for any free one> [org file]
 */
package sfdcstub;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.DescribeSObjectsResponse_element;
import com.sforce.soap.partner.DescribeSObjects_element;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.Login_element;
import com.sforce.soap.partner.QueryMoreResponse_element;
import com.sforce.soap.partner.QueryMore_element;
import com.sforce.soap.partner.QueryResponse_element;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.Query_element;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UpsertResponse_element;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.Upsert_element;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidQueryLocatorFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.soap.partner.fault.MalformedQueryFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;

public class SalesforceStub {

	private static final String NS = "urn:partner.soap.sforce.com";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String PATH = "/services/Soap/u/15";
	private static final String KEYSTORE = "stubs/localhost.p12";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	/**
	 * Query results come in pages of 2 rows, far fewer than Salesforce returns per page, so
	 * queryMore is reached with only a few records.
	 */
	private static final int PAGE_SIZE = 2;

	private final TypeMapper mapper = new TypeMapper();
	private final Map<String, DescribeSObjectResult> objects = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
	private final Map<String, List<SObject>> cursors = new HashMap<>();
	private final String sessionId = UUID.randomUUID().toString();
	private String user;
	private String secret;
	private int lastId = 1000;
	private HttpsServer server;

	/**
	 * Reads the org: "user NAME", "password PASSWORD+TOKEN", "object NAME IDPREFIX",
	 * "field NAME TYPE [create] [update] [nillable] [externalId] [ref=OBJECT rel=RELATIONSHIP]"
	 * for the object above it, and "record OBJECT FIELD=VALUE ..." for records it already holds.
	 */
	public SalesforceStub(Path orgFile) throws IOException {
		DescribeSObjectResult object = null;
		for (String line : Files.readAllLines(orgFile)) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "user": user = w[1]; break;
			case "password": secret = w[1]; break;
			case "object":
				object = new DescribeSObjectResult();
				object.setName(w[1]);
				object.setKeyPrefix(w[2]);
				object.setFields(new Field[0]);
				objects.put(w[1], object);
				records.put(w[1], new ArrayList<>());
				break;
			case "field":
				Field f = new Field();
				f.setName(w[1]);
				f.setType(FieldType.valueOf(w[2].matches("boolean|int|double") ? "_" + w[2] : w[2]));
				for (String flag : Arrays.asList(w).subList(3, w.length)) {
					f.setCreateable(f.isCreateable() || flag.equals("create"));
					f.setUpdateable(f.isUpdateable() || flag.equals("update"));
					f.setNillable(f.isNillable() || flag.equals("nillable"));
					f.setExternalId(f.isExternalId() || flag.equals("externalId"));
					if (flag.startsWith("ref=")) {
						f.setReferenceTo(new String[] {flag.substring(4)});
					}
					if (flag.startsWith("rel=")) {
						f.setRelationshipName(flag.substring(4));
					}
				}
				Field[] fields = Arrays.copyOf(object.getFields(), object.getFields().length + 1);
				fields[fields.length - 1] = f;
				object.setFields(fields);
				break;
			case "record":
				Map<String, Object> record = new LinkedHashMap<>();
				for (String value : Arrays.asList(w).subList(2, w.length)) {
					String[] pair = value.split("=", 2);
					record.put(pair[0], pair[1]);
				}
				records.get(w[1]).add(record);
				break;
			}
		}
	}

	/**
	 * Starts serving on localhost and returns the port.
	 */
	public int start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(PATH, this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The records that the org holds now, each a map of field name to value.
	 */
	public List<Map<String, Object>> getRecords(String object) {
		return records.get(object);
	}

	/**
	 * The SessionHeader of a request is never read, so any call is served whatever session id it
	 * carries, or with none and no prior login, where Salesforce rejects an invalid session.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String op = null;
		XMLizable response;
		try {
			InputStream body = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = new GZIPInputStream(body);
			}
			XmlInputStream in = new XmlInputStream();
			in.setInput(body, "UTF-8");
			in.nextTag();
			while (!(ENV.equals(in.getNamespace()) && "Body".equals(in.getName()) && in.getEventType() == XmlInputStream.START_TAG)) {
				in.next();
			}
			in.peekTag();
			op = in.getName();
			System.out.println("call " + op);
			switch (op) {
			case "login": response = login(load(new Login_element(), in)); break;
			case "describeSObjects": response = describe(load(new DescribeSObjects_element(), in)); break;
			case "upsert": response = upsert(load(new Upsert_element(), in)); break;
			case "query": response = query(load(new Query_element(), in)); break;
			case "queryMore": response = queryMore(load(new QueryMore_element(), in)); break;
			default: throw fault(new ApiFault(), ExceptionCode.UNKNOWN_EXCEPTION, "Unsupported call " + op);
			}
		} catch (ApiFault fault) {
			System.out.println("fault " + fault.getExceptionMessage());
			status = 500;
			response = fault;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, 0);
		XmlOutputStream out = new XmlOutputStream(exchange.getResponseBody(), false);
		out.startDocument();
		out.setPrefix("soapenv", ENV);
		out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
		out.setPrefix("sf", "urn:fault.partner.soap.sforce.com");
		out.setPrefix("p", NS);
		out.setPrefix("so", "urn:sobject.partner.soap.sforce.com");
		out.writeStartTag(ENV, "Envelope");
		out.writeStartTag(ENV, "Body");
		if (response instanceof ApiFault) {
			ApiFault fault = (ApiFault) response;
			out.writeStartTag(ENV, "Fault");
			out.writeStringElement(null, "faultcode", "sf:" + fault.getExceptionCode());
			out.writeStringElement(null, "faultstring", fault.getExceptionMessage());
			out.writeStartTag(null, "detail");
			fault.write(new QName("urn:fault.partner.soap.sforce.com", "fault"), out, mapper);
			out.writeEndTag(null, "detail");
			out.writeEndTag(ENV, "Fault");
		}
		else {
			response.write(new QName(NS, op + "Response"), out, mapper);
		}
		out.writeEndTag(ENV, "Body");
		out.writeEndTag(ENV, "Envelope");
		out.endDocument();
		out.close();
	}

	private <T extends XMLizable> T load(T element, XmlInputStream in) throws Exception {
		element.load(in, mapper);
		return element;
	}

	private static ApiFault fault(ApiFault fault, ExceptionCode code, String message) {
		fault.setExceptionCode(code);
		fault.setExceptionMessage(message);
		return fault;
	}

	private XMLizable login(Login_element login) throws ApiFault {
		if (!Objects.equals(user, login.getUsername()) || !Objects.equals(secret, login.getPassword())) {
			throw fault(new LoginFault(), ExceptionCode.INVALID_LOGIN,
					"Invalid username, password, security token; or user locked out.");
		}
		LoginResult result = new LoginResult();
		result.setServerUrl("https://localhost:" + server.getAddress().getPort() + PATH + "/00D000000000001");
		result.setSessionId(sessionId);
		LoginResponse_element response = new LoginResponse_element();
		response.setResult(result);
		return response;
	}

	/**
	 * Results carry only the name, key prefix and fields read from the org file. Every other
	 * describe property, such as whether the object is createable or queryable, stays at its
	 * default, unlike Salesforce.
	 */
	private XMLizable describe(DescribeSObjects_element describe) throws ApiFault {
		List<DescribeSObjectResult> results = new ArrayList<>();
		for (String name : describe.getSObjectType()) {
			if (!objects.containsKey(name)) {
				throw fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE,
						"sObject type '" + name + "' is not supported.");
			}
			results.add(objects.get(name));
		}
		DescribeSObjectsResponse_element response = new DescribeSObjectsResponse_element();
		response.setResult(results.toArray(new DescribeSObjectResult[0]));
		return response;
	}

	private Map<String, Object> find(String object, String field, Object value) {
		for (Map<String, Object> record : records.get(object)) {
			if (value != null && value.equals(record.get(field))) {
				return record;
			}
		}
		return null;
	}

	private Field relationship(String object, String relationshipName) {
		for (Field f : objects.get(object).getFields()) {
			if (relationshipName.equals(f.getRelationshipName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Values are stored as sent: the createable, updateable and nillable flags read from the org
	 * file are never checked here, though Salesforce rejects a field the user cannot create or
	 * update.
	 */
	private XMLizable upsert(Upsert_element upsert) {
		String externalId = upsert.getExternalIDFieldName();
		List<UpsertResult> results = new ArrayList<>();
		for (SObject sob : upsert.getSObjects()) {
			UpsertResult result = new UpsertResult();
			results.add(result);
			String type = sob.getType();
			Map<String, Object> values = new LinkedHashMap<>();
			for (Iterator<XmlObject> it = sob.getChildren(); it.hasNext();) {
				XmlObject child = it.next();
				String name = child.getName().getLocalPart();
				if (child.hasChildren()) {
					// a parent reference: the parent record is found by its external id value
					String parentType = (String) child.getField("type");
					Map<String, Object> parent = find(parentType, externalId, child.getField(externalId));
					if (parent == null) {
						Error error = new Error();
						error.setStatusCode(StatusCode.INVALID_FIELD);
						error.setMessage("Foreign key external ID: " + child.getField(externalId)
								+ " not found for field " + externalId + " in entity " + parentType);
						result.setErrors(new Error[] {error});
						System.out.println("rejected " + type + ": " + error.getMessage());
						break;
					}
					values.put(relationship(type, name).getName(), parent.get("Id"));
				}
				else if (!name.equals("type")) {
					values.put(name, child.getValue());
				}
			}
			if (result.getErrors().length > 0) {
				continue;
			}
			Map<String, Object> record = find(type, externalId, values.get(externalId));
			result.setCreated(record == null);
			if (record == null) {
				record = new LinkedHashMap<>();
				// Ids here always end in AAA, where Salesforce derives the last three characters
				// of an 18-character id from the case of the first fifteen.
				record.put("Id", objects.get(type).getKeyPrefix() + String.format("%012dAAA", ++lastId));
				records.get(type).add(record);
			}
			record.putAll(values);
			result.setId((String) record.get("Id"));
			result.setSuccess(true);
			System.out.println((result.isCreated() ? "created " : "updated ") + type + " " + record);
		}
		UpsertResponse_element response = new UpsertResponse_element();
		response.setResult(results.toArray(new UpsertResult[0]));
		return response;
	}

	private XMLizable query(Query_element query) throws ApiFault {
		// Only a bare select Id from a known object is accepted. Any other SOQL, such as a field
		// list or a where clause, gets a malformed-query fault, unlike Salesforce.
		Matcher m = Pattern.compile("select Id from (\\w+)", Pattern.CASE_INSENSITIVE).matcher(query.getQueryString().trim());
		if (!m.matches() || !objects.containsKey(m.group(1))) {
			throw fault(new MalformedQueryFault(), ExceptionCode.MALFORMED_QUERY,
					"Only select Id from a known object is served: " + query.getQueryString());
		}
		List<SObject> rows = new ArrayList<>();
		for (Map<String, Object> record : records.get(m.group(1))) {
			SObject row = new SObject();
			row.setType(m.group(1));
			row.setId((String) record.get("Id"));
			rows.add(row);
		}
		QueryResponse_element response = new QueryResponse_element();
		response.setResult(page(rows));
		return response;
	}

	private XMLizable queryMore(QueryMore_element queryMore) throws ApiFault {
		List<SObject> rows = cursors.remove(queryMore.getQueryLocator());
		if (rows == null) {
			throw fault(new InvalidQueryLocatorFault(), ExceptionCode.INVALID_QUERY_LOCATOR,
					"invalid query locator " + queryMore.getQueryLocator());
		}
		QueryMoreResponse_element response = new QueryMoreResponse_element();
		response.setResult(page(rows));
		return response;
	}

	/**
	 * The first PAGE_SIZE rows; the rest are kept for queryMore under a new query locator.
	 */
	private QueryResult page(List<SObject> rows) {
		QueryResult result = new QueryResult();
		result.setSize(rows.size());
		result.setRecords(rows.subList(0, Math.min(PAGE_SIZE, rows.size())).toArray(new SObject[0]));
		result.setDone(rows.size() <= PAGE_SIZE);
		if (!result.isDone()) {
			String locator = "01g" + UUID.randomUUID();
			cursors.put(locator, rows.subList(PAGE_SIZE, rows.size()));
			result.setQueryLocator(locator);
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		SalesforceStub stub = new SalesforceStub(Paths.get(args.length > 1 ? args[1] : "stubs/org.txt"));
		System.out.println("Salesforce stand-in serving https://localhost:" + stub.start(Integer.parseInt(args[0])) + PATH);
	}
}
