package com.brivivan.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is called to retrieve static files at runtime.
 *
 */
public class NonCachingFileServlet extends HttpServlet {

    /**
     * Resolved against the web application root. Requests can only read files at or below this
     * directory.
     */
    private String path = File.separator + "images" + File.separator + "admin" + File.separator;

    /**
     * The main doGet method which reads the files from the directory structure and returns their
     * content in a stream to the caller.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws ServletException request to servlet is malformed or is incorrect.
     * @throws IOException      communication problem.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String serverFile = path + request.getPathInfo();
        // getRealPath returns null when the web application is not unpacked on a file system. In
        // that case the request gets an empty response.
        String fileName = getServletContext().getRealPath(serverFile);
        String baseName = getServletContext().getRealPath(path);

        if (fileName != null && baseName != null) {
            File f = new File(fileName).getCanonicalFile();
            // Canonical paths resolve ".." segments and symbolic links before the comparison. A
            // path that climbs out of the base directory is therefore answered with 404.
            if (!isWithin(new File(baseName).getCanonicalFile(), f)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            FileInputStream in = new FileInputStream(f);
            try {
                int avail;

                while ((avail = in.available()) != 0) {
                    byte buf[] = new byte[avail];
                    avail = in.read(buf);
                    response.getOutputStream().write(buf, 0, avail);
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Checks whether a canonical file lies inside a canonical base directory.
     *
     * @param base canonical base directory
     * @param file canonical file
     * @return true if the file is the base or below it
     */
    private static boolean isWithin(File base, File file) {
        String basePath = base.getPath();
        String filePath = file.getPath();
        // The trailing separator stops a sibling such as ".../admin2/x" from matching the base
        // ".../admin".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
