/*
 * Static helpers for copying files, reading line-based config files, deleting directory trees and
 * listing a theme's graphics and templates. readFileToList is the shared line reader: readFile
 * wraps its result in an array, and getCustomGraphics(Theme, String) uses it to load the
 * embedded-list file before merging in directory entries chosen by FilterGraphics. The template
 * methods look for ".vm" files other than "main.vm": getTemplatesList collects names recursively,
 * while copyTemplateDir copies only the top level through copy. Most failures are logged and give
 * empty or partial results, but copy and readFileToList throw IOException.
 */
package com.brivivan.util;

import com.brivivan.view.Theme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class FileUtilities {
	private static final Logger log = Logger.getLogger(FileUtilities.class);
	/** file for anything embedded by the theme author */
	public static final String CUSTOM_GRAPHICS_ADD_FILE="embedded.txt";
	
	/**
	 * Memory-maps the whole source read-only and hands the mapping to the destination channel in a
	 * single write call; FileOutputStream creates dst or truncates it first, and an empty source
	 * maps zero bytes and leaves dst empty.
	 */
	public static void copy(File src, File dst) throws IOException {
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    
	    try {
	    	inChannel = new FileInputStream(src).getChannel();
	    	outChannel = new FileOutputStream(dst).getChannel();
	    	
	        long size = inChannel.size();
	        MappedByteBuffer buf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
	        outChannel.write(buf);
	    } finally {
	        if (inChannel != null) inChannel.close();
	        if (outChannel != null) outChannel.close();
	    }
	}
	
	public static String[] readFile(String fileName) throws IOException {
		List<String> fileList = readFileToList(fileName);
		// The array is presized to the list, so toArray fills it and returns it rather than
		// allocating another.
		return fileList.toArray(new String[fileList.size()]);
	}
	
	public static List<String> readFileToList(String fileName) throws IOException {
		List<String> readFile = new ArrayList<String>();
		File newFile = new File(fileName);
		// A missing file makes FileReader throw FileNotFoundException, an IOException, before the
		// try is entered.
		BufferedReader br = new BufferedReader(new FileReader(newFile));
		try {
			String line = null;
			while((line = br.readLine()) != null) {
				// Drops lines starting with "#" and any line whose trimmed length is 0 or 1, so a
				// one-character line such as "a" is dropped as well; kept lines are added
				// untrimmed.
				if(!line.startsWith("#") && line.trim().length() > 1) {
					readFile.add(line);
				}
			}
		} finally {
			br.close();
		}
		return readFile;
		
	}
	
	/**
	 * Deletes all files and subdirectories under specified dir as well as dir
	 * @param dir
	 */
	public static void deleteTree(String dir) {
		// The contents are removed first because File.delete fails on a non-empty directory;
		// delete's boolean results are not checked, so partial failures go unreported.
		File target = new File(dir);
		
		if(target.exists()) {
			deleteDirectory(target);
			target.delete();
		}
	}
	
	private static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) {
				deleteDirectory(files[i]);
			}
			files[i].delete();
		}
	}
	
	/**
	 * Merges the graphics of every theme into one sorted list without duplicates, e.g. themes with
	 * [a, b] and [b, c] give [a, b, c]; contains is a linear scan.
	 */
	public static ArrayList getCustomGraphics(List themes) {
		ArrayList retList = new ArrayList();
		for(Theme theme: (List<Theme>) themes) {
			log.debug("Theme = " + theme.getDescription());
			List<String> graphics = getCustomGraphics(theme);
			for(String graphic: graphics) {
				if(!retList.contains(graphic)) {
					retList.add(graphic);
				}
			}
		}
		Collections.sort(retList);
		return retList;
	}
	
	/**
	 * A null filter makes FilterGraphics accept every name in the graphics folder.
	 */
	public static List<String> getCustomGraphics(Theme theme) {
		return getCustomGraphics(theme, null);
	}

	/**
	 * list all custom graphics, that have their own folder, for this theme.
	 * 
	 * @param theme  the theme
	 * 
	 * @param filter extension that must match files to be included, may be
	 *  null for no extension match
	 */
	public static List<String> getCustomGraphics(Theme theme, String filter) {
		// A null theme yields an immutable empty list rather than an exception.
		if (theme == null) return Collections.emptyList();
		//custom graphics list from theme
		String graphicsLocation = theme.getGraphicsLocation();
		log.debug("theme graphic location - " + graphicsLocation);

		ArrayList list = new ArrayList();
		// load the manual overrides
		try {
			// Entries from "embedded.txt" follow readFileToList's rules; if the file can't be read
			// only a warning is logged, so the directory scan below still runs.
			list.addAll(readFileToList(graphicsLocation+File.separator+CUSTOM_GRAPHICS_ADD_FILE));
		} catch (IOException e) {
			log.warn("Unable to read file:  " + e.getMessage());
		}

		// only embedded items will in the graphics directory, so just
		// look for all matching files
		String graphics[] = new File(graphicsLocation).list(new FilterGraphics(filter));

		// File.list returns null when the location is not a directory or cannot be read, leaving
		// only the entries from "embedded.txt".
		if (graphics != null) {
			// Names from the directory are appended without deduplication, so a name that is also
			// listed in "embedded.txt" appears twice; List.remove below drops only the first
			// "embedded.txt" entry.
			list.addAll(Arrays.asList(graphics));

			// don't use this special file managed by us
			list.remove(CUSTOM_GRAPHICS_ADD_FILE);
		}

		Collections.sort(list);

		return Collections.unmodifiableList(list);
	}
	
	public static List<String> getTemplatesList(Theme theme) {
		return getTemplatesList(theme, null);
	}
	
	
	/**
	 * Static synchronized, so calls lock the class object and run one at a time. A missing
	 * directory, or any exception such as a null theme, gives an empty list; only bare names are
	 * returned, so same-named templates in different subfolders appear twice.
	 */
	public synchronized static List<String> getTemplatesList(Theme theme, String subDirectory) {
        List<String> templatesList = new ArrayList<String>();
        try {
            File templateDir = null;
            if (subDirectory!=null) {
                templateDir = new File(theme.getRealThemeLocation() + File.separator + subDirectory);
            } else {
                templateDir = new File(theme.getRealThemeLocation());
            }
            
            if (templateDir.exists()) {
                templatesList = parseDirectory(templateDir);
            }
        } catch (Exception e) {
            templatesList = new ArrayList<String>();
        }
        
        Collections.sort(templatesList);
        
        return Collections.unmodifiableList(templatesList);
    }
    
    private static ArrayList<String> parseDirectory(File dirToParse) {
        ArrayList<String> list = new ArrayList<String>();
        File[] files = dirToParse.listFiles();
        
        for (int i=0; i<files.length; i++) {
            if (files[i].isDirectory()) {
                list.addAll(parseDirectory(files[i]));
            }
            // There is no else, so a directory whose name ends in ".vm" is both descended into and
            // listed.
            if (files[i].getName().endsWith(".vm")) {
                if (!files[i].getName().equalsIgnoreCase("main.vm")) {
                    list.add(files[i].getName());
                }
            }
        }
        
        return list;
    }
	
	/**
	 * Unlike parseDirectory, subdirectories are not entered; each failed copy is logged and the
	 * loop moves on to the next file.
	 */
	public static void copyTemplateDir(File fromDir, File toDir) {
        if (fromDir.exists() && fromDir.isDirectory()) {
            if (!toDir.exists() || !toDir.isDirectory()) {
                toDir.mkdirs();
            }
            
            // Checked again because mkdirs can fail, or toDir may exist as a plain file; either
            // case logs an error and copies nothing.
            if (toDir.exists() && toDir.isDirectory()) {
                //Iterate through template files and copy
                File[] files = fromDir.listFiles();
                for (int k=0; k<files.length; k++) {
                    if (files[k].getName().endsWith(".vm") && !files[k].getName().equalsIgnoreCase("main.vm")) {
                        String fileName = files[k].getName();
                        File from = new File(fromDir + File.separator + fileName);
                        File to = new File(toDir + File.separator + fileName);
                        try {
                            FileUtilities.copy(from, to);
                        } catch (IOException e) {
                            log.error("Unable to copy file: " + from);
                        }
                    }
                }
            } else {
                log.error("Invalid copy to directory specified");
            }
        } else {
            log.error("Invalid copy from directory specified");
        }
    }
}
