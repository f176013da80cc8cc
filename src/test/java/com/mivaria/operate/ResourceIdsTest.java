package com.mivaria.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void findsPackagedStringByNameAndRefusesUnknownId() {
        Context context = RuntimeEnvironment.getApplication();
        int id = ResourceIds.getResourceId(context, "thee_ope_app_name", "string");
        assertNotEquals(0, id);
        assertEquals("Security", context.getString(id));
        assertEquals(0, ResourceIds.getResourceId(context, "no_such_name", "string"));
        try {
            ResourceIds.requireId(context, "no_such_id");
            throw new AssertionError("expected NotFoundException");
        } catch (Resources.NotFoundException expected) {
            assertEquals("no_such_id", expected.getMessage());
        }
    }
}
