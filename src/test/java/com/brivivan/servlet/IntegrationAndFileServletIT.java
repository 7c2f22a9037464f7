package com.brivivan.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivivan.it.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * /integration (IntegrationServlet) and /nocache/* (NonCachingFileServlet).
 */
public class IntegrationAndFileServletIT {

	private static final Path ADMIN_IMAGES = Paths.get("target/catalina/webapps/Brivivan/images/admin");

	private static byte[] fetch(String path, int[] status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebClient.BASE + path).openConnection();
		status[0] = con.getResponseCode();
		if (status[0] != 200) {
			return new byte[0];
		}
		InputStream in = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void storedValueIsRetrievedAndRemovedWithoutValue() throws Exception {
		WebClient client = new WebClient();
		String name = "it" + System.nanoTime();
		client.get("/integration?action=store&name=" + name + "&value=porch+on");
		assertEquals(200, client.status);
		assertEquals("&" + name + "=porch on", client.get("/integration?action=retrieve&name=" + name));
		client.get("/integration?action=store&name=" + name);
		assertFalse(client.get("/integration?action=retrieve&name=" + name).contains("porch on"));
	}

	@Test
	public void adminImageIsServedAndAPathOutsideItsFolderIsRefused() throws Exception {
		int[] status = new int[1];
		byte[] png = fetch("/nocache/brivivan.png", status);
		assertEquals(200, status[0]);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/images/admin/brivivan.png")), png);

		// a link inside the folder that leads out of it
		Path link = ADMIN_IMAGES.resolve("outside" + System.nanoTime() + ".xml");
		Files.createSymbolicLink(link, Paths.get("../../WEB-INF/web.xml"));
		try {
			byte[] body = fetch("/nocache/" + link.getFileName(), status);
			assertEquals(404, status[0]);
			assertFalse(new String(body, "UTF-8").contains("<web-app"));
		} finally {
			Files.delete(link);
		}
		fetch("/nocache/../WEB-INF/web.xml", status);
		assertEquals(404, status[0]);
	}
}
