package com.brivivan.pronto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * Uploading the sample Pronto CCF (src/test/resources/pronto/sample.ccf) through the admin screen.
 */
public class CCFUploadIT {

	private static byte[] sample() throws Exception {
		InputStream in = CCFUploadIT.class.getResourceAsStream("/pronto/sample.ccf");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String echoId() throws Exception {
		return TestDb.value("select hardware_id from hardware where name = 'EchoServer'");
	}

	@Test
	public void sampleUploadMakesCommandsControlsAndDisplaysThatSendSendir() throws Exception {
		String name = "ccfit" + System.nanoTime();
		TestDb.update("insert into view (name, description, template, theme, refresh_rate, fire_control_id, upload_key)"
				+ " values (?, 'CCF upload test', 'main.vm', 'default', 0, 0, 0)", name);
		String viewId = TestDb.value("select view_id from view where name = ?", name);

		WebClient admin = WebClient.admin();
		String form = admin.get("/CCFUploadForm.do");
		assertTrue(form, form.contains("name=\"ccfFile\"") && form.contains(">EchoServer</option>"));
		String result = admin.postFile("/CCFUpload.do", "ccfFile", name + ".ccf", sample(), "action", "upload",
				"hardwareDeviceId", echoId(), "address", "1:1", "viewId", viewId, "repeatCount", "2");
		assertTrue(result, result.contains("<li>TestTV UPLOAD</li>"));
		assertTrue(result, result.contains("<li>Command added: Volume Up again</li>"));
		assertTrue(result, result.contains("<li>Total Controls Uploaded: 2</li>"));
		assertTrue(result, result.contains("<li>Total Commands Uploaded: 3</li>"));

		String upload = TestDb.value("select upload_id from uploads where created_by = 'Pronto' and description = ?", name);
		assertEquals(name, TestDb.value("select name from category where upload_key = ?", upload));
		assertEquals(name, TestDb.value("select name from control_category where upload_key = ?", upload));
		String power = TestDb.value("select command_id from command where name = 'Power' and upload_key = ?", upload);
		assertEquals("sendir,{0}," + power + ",40000,2,1,96,24,48,24\r",
				TestDb.value("select command from command where command_id = ?", power));
		assertEquals("1:1", TestDb.value("select address from command where command_id = ?", power));
		List<String> volume = TestDb.column("select command from command where name like 'Volume Up%' and upload_key = ?"
				+ " order by command_id", upload);
		assertEquals(2, volume.size());
		assertTrue(volume.get(1), volume.get(1).endsWith(",38000,2,1,343,172,21,1527\r"));
		assertEquals("[Power, Volume Up]", TestDb.column("select name from control where upload_key = ?"
				+ " and control_type = 'sequential' order by control_id", upload).toString());
		assertEquals("3", TestDb.value("select count(*) from control_commands where upload_key = ?", upload));
		String powerControl = TestDb.value("select control_id from display where in_view = ? and name = 'Power'", viewId);

		WebClient user = WebClient.login("user", "user", "default");
		String view = user.get("/view?action=display&viewId=" + viewId);
		assertTrue(view, view.contains("<span class=\"name\">Power</span>") && view.contains("<span class=\"name\">Volume Up</span>"));
		user.get("/view?action=execute&viewId=" + viewId + "&controlId=" + powerControl + "&value=");
		assertEquals(200, user.status);
		assertTrue(TestDb.echoed("sendir,1:1," + power + ",40000,2,1,96,24,48,24", 10000));
	}

	@Test
	public void uploadWithoutAddressIsRefusedAndAddsNothing() throws Exception {
		String name = "ccfit" + System.nanoTime();
		String result = WebClient.admin().postFile("/CCFUpload.do", "ccfFile", name + ".ccf", sample(), "action", "upload",
				"hardwareDeviceId", echoId(), "address", "", "viewId", "-1", "repeatCount", "0");
		assertTrue(result, result.contains("<li>Unable to upload --&gt; " + name + "</li>"));
		assertFalse(result, result.contains("Command added"));
		assertEquals("0", TestDb.value("select count(*) from uploads where description = ?", name));
		assertEquals("0", TestDb.value("select count(*) from category where name = ?", name));
	}

	@Test
	public void aFileThatIsNotACcfIsRefusedOnTheForm() throws Exception {
		String name = "ccfit" + System.nanoTime();
		String page = WebClient.admin().postFile("/CCFUpload.do", "ccfFile", name + ".ccf", "hello".getBytes("UTF-8"),
				"action", "upload", "hardwareDeviceId", echoId(), "address", "1:1", "viewId", "-1", "repeatCount", "0");
		assertTrue(page, page.contains("<li>Error: Error retrieving file.Not a CCF file") && page.contains("name=\"ccfFile\""));
		assertEquals("0", TestDb.value("select count(*) from uploads where description = ?", name));
	}

	@Test
	public void fileOverTheSizeLimitIsRefusedOnTheForm() throws Exception {
		String name = "ccfit" + System.nanoTime();
		byte[] big = new byte[10 * 1024 * 1024 + 1024];
		WebClient admin = WebClient.admin();
		// The refusal is made from the declared length, before the body is read, so the server may
		// close the connection while the body is still being written: such a try is made again.
		String page = null;
		for (int tries = 1; page == null; tries++) {
			try {
				page = admin.postFile("/CCFUpload.do", "ccfFile", name + ".ccf", big, "action", "upload",
						"hardwareDeviceId", echoId(), "address", "1:1", "viewId", "-1", "repeatCount", "0");
			} catch (IOException e) {
				if (tries == 5) {
					throw e;
				}
			}
		}
		assertEquals(200, admin.status);
		assertTrue(page, page.contains("The file is larger than the allowed maximum."));
		assertTrue(page, page.contains("name=\"ccfFile\""));
		assertEquals("0", TestDb.value("select count(*) from uploads where description = ?", name));
	}
}
