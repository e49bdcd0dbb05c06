package com.galronor.android.library.common.xcpt;

import static org.junit.Assert.assertEquals;

import com.galronor.android.library.photostudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ZExceptionTest {
    @Test
    public void messageIsTheLocalizedTextWithTheDetail() {
        assertEquals("A file could not be read or written.", new ZException(R.string.ze_io).getMessage());
        assertEquals("A file could not be read or written.\ndisk full", new ZException(R.string.ze_io, "disk full").getMessage());
        assertEquals("A file could not be read or written.", new ZException(R.string.ze_io, "").getMessage());
        ZException withCause = new ZException(R.string.ze_io, new IOException("x"));
        assertEquals("A file could not be read or written.", withCause.getMessage());
        assertEquals("x", withCause.getCause().getMessage());
    }
}
