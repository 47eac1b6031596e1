/*
 * File operations on an Nginx server target: listing conf files in a directory, reading a file,
 * backing up and then writing a file, and checking written content.
 */
package hotswap.nginx.runtime;

import hotswap.nginx.model.NginxServerTarget;

import java.util.List;

public interface NginxConfigFileAccess {

    List<String> listConfFiles(NginxServerTarget serverTarget, String confDir);

    String readFile(NginxServerTarget serverTarget, String filePath);

    void backupAndWrite(NginxServerTarget serverTarget, String filePath, String content);

    boolean verifyWrittenContent(NginxServerTarget serverTarget, String filePath, String expectedContent);
}
