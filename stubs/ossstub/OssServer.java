// Small working stand-in for the OSS service (path-style PUT, GET and DELETE of objects, each
// request's signature checked against one key pair) and for the app's signing server (POST
// /sign with signContent=...). x-oss-process is accepted and the object is served unchanged:
// image processing is not rebuilt.
package ossstub;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class OssServer extends Dispatcher {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    public final MockWebServer server = new MockWebServer();

    public OssServer(int port, String accessKeyId, String accessKeySecret) throws Exception {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
    }

    /** The endpoint, e.g. http://127.0.0.1:8090; the signing server is at its path /sign. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public static void main(String[] args) throws Exception {
        OssServer oss = new OssServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OSS stand-in at " + oss.url() + ", signing server at " + oss.url() + "/sign");
    }

    private String sign(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA1"));
        return "OSS " + accessKeyId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes("UTF-8")));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            if (url.encodedPath().equals("/sign")) {
                String body = request.getBody().readUtf8();
                return new MockResponse().setBody(sign(URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8")));
            }
            String resource = "/" + String.join("/", url.pathSegments());
            String process = url.queryParameter("x-oss-process");
            Headers headers = request.getHeaders();
            StringBuilder toSign = new StringBuilder(request.getMethod() + "\n");
            for (String name : new String[] {"Content-MD5", "Content-Type", "Date"}) {
                toSign.append(headers.get(name) == null ? "" : headers.get(name)).append("\n");
            }
            TreeMap<String, String> ossHeaders = new TreeMap<>();
            for (String name : headers.names()) {
                if (name.toLowerCase().startsWith("x-oss-")) {
                    ossHeaders.put(name.toLowerCase(), headers.get(name));
                }
            }
            for (Map.Entry<String, String> h : ossHeaders.entrySet()) {
                toSign.append(h.getKey()).append(":").append(h.getValue()).append("\n");
            }
            // Only x-oss-process is added to the signed resource, while OSS also signs other
            // subresources such as acl, so a signature over those would not match here.
            toSign.append(resource).append(process == null ? "" : "?x-oss-process=" + process);
            // Unlike OSS, this stub does not reject a Date header far from its clock, and it does
            // not check Content-MD5 against the body.
            if (!sign(toSign.toString()).equals(headers.get("Authorization"))) {
                return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            }
            switch (request.getMethod()) {
                case "PUT":
                    byte[] data = request.getBody().readByteArray();
                    objects.put(resource, data);
                    String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
                    return ok(200).setHeader("ETag", "\"" + md5 + "\"");
                case "GET":
                    byte[] object = objects.get(resource);
                    if (object == null) {
                        return error(404, "NoSuchKey", "The specified key does not exist.");
                    }
                    // Real OSS answers with the Content-Type stored at upload, but this stub keeps
                    // no object metadata and always sends application/octet-stream.
                    return ok(200).setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(object));
                case "DELETE":
                    objects.remove(resource);
                    return ok(204);
                default:
                    return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (Exception e) {
            return error(500, "InternalError", String.valueOf(e));
        }
    }

    private static MockResponse ok(int code) {
        return new MockResponse().setResponseCode(code).setHeader("x-oss-request-id", UUID.randomUUID().toString());
    }

    private static MockResponse error(int code, String errorCode, String message) {
        String requestId = UUID.randomUUID().toString();
        return new MockResponse().setResponseCode(code).setHeader("x-oss-request-id", requestId)
                .setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + errorCode + "</Code><Message>"
                        + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }
}
