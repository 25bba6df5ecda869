// Stand-in for the platform's class: the platform's error codes that the module names.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "download failed: %s");

    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "file check failed: %s");
}
