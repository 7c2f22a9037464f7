/*
 * Drives the category admin pages over HTTP as an administrator and checks the category table
 * through TestDb. Names carry System.nanoTime so that runs don't collide with existing rows. Each
 * create goes through createCategory, which fetches the new-category page for its Struts
 * transaction token before posting. TOKEN, token and createCategory are static so that other test
 * classes can reuse them.
 */
package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Command categories through the admin screens: a category inside another, its edit page, and
 * deleting the parent.
 */
public class CategoryAdminIT {

	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/**
	 * Pulls the hex value out of the hidden token field. When a page has no token, the assertion
	 * fails and shows the whole page as its message.
	 */
	static String token(String page) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(TOKEN) + "\" value=\"([0-9a-f]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** Creates a category through the new/create screens; returns its id. */
	static String createCategory(WebClient admin, String name, String parentId) throws Exception {
		String form = admin.get("/CategoryNew.do");
		admin.post("/CategoryCreate.do", TOKEN, token(form), "name", name, "parentId", parentId);
		// Finds the id by name, so category names must be unique within a run; a null id means the
		// create was not stored.
		String id = TestDb.value("select category_id from category where name = ?", name);
		assertNotNull(name, id);
		return id;
	}

	@Test
	public void createsAChildCategoryAndEditsIt() throws Exception {
		WebClient admin = WebClient.admin();
		String parentName = "catP" + System.nanoTime();
		// Parent id 0 makes a top-level category.
		String parent = createCategory(admin, parentName, "0");
		String child = createCategory(admin, parentName + "c", parent);
		assertEquals(parent, TestDb.value("select parent_id from category where category_id = ?", child));
		assertTrue(admin.get("/CategoryList.do").contains(parentName + "c"));

		// the edit page posts both ids: update reads categoryId, the copy onto the bean writes id
		String edit = admin.get("/CategoryRetrieve.do?categoryId=" + child);
		assertTrue(edit, edit.contains("name=\"id\" value=\"" + child + "\""));
		admin.post("/CategoryUpdate.do", "categoryId", child, "id", child, "name", parentName + "r", "parentId", parent);
		assertEquals(parentName + "r", TestDb.value("select name from category where category_id = ?", child));

		// Deleting the parent also removes the child, as the third test checks.
		admin.get("/CategoryDelete.do?id=" + parent);
	}

	@Test
	public void updatingACategoryThatWasDeletedGoesBackToTheList() throws Exception {
		WebClient admin = WebClient.admin();
		String name = "catG" + System.nanoTime();
		String id = createCategory(admin, name, "0");
		admin.get("/CategoryDelete.do?id=" + id);
		// Updating an id that no longer exists must still answer 200 with the category list, and
		// must not bring the row back under either the old or the new name.
		String list = admin.post("/CategoryUpdate.do", "categoryId", id, "id", id, "name", name + "r", "parentId", "0");
		assertEquals(200, admin.status);
		assertTrue(list, list.contains("Command categories"));
		assertNull(TestDb.value("select category_id from category where name like ?", name + "%"));
	}

	@Test
	public void deletingTheParentRemovesItsChildButNoControlCategory() throws Exception {
		WebClient admin = WebClient.admin();
		String name = "catD" + System.nanoTime();
		String parent = createCategory(admin, name, "0");
		String child = createCategory(admin, name + "c", parent);
		String grandChild = createCategory(admin, name + "g", child);
		// A control category with the same parent id checks that deleting command categories
		// leaves control_category alone; the finally block removes it either way.
		TestDb.update("insert into control_category (name, parent_id) values (?, ?)", name + "ctl", parent);
		try {
			String list = admin.get("/CategoryDelete.do?id=" + parent);
			assertTrue(list, list.contains("Command categories"));
			assertNull(TestDb.value("select name from category where category_id in (?, ?, ?)", parent, child, grandChild));
			assertEquals(name + "ctl", TestDb.value("select name from control_category where parent_id = ?", parent));
		} finally {
			TestDb.update("delete from control_category where name = ?", name + "ctl");
		}
	}

	@Test
	public void aSecondSubmitOfTheSameCreateFormIsRefused() throws Exception {
		WebClient admin = WebClient.admin();
		String name = "catT" + System.nanoTime();
		String token = token(admin.get("/CategoryNew.do"));
		admin.post("/CategoryCreate.do", TOKEN, token, "name", name, "parentId", "0");
		// Reusing a token that the first post already consumed must be refused, and the count
		// proves only one row was stored.
		String page = admin.post("/CategoryCreate.do", TOKEN, token, "name", name, "parentId", "0");
		assertTrue(page, page.contains("already submitted"));
		assertEquals("1", TestDb.value("select count(*) from category where name = ?", name));
		TestDb.update("delete from category where name = ?", name);
	}
}
