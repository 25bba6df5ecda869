// Stand-in for the platform's class: a file of an open API call, its name and bytes.
package kd.bos.openapi.common.result;

public class OpenApiFile {

    private String fileName;
    private byte[] fileData;

    public OpenApiFile(String fileName, byte[] fileData) {
        this.fileName = fileName;
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }
}
