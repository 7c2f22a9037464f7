/*
 * Integration tests of the views, display objects and flash template admin screens, and of how
 * views then look on the user, XML and export pages. Each test names its rows with a nanoTime
 * prefix and leaves them in place. Views are made through the new-view form, with the id read from
 * the page heading. Controls are plain rows inserted directly. buildLiving builds the shared
 * fixture of two views, one holding two controls and a navigator to the other. Results are read
 * back through TestDb, through the user's pages, and, for exports, by feeding the exported XML to
 * XmlParser into fresh themes.
 */
package com.brivivan.admin;

import static com.brivivan.admin.CategoryAdminIT.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;
import com.brivivan.parser.XmlParser;
import com.brivivan.server.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The views, display objects and flash templates screens, driven as an admin does, and the views
 * on the user pages.
 */
public class ViewsIT {

	/**
	 * Read from a saved length onward, so only messages written during the update are searched.
	 */
	private static final String LOG = "target/catalina/logs/brivivan.log";

	private static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	/** Creates a view in the default theme through the new-view form; returns its id. */
	private static int createView(WebClient admin, String name) throws Exception {
		admin.get("/ViewNew.do");
		String page = admin.post("/ViewCreate.do", "name", name, "description", "ViewsIT", "theme", "default",
				"refreshRate", "0");
		// The heading reads "View name (id)"; Pattern.quote keeps the name literal inside the
		// regex.
		Matcher m = Pattern.compile("<h2>View " + Pattern.quote(name) + " \\((\\d+)\\)</h2>").matcher(page);
		assertTrue(page, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** Controls are made by the controls screens; here they are rows of their own. */
	private static int createControl(String name) throws Exception {
		TestDb.update("insert into control (name, control_type, control_category) values (?, 'toggle', 1)", name);
		// max(control_id) picks the newest row if the name were ever repeated.
		return Integer.parseInt(TestDb.value("select max(control_id) from control where name = ?", name));
	}

	private static String displayId(int inView, String column, int id) throws Exception {
		// column is spliced into the SQL text, so callers pass a column-name literal; the view and
		// id are bound as parameters.
		return TestDb.value("select display_id from display where in_view = ? and " + column + " = ?", inView, id);
	}

	/** Two views, a navigator and two controls on the first, as built on the view's page. */
	private static int[] buildLiving(WebClient admin, String tag) throws Exception {
		int living = createView(admin, tag + "Living");
		int kitchen = createView(admin, tag + "Kitchen");
		int lampA = createControl(tag + "LampA");
		int lampB = createControl(tag + "LampB");
		// Repeating selectedDisplayObjects adds both controls to the view in one post.
		admin.post("/ViewAdd.do", "viewId", "" + living, "type", "control", "selectedDisplayObjects", "" + lampA,
				"selectedDisplayObjects", "" + lampB);
		// With ajax=true the reply body is just the new display's id, which must equal the id
		// stored for the navigator.
		String added = admin.post("/ViewAdd.do", "viewId", "" + living, "type", "view", "selectedDisplayObjects",
				"" + kitchen, "ajax", "true");
		assertEquals(displayId(living, "view_id", kitchen), added.trim());
		// Order relied on by callers: living view, kitchen view, then the two lamp control ids.
		return new int[] { living, kitchen, lampA, lampB };
	}

	@Test
	public void viewsWithANavigatorAndReorderedRenamedControlsShowOnTheUserPage() throws Exception {
		WebClient admin = WebClient.admin();
		String tag = unique("vw");
		int[] ids = buildLiving(admin, tag);
		int living = ids[0], kitchen = ids[1];
		// a new view gets the theme's first view template
		assertEquals("default_view.vm", TestDb.value("select template from view where view_id = ?", living));

		// The three display rows in the living view: the navigator to the kitchen, then the two
		// lamps.
		String nav = displayId(living, "view_id", kitchen);
		String a = displayId(living, "control_id", ids[2]);
		String b = displayId(living, "control_id", ids[3]);
		String edit = admin.get("/ViewRetrieve.do?viewId=" + living);
		// Edit fields are keyed by display id, as in do_displayOrders(id); lamp A starts at order
		// 1.
		assertTrue(edit, edit.contains("name=\"do_displayOrders(" + a + ")\" value=\"1\""));
		assertTrue(edit, edit.contains("name=\"do_names(" + nav + ")\" value=\"" + tag + "Kitchen\""));

		// the view's own fields are saved under the id the edit form carries
		Matcher id = Pattern.compile("name=\"id\" value=\"(\\d+)\"").matcher(edit);
		assertTrue(edit, id.find());
		// Log length before the update, so the warning check looks only at text written after it.
		long logSize = new File(LOG).length();
		// Lamp B gets order 1 and lamp A order 2 with a new label, and the navigator's name is a
		// single space.
		admin.post("/ViewUpdate.do", "id", id.group(1), "viewId", "" + living, "theme", "default", "name", tag + "Living",
				"description", "Lounge", "viewTemplate", "default_view.vm", "flashTemplate", "room.swf", "refreshRate", "30", "fireControlId", "0",
				"do_displayOrders(" + a + ")", "2", "do_names(" + a + ")", "Reading lamp",
				"do_displayOrders(" + b + ")", "1", "do_names(" + b + ")", tag + "LampB",
				"do_displayOrders(" + nav + ")", "1", "do_names(" + nav + ")", " ");
		assertEquals(200, admin.status);
		// Description, flash template and refresh rate joined with spaces in one value, so one
		// assertion covers all three saved fields.
		assertEquals("Lounge room.swf 30", TestDb.value("select concat(description, ' ', flash_template, ' ', refresh_rate) from view where view_id = ?", living));
		// an empty navigator name keeps the old one, with DisplayObject's message in the log
		assertEquals(tag + "Kitchen", TestDb.value("select name from display where display_id = ?", nav));
		String log = new String(Files.readAllBytes(Paths.get(LOG)), StandardCharsets.UTF_8);
		// Math.min keeps substring in range if the log is shorter than the saved length.
		assertTrue(log.substring((int) Math.min(logSize, log.length()))
				.contains("Display object name cannot be null or empty"));

		WebClient user = WebClient.login("user", "user", "default");
		String page = user.get("/view?action=display&viewId=" + living);
		// Lamp B (order 1) must appear before "Reading lamp" (order 2), and both must be found
		// past the start of the page.
		int posB = page.indexOf(tag + "LampB"), posA = page.indexOf("Reading lamp");
		assertTrue(page, posB > 0 && posA > posB);
		// The navigator shows as a link to the kitchen view, with the ampersand escaped in HTML.
		assertTrue(page, page.contains("<a href=\"view?action=display&amp;viewId=" + kitchen + "\">" + tag + "Kitchen</a>"));
		assertTrue(user.get("/view?action=display&viewId=" + kitchen).contains("<h1>" + tag + "Kitchen</h1>"));
		// displays without a graphic give the Flash client an empty one
		String xml = user.get("/xml?action=display&viewId=" + living);
		// The navigator entry must carry order 1, an empty template and an empty graphic, and no
		// '$' may be left anywhere in the output.
		assertTrue(xml, xml.contains("name=\"" + tag + "Kitchen\" order=\"1\" template=\"\" graphic=\"\"/>") && !xml.contains("$"));
	}

	@Test
	public void theListFindsAViewAndACopyHasItsOwnDisplaysUntilDeleted() throws Exception {
		WebClient admin = WebClient.admin();
		String tag = unique("cp");
		int living = buildLiving(admin, tag)[0];
		// A partial search on the living view's prefix finds it but not the kitchen view, while
		// listing by theme does show the kitchen view.
		String list = admin.get("/ViewList.do?searchText=" + tag + "Liv");
		assertTrue(list, list.contains(">" + tag + "Living</a>"));
		assertFalse(list, list.contains(">" + tag + "Kitchen</a>"));
		assertTrue(admin.get("/ViewListByTheme.do?theme=default").contains(">" + tag + "Kitchen</a>"));
		// The same search with the column and lastColumn parameters must still find the view.
		assertTrue(admin.get("/ViewList.do?searchText=" + tag + "Liv&column=2&lastColumn=2").contains(">" + tag + "Living</a>"));
		assertTrue(admin.get("/ViewRetrievePrevious.do?prevViewId=" + living)
				.contains("<h2>View " + tag + "Living (" + living + ")</h2>"));

		String page = admin.get("/ViewCopy.do?id=" + living);
		assertTrue(page, page.contains("This view is a new copy."));
		// The copy keeps the name, so the highest id with that name is the copy.
		String copy = TestDb.value("select max(view_id) from view where name = ?", tag + "Living");
		// Name, order, target view and control of every display, sorted, must match row for row,
		// so the navigator is copied as well as the lamps.
		assertEquals(TestDb.column("select concat(name, sort_order, view_id, control_id) from display where in_view = ? order by 1", living),
				TestDb.column("select concat(name, sort_order, view_id, control_id) from display where in_view = ? order by 1", copy));

		admin.get("/ViewDelete.do?id=" + copy);
		assertNull(TestDb.value("select view_id from view where view_id = ?", copy));
		// Deleting the copy removes its displays too, while the original keeps its three: two
		// lamps and the navigator.
		assertEquals("0", TestDb.value("select count(*) from display where in_view = ?", copy));
		assertEquals("3", TestDb.value("select count(*) from display where in_view = ?", living));
	}

	@Test
	public void exportedViewsAreReadBackByXmlParserIntoTheSameViewsAndControls() throws Exception {
		WebClient admin = WebClient.admin();
		String tag = unique("ex");
		int[] ids = buildLiving(admin, tag);
		int other = createView(admin, tag + "Other");
		String xml = admin.get("/ViewExport.do?viewId=" + ids[0]);
		// The export is served with its own content type, not as a web page.
		assertTrue(admin.contentType, admin.contentType.startsWith("brivivan/xml"));
		assertTrue(xml, xml.contains("<Name>" + tag + "LampA</Name>"));
		// Repeating selectedViews exports both views into one document.
		String listXml = admin.post("/ViewExportList.do", "selectedViews", "" + ids[0], "selectedViews", "" + other);
		assertTrue(listXml, listXml.contains("<Name>" + tag + "Other</Name>"));

		// JDBC settings in properties form, pointing at the test database, for the parser's own
		// connection.
		String props = "driver=org.mariadb.jdbc.Driver\nurl=jdbc:mariadb://localhost:3306/" + TestDb.DB
				+ "\nusername=brivivan\npassword=brivivan\n";
		ServiceLocator.getInstance().configureDriverManager(new ByteArrayInputStream(props.getBytes(StandardCharsets.UTF_8)));
		ServiceLocator.getInstance().setTestMode(true);
		String hardware = TestDb.value("select hardware_id from hardware where name = 'EchoServer'");
		// A fresh theme for each import, so imported views can be told apart from the originals,
		// which live in the default theme.
		String[] themes = { unique("one"), unique("list") };
		String[] files = { xml, listXml };
		for (int i = 0; i < 2; i++) {
			File file = File.createTempFile("view-export", ".xml");
			// The exported text is written as ISO-8859-1 bytes to a temporary file, which is
			// deleted after each parse.
			Files.write(file.toPath(), files[i].getBytes(StandardCharsets.ISO_8859_1));
			XmlParser parser = new XmlParser();
			// The parser gets the file, its name, the EchoServer hardware id and the target theme
			// before parse runs.
			parser.setFileInput(file, file.getName(), hardware, themes[i]);
			parser.parse();
			file.delete();
		}
		// Exporting one view brings back only that view; the kitchen view it links to is not
		// recreated in this theme.
		assertEquals(Arrays.asList(tag + "Living"), TestDb.column("select name from view where theme = ?", themes[0]));
		assertEquals(Arrays.asList(tag + "Living", tag + "Other"),
				TestDb.column("select name from view where theme = ? order by name", themes[1]));
		// %s takes the WHERE clause, so the same query lists controls by view id or by theme, as
		// name, type and order.
		String controls = "select concat(c.name, ':', c.control_type, ':', d.sort_order) from display d "
				+ "join control c on c.control_id = d.control_id join view v on v.view_id = d.in_view "
				+ "where %s order by d.sort_order";
		assertEquals(TestDb.column(String.format(controls, "v.view_id = ?"), ids[0]),
				TestDb.column(String.format(controls, "v.theme = ?"), themes[0]));
		// Only the living view holds controls, so the list import gives its two lamps and nothing
		// for the other view.
		assertEquals(2, TestDb.column(String.format(controls, "v.theme = ?"), themes[1]).size());
	}

	@Test
	public void remapWritesTheNamedDisplayOfThatViewAndAFileWithoutTypeIsRefusedOnce() throws Exception {
		WebClient admin = WebClient.admin();
		String tag = unique("rm");
		int living = buildLiving(admin, tag)[0];
		admin.get("/ViewCopy.do?id=" + living);
		int copy = Integer.parseInt(TestDb.value("select max(view_id) from view where name = ?", tag + "Living"));

		// A mapping file starts with a type line, here graphic, followed by display name = value
		// pairs.
		byte[] mapping = ("type=graphic\n" + tag + "LampA=lamp_on.png\n").getBytes(StandardCharsets.ISO_8859_1);
		String page = admin.postFile("/ViewRemap.do", "mappingFile", "map.properties", mapping, "viewId", "" + living);
		assertTrue(page, page.contains("were remapped"));
		// Only the named display in the posted view changes; lamp B stays empty, and so does the
		// same-named display in the copy.
		assertEquals("lamp_on.png", TestDb.value("select graphic from display where in_view = ? and name = ?", living, tag + "LampA"));
		assertNull(TestDb.value("select graphic from display where in_view = ? and name = ?", living, tag + "LampB"));
		assertNull(TestDb.value("select graphic from display where in_view = ? and name = ?", copy, tag + "LampA"));
		// The copy's display list still shows lamp A.
		assertTrue(admin.get("/DisplayObjectList.do?viewId=" + copy).contains(">" + tag + "LampA<"));

		byte[] noType = (tag + "LampB=x.png\n").getBytes(StandardCharsets.ISO_8859_1);
		// Posted twice with no type line; each reply must carry the message exactly once, since
		// split on the phrase gives occurrences plus one pieces (one occurrence gives 2 pieces).
		for (int i = 0; i < 2; i++) {
			page = admin.postFile("/ViewRemap.do", "mappingFile", "map.properties", noType, "viewId", "" + living);
			assertEquals(page, 1, page.split("needs a type line").length - 1);
		}
		assertNull(TestDb.value("select graphic from display where in_view = ? and name = ?", living, tag + "LampB"));
		// a missing view id on an earlier request is not repeated on later ones
		assertEquals(1, admin.get("/ViewRetrievePrevious.do").split("No View ID Found").length - 1);
		assertEquals(1, admin.get("/ViewRetrievePrevious.do").split("No View ID Found").length - 1);
	}

	@Test
	public void displayObjectsAreCreatedEditedCopiedAndDeletedThroughTheSessionForm() throws Exception {
		WebClient admin = WebClient.admin();
		String tag = unique("do");
		int living = createView(admin, tag + "Living");
		int kitchen = createView(admin, tag + "Kitchen");
		// displayViews=true switches the form to displays that point at a view.
		String form = admin.get("/DisplayObjectList.do?action=new&displayViews=true");
		String list = admin.post("/DisplayObjectList.do", TOKEN, token(form), "action", "create", "displayViews", "true",
				"displayObject.name", tag + "Back", "displayObject.displayOrder", "1",
				"displayObject.inView", "" + kitchen, "displayObject.viewId", "" + living);
		assertTrue(list, list.contains(">" + tag + "Back<"));
		// The new display sits in the kitchen view and points at the living view, so that pair
		// finds its id.
		String id = displayId(kitchen, "view_id", living);

		String edit = admin.get("/DisplayObjectList.do?action=retrieve&displayViews=true&displayId=" + id);
		assertTrue(edit, edit.contains("value=\"" + tag + "Back\""));
		// The update uses the token from the edit page; name and order are saved together, giving
		// Home plus 3.
		admin.post("/DisplayObjectList.do", TOKEN, token(edit), "action", "update", "displayViews", "true",
				"displayObject.name", tag + "Home", "displayObject.displayOrder", "3");
		assertEquals(tag + "Home3", TestDb.value("select concat(name, sort_order) from display where display_id = ?", id));
		// the same edit form again is refused; the copy is made from the list that shows
		list = admin.post("/DisplayObjectList.do", TOKEN, token(edit), "action", "update", "displayViews", "true",
				"displayObject.name", tag + "Again", "displayObject.displayOrder", "3");
		assertTrue(list, list.contains("This form was already submitted"));
		assertEquals(tag + "Home", TestDb.value("select name from display where display_id = ?", id));

		// The copy is posted with the token of the refusal page, checking display_<id> into the
		// living view.
		String view = admin.post("/DisplayObjectList.do", TOKEN, token(list), "action", "copy", "viewId", "" + living,
				"display_" + id, "on");
		assertTrue(view, view.contains("<h2>View " + tag + "Living (" + living + ")</h2>"));
		// The copied display now sits in the living view and still points at it, so that pair
		// finds the copy's id.
		String copied = displayId(living, "view_id", living);
		assertEquals(tag + "Home", TestDb.value("select name from display where display_id = ?", copied));

		list = admin.get("/DisplayObjectList.do?displayViews=true");
		// The delete link is taken from the list as shown, and &amp; is turned back into & before
		// the request.
		Matcher delete = Pattern.compile("action=delete&amp;displayId=" + copied + "&[^\"]*").matcher(list);
		assertTrue(list, delete.find());
		admin.get("/DisplayObjectList.do?" + delete.group().replace("&amp;", "&"));
		assertNull(TestDb.value("select name from display where display_id = ?", copied));
		// copying the deleted one again, as from a page shown before the delete, fails back to the list
		view = admin.get("/DisplayObjectList.do?action=copy&viewId=" + living + "&display_" + copied + "=on");
		assertTrue(view, view.contains("<h2>Display objects in view " + living + "</h2>"));
		// The original display is untouched by the copy, the delete and the failed copy.
		assertEquals(tag + "Home", TestDb.value("select name from display where display_id = ?", id));
	}

	@Test
	public void displayObjectErrorsAreShownOnTheList() throws Exception {
		WebClient admin = WebClient.admin();
		// A delete with no displayId falls back to the list with the error listed.
		String page = admin.post("/DisplayObjectList.do", TOKEN, token(admin.get("/DisplayObjectList.do")), "action", "delete");
		assertTrue(page, page.contains("<h2>Display objects</h2>") && page.contains("<li>No DisplayObject ID Found</li>"));
		// an id that is not a number, right after the new form, gives the error on the list too
		admin.get("/DisplayObjectList.do?action=new");
		page = admin.get("/DisplayObjectList.do?action=retrieve&displayId=first");
		assertTrue(page, page.contains("<h2>Display objects</h2>")
				&& page.contains("<li>An error occurred while processing the request; see the log.</li>"));
	}

	/**
	 * Matches only a hex token value, taken from any field whose name ends in TOKEN.
	 */
	private static String token(String page) {
		Matcher m = Pattern.compile("TOKEN\" value=\"([0-9a-f]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	@Test
	public void flashTemplatesAreCreatedOnceEachAndFilteredByType() throws Exception {
		WebClient admin = WebClient.admin();
		String tag = unique("fl");
		// One token used for two creates; the second is refused and saves nothing.
		String token = token(admin.get("/FlashNew.do"));
		String page = admin.post("/FlashCreate.do", "org.apache.struts.taglib.html.TOKEN", token,
				"template", tag + "nav.swf", "type", "viewNav", "theme", "default");
		String navId = TestDb.value("select flash_id from flash_templates where template = ?", tag + "nav.swf");
		// the new template opens for editing
		assertTrue(page, page.contains("name=\"flashId\" value=\"" + navId + "\""));
		page = admin.post("/FlashCreate.do", "org.apache.struts.taglib.html.TOKEN", token,
				"template", tag + "again.swf", "type", "viewNav", "theme", "default");
		assertTrue(page, page.contains("already submitted"));
		assertNull(TestDb.value("select flash_id from flash_templates where template = ?", tag + "again.swf"));

		// A fresh token is needed for each further create.
		admin.post("/FlashCreate.do", "org.apache.struts.taglib.html.TOKEN", token(admin.get("/FlashNew.do")),
				"template", tag + "room.swf", "type", "view", "theme", "default");
		// The type filter keeps the view template and drops the navigator one; without a type both
		// show.
		String views = admin.get("/FlashList.do?type=view&searchText=" + tag);
		assertTrue(views, views.contains(tag + "room.swf") && !views.contains(tag + "nav.swf"));
		String all = admin.get("/FlashList.do?searchText=" + tag);
		assertTrue(all, all.contains(tag + "room.swf") && all.contains(tag + "nav.swf"));

		// Update and delete post no token; the id alone selects the row.
		admin.post("/FlashUpdate.do", "flashId", navId, "template", tag + "nav2.swf", "type", "viewNav", "theme", "default");
		assertEquals(tag + "nav2.swf", TestDb.value("select template from flash_templates where flash_id = ?", navId));
		admin.get("/FlashDelete.do?id=" + navId);
		assertNull(TestDb.value("select template from flash_templates where flash_id = ?", navId));
	}
}
