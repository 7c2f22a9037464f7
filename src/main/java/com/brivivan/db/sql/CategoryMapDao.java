/*
 * JDBC access to the category table: insert, update, delete with removal of all descendant rows,
 * and lookups by id, by name, for all rows, or by parent. Each method takes its own connection
 * from BaseSqlDao and closes the statement and connection in finally. Write methods commit, or
 * roll back and rethrow on SQLException. Read methods log the error and return what they have,
 * which is null or a possibly partial list. Every read maps rows through populateXCategory using
 * the shared SELECT column list.
 */
package com.brivivan.db.sql;

import com.brivivan.common.XCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class CategoryMapDao extends BaseSqlDao
{
	private final static Logger log = Logger.getLogger(CategoryMapDao.class);

	/**
	 * Ends with the table name and a trailing space so callers can append a where clause;
	 * populateXCategory reads exactly these five columns.
	 */
	private final String SELECT = "select category_id, name, parent_id, top_level, upload_key from category ";

	/***     Category Methods      ***/
	public int insertCategory(XCategory category)
		throws SQLException
	{
		log.debug("insertCategory() - Enter");

		int		 result = -1;

		String sql = "insert into category "
				   + "(name, parent_id, upload_key) values "
				   + "(?, ?, ?)";

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{	
			con = getConnection();
	
			// Asks the driver to return generated keys so the new category_id can be read after
			// the insert.
			statement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			// set parameters in sql
			statement.setString(1, category.getName());
			statement.setInt(2, category.getParentId());
			// top_level is not written here or in updateCategory; it is only read back by
			// populateXCategory.
			statement.setInt(3, category.getUploadKey());

			statement.executeUpdate();

			// commit
			commit(con);
	
			// get the generated category id
			result = getPrimaryKey(statement);
		}
		catch (SQLException e)
		{
			log.error("insertCategory - " + e.getMessage());
			rollback(con);
			throw e;
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("insertCategory() - Exit");

		return result;
	}

	public void updateCategory(XCategory category)
		throws SQLException
	{
		log.debug("updateCategory() - Enter");

		String sql = "update category set "
				   + "name = ?, parent_id = ?, upload_key = ? "
				   + "where category_id = ?";

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{	
			con = getConnection();
	
			statement = con.prepareStatement(sql);

			// set parameters in sql
			statement.setString(1, category.getName());
			statement.setInt(2, category.getParentId());
			statement.setInt(3, category.getUploadKey());
			// Binds the fourth placeholder, the category_id in the where clause, so the row is
			// matched by id while name, parent and upload key change.
			statement.setInt(4, category.getId());

			statement.executeUpdate();

			// commit
			commit(con);
		}
		catch (SQLException e)
		{
			log.error("updateCategory - " + e.getMessage());
			rollback(con);
			throw e;
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("updateCategory() - Exit");
	}

	public void deleteCategory(int catId)
		throws SQLException
	{
		log.debug("deleteCategory() - Enter");

		String sql = "delete from category where category_id = ?";

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{
			con = getConnection();

			statement = con.prepareStatement(sql);

			// set parameters in sql
			statement.setInt(1, catId);

			statement.executeUpdate();

			// commit
			commit(con);

			// Delete the child categories
			deleteChildCategories(catId);
		}
		catch (SQLException e)
		{
			log.error("deleteCategory - " + e.getMessage());
			rollback(con);
			throw e;
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("deleteCategory() - Exit");
	}

	/**
	 * Walks down the tree depth-first, deleting category rows for each child before doing
	 * the parent. Each level is a separate transaction.
	 */
	private void deleteChildCategories(int parentId)
		throws SQLException
	{
		log.debug("deleteChildCategories() - Enter");

		// get the list of children
		List<XCategory> categories = getCategoryChildList(parentId);

		// Loop through all of the children
		for (Iterator<XCategory> i = categories.iterator(); i.hasNext(); )
		{
			// Get the next category
			XCategory cat = i.next();

			log.debug("Category " + cat.getName() + " " + cat.getId()
						+ "/" + cat.getParentId());

			// Recursing before this level's delete lets each grandchild be found through its
			// parent's id while that parent still exists; children with id 0 are not descended
			// into.
			if (cat.getId() != 0)
				deleteChildCategories(cat.getId());
		}

		// Removes every direct child of parentId in one statement after their subtrees are gone.
		// If getCategoryChildList swallowed an error, only these direct children go.
		String sql = "delete from category where parent_id = ?";

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{
			con = getConnection();

			statement = con.prepareStatement(sql);

			// set parameters in sql
			statement.setInt(1, parentId);

			statement.executeUpdate();

			// commit
			commit(con);
		}
		catch (SQLException e)
		{
			log.error("deleteChildCategories - " + e.getMessage());
			rollback(con);
			throw e;
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("deleteChildCategories() - Exit");
	}

	public XCategory getCategory(int id)
	{
		log.debug("getCategory() - Enter");

		XCategory category = null;

		String sql = SELECT;

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{
			con = getConnection();

			sql = sql + "where category_id = ?";

			statement = con.prepareStatement(sql);

			statement.setInt(1, id);

			ResultSet result = statement.executeQuery();

			// read the first matching row
			if (result.next())
			{
				category = populateXCategory(result);
			}

			closeResultSet(result);
		}
		catch (SQLException e)
		{
			// Errors are logged and swallowed, so the caller gets null, just as for a missing id.
			log.error("getCategory - " + e.getMessage());
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("getCategory() - Exit");

		return category;
	}

	public XCategory getCategoryByName(String name)
	{
		log.debug("getCategoryByName() - Enter");

		XCategory category = null;

		String sql = SELECT;

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{
			con = getConnection();

			sql = sql + "where name = ?";

			statement = con.prepareStatement(sql);

			statement.setString(1, name);

			ResultSet result = statement.executeQuery();

			// read the first matching row
			if (result.next())
			{
				// If several rows share the name, only the first one the database returns is used.
				category = populateXCategory(result);
			}

			closeResultSet(result);
		}
		catch (SQLException e)
		{
			log.error("getCategoryByName - " + e.getMessage());
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("getCategoryByName() - Exit");

		return category;
	}

	public List<XCategory> getCategoryList()
	{
		log.debug("getCategoryList() - Enter");

		List<XCategory> list = new ArrayList<XCategory>();

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{
			con = getConnection();

			statement = con.prepareStatement(SELECT);

			ResultSet result = statement.executeQuery();

			// read query result rows
			while (result.next())
			{
				list.add(populateXCategory(result));
			}

			closeResultSet(result);
		}
		catch (SQLException e)
		{
			// On error the list holds whatever rows were read before the failure, possibly none.
			log.error("getCategoryList - " + e.getMessage());
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("getCategoryList() - Exit");

		return list;
	}

	private List<XCategory> getCategoryChildList(int parentId)
	{
		log.debug("getCategoryChildList() - Enter");

		List<XCategory> list = new ArrayList<XCategory>();

		String sql = SELECT;

		// PreparedStatement
		Connection 			   con = null;
		PreparedStatement statement = null;

		try
		{
			con = getConnection();

			sql = sql + "where parent_id = ?";

			statement = con.prepareStatement(sql);

			statement.setInt(1, parentId);

			ResultSet result = statement.executeQuery();

			// read query result rows
			while (result.next())
			{
				list.add(populateXCategory(result));
			}

			closeResultSet(result);
		}
		catch (SQLException e)
		{
			log.error("getCategoryChildList - " + e.getMessage());
		}
		finally
		{
			closeStatement(statement);
			closeConnection(con);
		}

		log.debug("getCategoryChildList() - Exit");

		return list;
	}

	private XCategory populateXCategory(ResultSet rs)
		throws SQLException
	{
		XCategory cat = new XCategory();

		// Column names must stay in step with the SELECT field; a missing column throws
		// SQLException to the calling method.
		cat.setId(rs.getInt("category_id"));
		cat.setName(rs.getString("name"));
		cat.setParentId(rs.getInt("parent_id"));
		cat.setTopLevel(rs.getInt("top_level"));
		cat.setUploadKey(rs.getInt("upload_key"));

		return cat;
	}
}
