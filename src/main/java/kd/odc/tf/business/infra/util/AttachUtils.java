/*
 * Stores file content in the attachment file service, binds it to a form's attachment panel, and
 * reads attachment content back as streams or bytes. getUrlPath builds a unique tenant- and
 * account-scoped storage path. uploadTempFile writes a stream, or a temp-cache entry, to that path
 * and closes the stream. uploadTmpFileAndBindForm and uploadFile then register the stored file on
 * a bill through AttachmentServiceHelper.upload, using a map of attachment fields.
 * getAttachmentsInputStream and downloadFile read in the other direction; downloadFile checks the
 * attachment service first and the temp-file cache second.
 */
package kd.odc.tf.business.infra.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.IOUtils;

public class AttachUtils {
	
	 private final static Log LOG = LogFactory.getLog(AttachUtils.class);

    /**
     * Key of the boolean in the map returned by checkFilesIsEmpty.
     */
    public static final String RESULT = "result";

    public static String getUrlPath(String name) {
        RequestContext requestContext = RequestContext.get();
        // A UUID without dashes makes two uploads of the same file name land on different paths. A
        // RequestContext must be bound to the current thread to supply tenant and account.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(
                requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
    }

    public static String uploadTmpFileAndBindForm(String entityName, long billId, Map attachMap) {
        if (HRStringUtils.isEmpty(entityName) || attachMap == null) {
            return null;
        }
        // 临时上传目录
        String fileName = (String) attachMap.get("name");
        String urlPath = getUrlPath(fileName);
        // The attachMap "url" is read as a temp-file cache key, and its content is copied to
        // urlPath before binding; a missing url becomes the string "null".
        uploadTempFile(String.valueOf(attachMap.get("url")), fileName, urlPath);
        Map<String, Object> attachTempFieldMap = new HashMap<>(16);
        // attachMap is copied first, so the entries below (the stored url among them) override it.
        attachTempFieldMap.putAll(attachMap);
        attachTempFieldMap.put("url", urlPath);
        attachTempFieldMap.put("entityNum", entityName);
        attachTempFieldMap.put("billPkId", billId);
        attachTempFieldMap.put("fattachmentpanel", "attachmentpanel");
        try {
            AttachmentServiceHelper.upload(entityName, billId, "attachmentpanel", Collections.singletonList(attachTempFieldMap));
            return urlPath;
        } catch (Exception exception) {
        	LOG.warn("uploadTmpFileAndBindForm has error", exception);
            return null;
        }
    }

