// Stand-in for the platform's interface: the stand-in's real path of a file is its path.
package kd.bos.fileservice;

public interface FileServiceExt {

    String getRealPath(String path);
}
