/*
 * Parses ApiResponse JSON with the app's Gson. The first test checks that Type and ArrayType pick
 * the model classes for Data and ArrayData, and that Value is read as a map. The second checks
 * which defaults remain when keys are absent.
 */
package com.beldario.captain.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.shared.common.utils.AppUtils;

import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Document;
import com.beldario.captain.models.Driver;

import org.junit.Test;

// A server reply read through the app's own Gson (AppUtils.getGson registers CustomDeserializer)
public class CustomDeserializerTest {

    @Test
    public void replyBecomesTypedApiResponse() {
        ApiResponse response = AppUtils.getGson().fromJson("{\"Error\":false,\"Code\":1,\"Message\":\"ok\","
                + "\"Value\":{\"Data\":\"+249\"},\"Type\":\"driver\",\"Data\":{\"Uid\":\"u1\",\"Name\":\"Sami\"},"
                + "\"ArrayType\":\"document\",\"ArrayData\":[{\"Id\":3,\"Name\":\"Licence\",\"Slug\":\"licence\"}]}",
                ApiResponse.class);
        assertFalse(response.isError());
        assertEquals(1, response.getCode());
        assertEquals("+249", response.getValue().get("Data"));
        // Type "driver" makes Data a Driver, and ArrayType "document" makes each ArrayData entry a
        // Document.
        assertEquals("u1", ((Driver) response.getData()).getUid());
        assertEquals("licence", ((Document) response.getArrayData().get(0)).getSlug());
    }

    @Test
    public void absentKeysKeepTheErrorDefaults() {
        // With no Error, Code or Type keys, the response stays an error with code -1. Data stays
        // null even though its key is present, because no Type names its class.
        ApiResponse response = AppUtils.getGson().fromJson("{\"Data\":{\"Uid\":\"u1\"}}", ApiResponse.class);
        assertTrue(response.isError());
        assertEquals(-1, response.getCode());
        assertNull(response.getType());
        assertNull(response.getData());
    }
}
