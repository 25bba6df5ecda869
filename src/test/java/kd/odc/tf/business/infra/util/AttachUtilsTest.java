/*
 * Tests AttachUtils storage. uploadFile saves bytes as an attachment of a form record and returns
 * a path, and uploadTmpFileAndBindForm stores a temp-cache file under a new path. Both can be read
 * back by path with downloadFile, or as streams keyed by primary key with
 * getAttachmentsInputStream. checkFilesIsEmpty names the files in a list that are empty or
 * nameless.
 */
package kd.odc.tf.business.infra.util;

import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.openapi.common.result.OpenApiFile;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class AttachUtilsTest {

    @Test
    void uploadedFileComesBackByFormAndByPath() throws IOException {
        bindNewUser();
        // The primary key is a newly generated id; no tf_team record is saved for it.
        long pk = ID.genLongId();
        byte[] data = {1, 2, 3};

        String path = AttachUtils.uploadFile("a.txt", data, "tf_team", pk, "attachmentpanel");

        assertTrue(path.startsWith("tenant/account/") && path.endsWith("/a.txt"), path);
        Map<Object, InputStream> streams = AttachUtils.getAttachmentsInputStream("tf_team", new Object[] {pk}, "attachmentpanel");
        // The stream map is keyed by the primary key as a string, not the long passed in.
        assertArrayEquals(data, IOUtils.toByteArray(streams.get(String.valueOf(pk))));
        assertArrayEquals(data, AttachUtils.downloadFile(path));
    }

    @Test
    void tempFileIsStoredUnderItsNewPath() throws IOException {
        bindNewUser();
        long pk = ID.genLongId();
        byte[] data = {4, 5};
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("b.bin", data);

        // downloadFile also reads a temp-cache URL directly.
        assertArrayEquals(data, AttachUtils.downloadFile(url));
        String path = AttachUtils.uploadTmpFileAndBindForm("tf_team", pk, map("name", "b.bin", "url", url));

        assertArrayEquals(data, AttachUtils.downloadFile(path));
        Map<Object, InputStream> streams = AttachUtils.getAttachmentsInputStream("tf_team", new Object[] {pk}, "attachmentpanel");
        assertArrayEquals(data, IOUtils.toByteArray(streams.get(String.valueOf(pk))));
        // A blank form id with an empty file map gives null rather than an exception.
        assertNull(AttachUtils.uploadTmpFileAndBindForm("", pk, map()));
        assertThrows(KDBizException.class, () -> AttachUtils.downloadFile("nowhere/c.txt"));
    }

    @Test
    void emptyAndNamelessFilesAreNamed() {
        Map<String, Object> result = AttachUtils.checkFilesIsEmpty(Arrays.asList(new OpenApiFile("a.pdf", new byte[0]),
            new OpenApiFile(" ", new byte[] {1}), new OpenApiFile("c.pdf", new byte[] {1}), null));

        assertEquals(true, result.get(AttachUtils.RESULT));
        // The empty file is listed by name, the blank-named file by its blank name, and the null
        // entry as unknown. c.pdf has a name and bytes, so it is left out.
        assertEquals(Arrays.asList("a.pdf", " ", "unknown"), result.get("emptyFileNames"));
        // An empty list gives a false result.
        assertEquals(false, AttachUtils.checkFilesIsEmpty(Collections.emptyList()).get(AttachUtils.RESULT));
    }
}