    public static void uploadTempFile(String url, String name, String pathParam) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);

        // The cache stream opened here is closed by the overload below.
        uploadTempFile(in, name, pathParam);
    }

    public static String uploadTempFile(InputStream in, String name, String pathParam) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = new FileItem(name, pathParam, in);
        // The stream is closed once the upload returns or fails, so callers must not reuse it; a
        // close failure is only logged. The return value is the path reported by the file service.
        try {
            return service.upload(fileItem);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	LOG.warn("uploadTempfile close InputStream fail:", e);
                }
            }
        }
    }
    
    /**
     * 校验文件列表是否为空
     *
     * @param files 文件列表
     * @return key result: boolean true代表有空文件 false 不存在空文件
     * @return key emptyFileNames: List<String> 空文件名称列表
     */
    public static Map<String, Object> checkFilesIsEmpty(List<OpenApiFile> files) {
        List<String> emptyFileNames = new ArrayList<>();
        // A null or empty list yields result false and an empty name list. Null entries are
        // reported as "unknown", and a file with a blank name is reported under that name. For
        // example, a 0-byte a.pdf next to a non-empty b.pdf gives result true and ["a.pdf"].
        if (files != null && !files.isEmpty()) {
            emptyFileNames = files.stream()
                    .filter(f -> f == null ||
                            f.getFileName() == null ||
                            f.getFileName().trim().isEmpty() ||
                            f.getFileData() == null ||
                            f.getFileData().length == 0)
                    .map(f -> f != null ? f.getFileName() : "unknown")
                    .collect(Collectors.toList());
        }
        Map<String, Object> result = new HashMap<>(2);
        // True means at least one empty file was found, not success.
        result.put(RESULT, !emptyFileNames.isEmpty());
        result.put("emptyFileNames", emptyFileNames);
        LOG.info("checkFilesIsEmpty result:{}", JSON.toJSONString(result));
        return result;
    }

    /**
     * 上传文件到附件库
     * 
     * @param fileName 文件名
     * @param fileData 文件二进制数组
     * @param formId 表单id
     * @param pkId 主键
     * @param attachKey 附件属性名称
     * @return 文件路径
     */
    public static String uploadFile(String fileName, byte[] fileData, String formId, 
            Object pkId, String attachKey) {
        
        String urlPath = getUrlPath(fileName);
        // fileData must not be null: both this stream and the size entry below read it.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);
        uploadTempFile(inputStream, fileName, urlPath);
        // The uid is "rc-upload-" plus the current millisecond plus "-0", so two uploads in the
        // same millisecond share a uid.
        StringBuilder uidBuilder = new StringBuilder("rc-upload-");
        uidBuilder.append(System.currentTimeMillis());
        uidBuilder.append("-0");
        Map<String, Object> attachTempFieldMap = new HashMap<>(16);
        attachTempFieldMap.put("uid", uidBuilder.toString());
        attachTempFieldMap.put("url", urlPath);
        attachTempFieldMap.put("name", fileName);
        attachTempFieldMap.put("entityNum", formId);
        attachTempFieldMap.put("billPkId", pkId);
        attachTempFieldMap.put("fattachmentpanel", attachKey);
        attachTempFieldMap.put("status", "success");
        attachTempFieldMap.put("description", "");
        attachTempFieldMap.put("size", fileData.length);
        // Unlike uploadTmpFileAndBindForm, binding errors here propagate to the caller after the
        // file has already been stored.
        AttachmentServiceHelper.upload(formId, pkId, attachKey, Collections.singletonList(attachTempFieldMap));
        return urlPath;
    }

    /**
     * 获取附件的输入流
     *
     * @param formId    表单Id
     * @param pkIds     主键数组
     * @param attachKey 附件控件名称
     * @return 主键与数据流映射的Map
     */
    public static Map<Object, InputStream> getAttachmentsInputStream(String formId, Object[] pkIds, String attachKey) {
        LOG.info("getAttachmentsInputStream start, formId:{}, pkIds:{}, attachKey:{}", formId, JSON.toJSONString(pkIds), attachKey);
        Map<Object, InputStream> resultMap = new HashMap<>();
        try {
            Map<String, List<Map<String, Object>>> attachments =
                    AttachmentServiceHelper.getAttachments(formId, pkIds, attachKey, true);
            if (attachments == null || attachments.isEmpty()) {
                return resultMap;
            }
            // Result keys are the String keys returned by getAttachments, so callers look up with
            // strings even though pkIds are Objects. Only the first file under each key is opened,
            // and the caller must close the returned streams.
            for (Map.Entry<String, List<Map<String, Object>>> entry : attachments.entrySet()) {
                String key = entry.getKey();
                List<Map<String, Object>> fileList = entry.getValue();
                if (fileList == null || fileList.isEmpty()) {
                    continue;
                }
                Object relativeUrlObj = fileList.get(0).get("relativeUrl");
                if (relativeUrlObj == null) {
                    continue;
                }
                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(relativeUrlObj));
                resultMap.put(key, inputStream);
            }
            LOG.info("getAttachmentsInputStream success");
        } catch (Exception e) {
        	// Any failure is logged, and the streams opened so far are still returned.
        	LOG.warn("getFileBytes has error", e);
        }
        return resultMap;
    }

    public static byte[] downloadFile(String fileUrl) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        // The attachment service is checked first and outside the try, so its errors propagate
        // unchanged. The temp cache is consulted only when the attachment service lacks the path.
        boolean attachExist = fileService.exists(fileUrl);
        boolean tempExist = false;
        try {
            if (!attachExist) {
                tempExist = tempFileCache.exists(fileUrl);
            }
        } catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            // For these two error codes the check failure is only logged and tempExist stays
            // false, which leads to the not-found error below. Any other failure becomes a
            // KDBizException.
            if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                LOG.warn("fileUrl check fail:", e);
            } else {
                throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "ResumeService_1",
                        "tsc-recru-business", new Object[0]));
            }
        } catch (Exception ex) {
            LOG.warn("fileUrl check fail", ex);
            throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "ResumeService_1",
                    "tsc-recru-business", new Object[0]));
        }

        InputStream is = null;
        try {
            if (attachExist || tempExist) {
                if (attachExist) {
                    // The stream is opened on the real path resolved by the file service
                    // extension; fileName is used only in the log line.
                    String realPath = fileService.getFileServiceExt().getRealPath(fileUrl);
                    String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                    LOG.info("file patse realPath:{},fileName:{}", realPath, fileName);
                    is = fileService.getInputStream(realPath);
                    // Returning from inside the try still runs the finally block, which closes the
                    // stream.
                    return IOUtils.toByteArray(is);
                } else {
                    is = tempFileCache.getInputStream(fileUrl);
                    return IOUtils.toByteArray(is);
                }
            } else {
                // Neither store holds the file. A read failure gets a separate localized message
                // below.
                throw new KDBizException(ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "ResumeService_2",
                        "tsc-recru-business", new Object[0]));
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("下载文件失败，请重新尝试或者联系管理员处理。", "ResumeService_3",
                    "tsc-recru-business", new Object[0]));
        } finally {
            // Close errors are ignored so they cannot hide the returned bytes or the thrown error.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    is = null;
                }
                is = null;
            }
        }
    }
}
