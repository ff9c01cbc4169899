/*
 * Tests AliyunOSS against OssServer, a local server that answers like OSS. Each test builds the
 * module on a Robolectric activity and writes 100,000 seeded random bytes as photo.bin in the
 * app's files folder. Answers may come on other threads, so the callback puts each one on a
 * blocking queue that next() waits on. A client must be initialised first, and download and delete
 * tests upload the object before using it.
 */
package com.dorrobex.aliyunoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import ossstub.OssServer;

@RunWith(RobolectricTestRunner.class)
public class AliyunOSSTest {
    private OssServer oss;
    private Activity activity;
    private UZWebView webView;
    private AliyunOSS module;
    /**
     * Each entry is {ret, err} from one callback.
     */
    private final BlockingQueue<JSONObject[]> answers = new LinkedBlockingQueue<>();
    private final byte[] data = new byte[100_000];

    @Before
    public void setUp() throws Exception {
        oss = new OssServer(0, "test-id", "test-secret");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity, new AppInfo(new File("example/widget")));
        module = new AliyunOSS(webView);
        // Seed 7 gives the same bytes in every run.
        new Random(7).nextBytes(data);
        Files.write(new File(activity.getFilesDir(), "photo.bin").toPath(), data);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server after each test.
        oss.server.shutdown();
    }

    private UZModuleContext args(String json) throws Exception {
        // The cast means a ret that is not a JSONObject fails the test.
        return new UZModuleContext(json, webView, (ret, err) -> answers.add(new JSONObject[] {(JSONObject) ret, err}));
    }

    private JSONObject[] next() throws Exception {
        // poll gives null after 20 seconds, so a missing callback fails the test instead of
        // hanging it.
        JSONObject[] answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue("no callback", answer != null);
        return answer;
    }

    private void init(String secret) throws Exception {
        module.jsmethod_initOSSClient(args("{accessKeyId: 'test-id', accessKeySecret: '" + secret + "', endpoint: '" + oss.url() + "'}"));
        assertTrue(next()[0].getBoolean("status"));
    }

    /** Skips the progress events and gives the last answer: the completion or the error. */
    private JSONObject[] finalAnswer(int[] lastProgress) throws Exception {
        JSONObject[] answer = next();
        // Progress events carry a progress key; an error answer has a null ret, which also ends
        // the loop. The one-element array acts as an out parameter for the last percentage.
        while (answer[0] != null && answer[0].has("progress")) {
            lastProgress[0] = answer[0].getInt("progress");
            answer = next();
        }
        return answer;
    }

    private JSONObject[] upload(int[] lastProgress) throws Exception {
        module.jsmethod_upload(args("{bucketName: 'photos', objectKey: 'p/photo.bin', file: 'fs://photo.bin'}"));
        return finalAnswer(lastProgress);
    }

    @Test
    public void initWithKeyPairSignsLaterCalls() throws Exception {
        init("test-secret");
        module.jsmethod_deleteObject(args("{bucketName: 'photos', objectKey: 'p/photo.bin'}"));
        assertTrue(next()[0].getBoolean("status"));
    }

    @Test
    public void initWithServerUrlSignsThroughTheServer() throws Exception {
        module.jsmethod_initOSSClient(args("{serverUrl: '" + oss.url() + "/sign', endpoint: '" + oss.url() + "'}"));
        assertTrue(next()[0].getBoolean("status"));
        assertEquals("complete", upload(new int[1])[0].getString("oper"));
        // takeRequest gives the first recorded request, so the signing request came before the
        // upload.
        assertEquals("/sign", oss.server.takeRequest().getPath());
    }

    @Test
    public void uploadReportsProgressThenTheEtag() throws Exception {
        init("test-secret");
        int[] progress = new int[1];
        JSONObject[] answer = upload(progress);
        assertEquals(100, progress[0]);
        assertNull(answer[1]);
        assertEquals("complete", answer[0].getString("oper"));
        // The etag must be the MD5 of the data as 32 upper-case hex digits; BigInteger(1, ...)
        // reads the digest as positive, and %032X pads it with leading zeros.
        assertEquals(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))),
                answer[0].getString("etag"));
        assertFalse(answer[0].getString("requestId").isEmpty());
    }

    @Test
    public void downloadSavesTheObjectWithProcess() throws Exception {
        init("test-secret");
        upload(new int[1]);
        int[] progress = new int[1];
        module.jsmethod_download(args("{bucketName: 'photos', objectKey: 'p/photo.bin', saveFileName: 'fs://copy.bin', process: 'image/resize,w_100'}"));
        JSONObject ret = finalAnswer(progress)[0];
        assertEquals(100, progress[0]);
        assertEquals("complete", ret.getString("oper"));
        assertEquals(data.length, ret.getInt("contentLength"));
        assertArrayEquals(data, Files.readAllBytes(new File(activity.getFilesDir(), "copy.bin").toPath()));
        assertEquals(ret.getString("path"), new File(activity.getFilesDir(), "copy.bin").getPath());
        // The first recorded request is the upload, which is skipped.
        oss.server.takeRequest();
        // The comma of the process value is sent as %2C in the query.
        assertEquals("/photos/p/photo.bin?x-oss-process=image/resize%2Cw_100", oss.server.takeRequest().getPath());
    }

    @Test
    public void aBrokenDownloadAnswersTheErrorAndClosesTheFile() throws Exception {
        init("test-secret");
        upload(new int[1]);
        oss.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Uses the server's own answer but drops the connection partway through the body.
                return oss.dispatch(request).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        module.jsmethod_download(args("{bucketName: 'photos', objectKey: 'p/photo.bin', saveFileName: 'fs://cut.bin'}"));
        assertEquals(-1, finalAnswer(new int[1])[1].getInt("code"));
        // Reads /proc/self/fd, which Linux provides, to check that no open descriptor of this
        // process still points at cut.bin; a descriptor that closes during the scan throws
        // IOException and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().endsWith("/cut.bin"));
            } catch (IOException gone) {
            }
        }
    }

    @Test
    public void deleteRemovesTheObject() throws Exception {
        init("test-secret");
        upload(new int[1]);
        module.jsmethod_deleteObject(args("{bucketName: 'photos', objectKey: 'p/photo.bin'}"));
        assertTrue(next()[0].getBoolean("status"));
        module.jsmethod_download(args("{bucketName: 'photos', objectKey: 'p/photo.bin', saveFileName: 'fs://gone.bin'}"));
        JSONObject err = next()[1];
        // After the delete, the download fails with the server's NoSuchKey code.
        assertEquals("NoSuchKey", err.getString("code"));
        assertEquals("127.0.0.1", err.getString("hostId"));
    }

    @Test
    public void failuresAnswerWithTheirErrors() throws Exception {
        // A wrong secret makes the server reject the signature; the error carries code, msg,
        // requestId and hostId, and ret is null.
        init("wrong-secret");
        JSONObject[] answer = upload(new int[1]);
        assertNull(answer[0]);
        assertEquals("SignatureDoesNotMatch", answer[1].getString("code"));
        assertFalse(answer[1].getString("msg").isEmpty());
        assertFalse(answer[1].getString("requestId").isEmpty());
        assertEquals("127.0.0.1", answer[1].getString("hostId"));
        module.jsmethod_deleteObject(args("{bucketName: 'photos', objectKey: 'p/photo.bin'}"));
        // A failed delete answers through ret, with status false.
        assertFalse(next()[0].getBoolean("status"));

        int closedPort;
        // The socket is closed again at once, so nothing listens on that port and connecting
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        module.jsmethod_initOSSClient(args("{accessKeyId: 'test-id', accessKeySecret: 'test-secret', endpoint: 'http://127.0.0.1:" + closedPort + "'}"));
        // Initialising connects to nothing, so it succeeds even with an endpoint that cannot be
        // reached.
        assertTrue(next()[0].getBoolean("status"));
        answer = upload(new int[1]);
        assertNull(answer[0]);
        // A connection failure gives an error holding msg alone.
        assertEquals(1, answer[1].length());
        assertFalse(answer[1].getString("msg").isEmpty());
    }
}
