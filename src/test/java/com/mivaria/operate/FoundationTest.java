/*
 * Unit tests of ApiResponse.parseResponse and JsonChecker. Robolectric runs them so that
 * OperateSdk can be given an application context before each test. parseResponse is handed a
 * parser class such as Echo, which it builds, asks through isSuccess with the HTTP status and
 * body, and hands data through parse. The cases pin down when "result" or the whole body is
 * parsed, the default messages, and code 188 for a body without a code, a null body or a parser
 * that cannot be built.
 */
package com.mivaria.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.AlResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on - ApiResponse.parseResponse and JsonChecker's
 * validation.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /** Accepts HTTP 200 with body code 0, like most response classes. */
    public static class Echo implements ResponseParser {
        JSONObject data;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success needs HTTP 200 and a body code equal to 0; a body without code fails the
            // checker.
            return code == 200 && new JsonChecker().addEquals(0, "code").validate(json);
        }

        @Override
        public void parse(JSONObject data) {
            // Keeps the object parseResponse chose: "result" when present, otherwise the whole
            // body, as the first test shows.
            this.data = data;
        }
    }

    /** No no-argument constructor, so it cannot be created. */
    public static class Unmakeable extends Echo {
        /**
         * parseResponse cannot build this class, and the test expects code 188 for that.
         */
        public Unmakeable(int unused) {
        }
    }

    @Before
    public void setContext() {
        // The SDK is given a context before each test, ahead of any call to parseResponse.
        OperateSdk.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void parseResponseTakesResultOrWholeBodyOnSuccess() throws Exception {
        // With "result" present, its object is parsed, while code and message come from the body
        // itself.
        AlResult<Echo> r = ApiResponse.parseResponse(200,
                new JSONObject("{\"code\":0,\"message\":\"ok\",\"result\":{\"a\":1}}"), Echo.class);
        assertTrue(r.success());
        assertEquals(0, r.code());
        assertEquals("ok", r.message());
        assertEquals(1, r.data().data.getInt("a"));

        // With no message the text is "success", and with no "result" the whole body reaches
        // parse, so "b" can be read.
        r = ApiResponse.parseResponse(200, new JSONObject("{\"code\":0,\"b\":2}"), Echo.class);
        assertEquals("success", r.message());
        assertEquals(2, r.data().data.getInt("b"));
    }

    @Test
    public void parseResponseErrorBranches() throws Exception {
        // A non-zero body code fails, keeps the body's code and message, and leaves data null.
        AlResult<Echo> r = ApiResponse.parseResponse(200,
                new JSONObject("{\"code\":1001,\"message\":\"unknown game\"}"), Echo.class);
        assertFalse(r.success());
        assertEquals(1001, r.code());
        assertEquals("unknown game", r.message());
        assertNull(r.data());

        // HTTP status other than 200 fails even with body code 0; no message gives the default text.
        r = ApiResponse.parseResponse(0, new JSONObject("{\"code\":0}"), Echo.class);
        assertEquals(0, r.code());
        assertFalse(r.success());
        assertEquals("The network is unavailable.", r.message());

        // A body with no code gives 188 even under HTTP 200.
        r = ApiResponse.parseResponse(200, new JSONObject("{\"message\":\"x\"}"), Echo.class);
        assertEquals(188, r.code());

        r = ApiResponse.parseResponse(200, null, Echo.class);
        assertEquals(188, r.code());
        assertEquals("The server reply could not be read.", r.message());
        assertEquals(188, ApiResponse.parseResponse(200, new JSONObject("{\"code\":0}"), Unmakeable.class).code());
    }

    @Test
    public void jsonCheckerValidation() throws Exception {
        JSONObject json = new JSONObject("{\"code\":0,\"long\":5000000000,\"text\":\"\",\"obj\":{},"
                + "\"arr\":[1],\"nul\":null,\"result\":{\"k\":1}}");
        // addEquals matches a value that needs a long, addNotEmpty accepts a filled object and a
        // filled array, and addExists accepts an empty string and a JSON null.
        assertTrue(new JsonChecker().addEquals(0, "code").addEquals(5000000000L, "long")
                .addNotEmpty("result").addNotEmpty("arr").addExists("text").addExists("nul").validate(json));
        // The string "0" matches the number 0, so the comparison does not require the same type.
        assertTrue(new JsonChecker().addEquals("0", "code").validate(json));
        assertFalse(new JsonChecker().addEquals(200, "code").validate(json));
        assertFalse(new JsonChecker().addEquals(0, "missing").validate(json));
        assertFalse(new JsonChecker().addExists("missing").validate(json));
        // An empty string, an empty object and a JSON null each count as empty for addNotEmpty.
        assertFalse(new JsonChecker().addNotEmpty("text").validate(json));
        assertFalse(new JsonChecker().addNotEmpty("obj").validate(json));
        assertFalse(new JsonChecker().addNotEmpty("nul").validate(json));
        // put changes json in place and returns it, so "arr" is an empty array here.
        assertFalse(new JsonChecker().addNotEmpty("arr").validate(json.put("arr", new JSONArray())));
        // A null object fails even with no rules, while an empty checker passes any object.
        assertFalse(new JsonChecker().validate(null));
        assertTrue(new JsonChecker().validate(new JSONObject()));
    }
}
