package com.brivivan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class ZipUtils {
	private static final Logger log = Logger.getLogger(ZipUtils.class);

	// constants
	private int READLEN = 8192;	// max buffer length for zip read/write operations

	public void unzip(String zipFilePath, String destLoc, String themeName) throws Exception {
		unzip(zipFilePath, destLoc, themeName, false);
	}

	/**
	 * The destination is destLoc + themeName with no separator in between, so destLoc must already
	 * end in one. With removeRoot, the leading themeName directory is dropped from entry paths.
	 */
	public void unzip(String zipFilePath, String destLoc, String themeName, boolean removeRoot) throws Exception {
		log.debug("unzip() - Enter");

		// setup the destination directory
		String destinationPath = destLoc + themeName;
		// open the zip file as an input stream for un-compressing
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
		ZipEntry zipEntry = zis.getNextEntry();

		// get the zip file list entries
		while (zipEntry != null) {
			String zipEntryName = zipEntry.getName();
			log.debug("ZipEntry = " + zipEntryName);
			if (zipEntry.isDirectory()) {
				log.debug("*** zip entry is a directory ***");
				if (zipEntryName.endsWith(File.separator)) {
					zipEntryName = zipEntryName.substring(zipEntryName.lastIndexOf(File.separator));
				}

				log.debug("ZipEntry = theme? " + zipEntryName.equals(themeName));
				if ((removeRoot) && (zipEntryName.equals(themeName))) {
					log.debug("Root directory same as theme name. Will ignore.");
				} else {
					String newPath = destinationPath + File.separator + zipEntryName;
					if (!isInsideDestination(destinationPath, newPath)) {
						// entry would be created outside the destination directory
						log.warn("Skipping zip entry outside destination: " + zipEntryName);
					} else {
						File newDir = new File(newPath);
						newDir.mkdirs();
						log.debug("*** " + newDir.getPath() + " ***");
					}
				}
			} else {
				// zip entry is a file, unpack to directory
				log.debug("*** zip entry is a file ... unzipping");
				String strFileName = new File(zipEntryName).getName();

				log.debug("zipEntryName = " + zipEntryName + " -- strFileName = " + strFileName);

				// One character beyond themeName is cut so that the separator goes too:
				// "theme/img/a.png" becomes "img/a.png".
				if ((removeRoot) && (zipEntryName.startsWith(themeName + File.separator))) {
					// needs an extra character removed ( / or \ )
					zipEntryName = zipEntryName.substring(themeName.length()+1);
					log.debug("CHANGED (Removed Root) : zipEntryName = " + zipEntryName + " -- strFileName = " + strFileName);
				}

				String newPath = destinationPath + File.separator + zipEntryName;
				// Entries whose resolved path leaves the destination directory are skipped, so the
				// loop continues with the next entry.
				if (!isInsideDestination(destinationPath, newPath)) {
					// entry would be written outside the destination directory
					log.warn("Skipping zip entry outside destination: " + zipEntryName);
				} else {
					validatePath(newPath);
					log.debug("unzipping " + newPath);
					FileOutputStream fos = new FileOutputStream(newPath);

					// extract the file zip entry to a new location
					int len = 0;
					// Reads are capped at READLEN, so the extra byte in the buffer is never
					// filled.
					byte zipBuff[] = new byte[READLEN+1];
					// The loop ends when read returns -1 at the end of the current entry.
					while((len = zis.read(zipBuff, 0, READLEN)) > -1) {
						fos.write(zipBuff, 0, len);
					}

					// close/flush output
					zis.closeEntry();
					fos.close();
				}
			}

			// load next file entry
			zipEntry = zis.getNextEntry();
		}

		zis.close();
		log.debug("unzip() - Exit");
	}

	/**
	 * checks that the specified path resolves to a location within the destination directory
	 * @param destinationPath
	 * @param newPath
	 * @return true if the path stays within the destination directory
	 */
	private boolean isInsideDestination(String destinationPath, String newPath) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so the comparison uses real locations.
		// Adding the separator keeps a sibling such as "theme2" from passing as inside "theme".
		String destDir = new File(destinationPath).getCanonicalPath();
		String target = new File(newPath).getCanonicalPath();
		return target.equals(destDir) || target.startsWith(destDir + File.separator);
	}

	/**
	 * verifies the existence of the specified path and validates the path by creating if it doesn't exist
	 * @param inPath
	 */
	private void validatePath(String inPath) {
		// Creates the parent directories of the file about to be written, because a file entry can
		// come before its directory entry or have none at all.
		int lastSlash = inPath.lastIndexOf(File.separator);
		if (lastSlash > -1) {
			File newPath = new File(inPath.substring(0,lastSlash));
			log.debug("newPath = " + newPath);
			if (newPath.exists() == false) {
				// need to create the directory structure before unpacking the file
				newPath.mkdirs();
			}
		}
	}
}
