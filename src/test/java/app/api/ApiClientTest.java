/*
 * Drives the real ApiClient against the shared BackendServer and checks that parameters arrive,
 * replies are parsed, upload progress is reported and failures reach onError. Asynchronous calls
 * go through send, which pumps the main looper until the callback records a function name. The
 * blocking post and the static getText are checked directly. Tests that change ApiClient.baseUrl
 * or the backend's stored files put them back in finally blocks, because later tests use the same
 * backend.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.network.common.ApiCallback;
import com.app.network.common.UploadPart;
import com.beldario.captain.AppTestCase;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.ServerResponse;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiClientTest extends AppTestCase {

    /**
     * Records what the client reports. The fields are volatile and progress is a copy-on-write
     * list because replies arrive on ApiClient's threads while the test thread reads them.
     */
    public static class Replies implements ApiCallback {
        public volatile ApiResponse success;
        public volatile ServerResponse error;
        public volatile String function;
        public final List<Integer> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(ApiResponse response, String function) {
            this.function = function;
            success = response;
        }

        @Override
        public void onError(ServerResponse response, String function) {
            this.function = function;
            error = response;
        }

        @Override
        public void onProgress(int progress, String function) {
            this.progress.add(progress);
        }
    }

    private Replies send(String token, String function, Map<String, String> params, ArrayList<UploadPart> files) {
        Replies replies = new Replies();
        new ApiClient(replies, token).postAsync("Drivers", function, params, files);
        // Both onSuccess and onError set function, so send returns on either outcome, and the
        // assert then checks that the reply names the function that was called.
        waitFor(() -> replies.function != null);
        assertEquals(function, replies.function);
        return replies;
    }

    private Map<String, String> signIn(String mobile) {
        return params("MobileNumber", mobile, "DeviceId", "d", "Channel", "sms", "Locale", "en");
    }

    @Test
    public void paramsReachTheBackendAndTheReplyIsParsed() {
        String mobile = newMobileNumber();
        Replies replies = send(null, "SignIn", signIn(mobile), null);
        assertNull(replies.error);
        assertEquals(1, replies.success.getCode());
        assertEquals(mobile, replies.success.getValue().get("MobileNumber"));
        // A call without files reports no progress at all.
        assertTrue(replies.progress.isEmpty());
    }

    @Test
    public void fileProgressIsAPercentOfAllFiles() throws Exception {
        String uid = signedInDriver(true, false, false).getUid();
        Replies replies = send(new SessionPreferences(context).getSessionToken(), "UploadDocuments", params("Uid", uid), documentParts());
        assertNotNull(replies.success);
        // A -4 code still arrives through onSuccess, so a parsed reply counts as a success at this
        // level whatever its code is.
        assertEquals(-4, replies.success.getCode());
        // Three document parts give three strictly rising reports that end at 100, so progress
        // counts across all files instead of restarting for each file.
        assertEquals(3, replies.progress.size());
        assertTrue(replies.progress.get(0) < replies.progress.get(1) && replies.progress.get(1) < replies.progress.get(2));
        assertEquals(100, (int) replies.progress.get(2));
    }

    @Test
    public void nonOkReplyAndBadBodyReachOnError() {
        Replies refused = send("unknown", "Start", params("Uid", "u"), null);
        assertNull(refused.success);
        // A non-OK HTTP status reaches onError with the status code and the body text.
        assertEquals(401, refused.error.getStatusCode());
        assertTrue(refused.error.getResult().contains("Unknown token"));

        // A 200 reply that is not JSON: a stored file served where the API is asked
        backend.files.put("bad/Api/Drivers/SignIn", "<html>Bad gateway</html>".getBytes(StandardCharsets.UTF_8));
        // With the base URL under /Files/bad, the SignIn path resolves to the stored HTML file, so
        // the server answers 200 with a body that is not JSON.
        ApiClient.baseUrl = backend.baseUrl() + "/Files/bad";
        try {
            Replies bad = send(null, "SignIn", signIn(newMobileNumber()), null);
            assertNull(bad.success);
            // A 200 reply that cannot be parsed is reported as status -1 with an empty result.
            assertEquals(-1, bad.error.getStatusCode());
            assertEquals("", bad.error.getResult());
        } finally {
            ApiClient.baseUrl = backend.baseUrl();
            backend.files.remove("bad/Api/Drivers/SignIn");
        }
    }

    @Test
    public void multipartWithNothingToSendGivesMinusOne() {
        // With no parameters and no parts, postMultipart returns status -1 and an empty result.
        ServerResponse response = new ApiClient(null, null).postMultipart(backend.baseUrl() + "/Api/Drivers/SignIn",
                new HashMap<>(), new ArrayList<>(), "SignIn");
        assertEquals(-1, response.getStatusCode());
        assertEquals("", response.getResult());
    }

    @Test
    public void postBlocksForTheReplyAndGetTextReadsAFile() throws Exception {
        ApiClient client = new ApiClient(null, null);
        assertEquals(1, client.post("Drivers", "SignIn", signIn(newMobileNumber()), null).getCode());
        String uid = signedInDriver(true, false, false).getUid();
        ApiResponse uploaded = new ApiClient(new Replies(), new SessionPreferences(context).getSessionToken())
                .post("Drivers", "UploadDocuments", params("Uid", uid), documentParts());
        assertEquals(-4, uploaded.getCode());
        ApiResponse refused = new ApiClient(null, "unknown").post("Drivers", "Start", params("Uid", "u"), null);
        assertTrue(refused.isError());
        // Through post, a refused call comes back as an error response with code -1, not the HTTP
        // status.
        assertEquals(-1, refused.getCode());

        backend.files.put("t3/terms.txt", "Terms of service".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("Terms of service", ApiClient.getText(backend.baseUrl() + "/Files/t3/terms.txt", "token"));
            // getText returns an empty string for an unusable URL instead of throwing.
            assertEquals("", ApiClient.getText("not a url", null));
        } finally {
            backend.files.remove("t3/terms.txt");
        }
    }
}
