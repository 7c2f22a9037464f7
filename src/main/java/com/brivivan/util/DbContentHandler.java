/*
 * Loads an XML dump into the database as SAX events arrive: a table element clears the named
 * table, and each following row element becomes one parameterized insert into that table. The
 * current table name and the parameter list rowValues are instance state shared by startElement,
 * generateSql and executeUpdate, so generateSql must run right before executeUpdate for each row.
 * Each statement opens and closes its own connection. An SQLException is logged and added to the
 * errors list rather than stopping the parse. Tables in the exclusion list are neither cleared nor
 * filled.
 */
package com.brivivan.util;

import com.brivivan.server.ServerDbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports an XML file into the database.
 * This used in conjunction with the <code>DbMaintenance</code> to import XML into the database.
 */
public class DbContentHandler extends DefaultHandler 
{
   private static final Logger log = Logger.getLogger(DbContentHandler.class);

   private static final String SQL_DELETE = "delete from ";
   private static final String SQL_INSERT = "insert into ";
   
   private StringBuffer textBuffer = null;
   private String currentTable = null;
   /**
    * Copied in the constructor, so later changes to the caller's list do not affect this handler.
    */
   private List<String> excludeTables = null;
   private List<String> errors = new ArrayList<String>();
   /**
    * Parameters for the row whose SQL generateSql built last. The list is replaced, not cleared,
    * at each row.
    */
   private List<String> rowValues = new ArrayList<String>();
   /**
    * Cached once fetched successfully. An empty string means identifiers are sent unquoted.
    */
   private String identifierQuote = null;
   
   public DbContentHandler(List<String> excl) 
   {
      excludeTables = new ArrayList<String>(excl);
   }
   
   private String getCurrentTable()
   {
      return currentTable;
   }

   private void setCurrentTable(String currentTable)
   {
      this.currentTable = currentTable;
   }
   
   /**
    * 
    * @return A List of Strings representing any error that may have occurred during import of XML.
    */
   public List<String> getErrors() 
   {
      return errors;
   }

   /**
    * Executes the given <code>sql</code>. An Exception that arises during execution of the <code>sql</code> will be reported as a String
    * and accessible via the <code>getErrors</code> method.
    * @param sql The <code>String</code> representing the SQL to execute.
    */
   private void executeSql(String sql) 
   {
      Connection conn = null;
      Statement stmt = null;
      try 
      {
         conn = ServerDbUtil.getDataSourceConnection();
         stmt = conn.createStatement();
         stmt.setEscapeProcessing(true);
         stmt.executeUpdate(sql);
      }
      catch (SQLException e) 
      {
         log.error("SQLException occurred: " + e.getMessage() + " ----> " + sql);
         // Recorded so the caller can report failures after the import, while parsing continues
         // with the next element.
         errors.add("SQLException occurred: " + e.getMessage() + " ----> " + sql );
      }
      finally 
      {
         ServerDbUtil.closeStatement(stmt);
         ServerDbUtil.closeConnection(conn);
      }
      
   }

   private void executeUpdate(String sql, List<String> params) 
   {
      Connection conn = null;
      PreparedStatement stmt = null;
      try 
      {
         conn = ServerDbUtil.getDataSourceConnection();
         stmt = conn.prepareStatement(sql);
         // JDBC parameters are 1-based, hence i + 1.
         for (int i=0; i<params.size(); i++) 
         {
            stmt.setString(i + 1, params.get(i));
         }
         stmt.executeUpdate();
      }
      catch (SQLException e) 
      {
         log.error("SQLException occurred: " + e.getMessage() + " ----> " + sql);
         errors.add("SQLException occurred: " + e.getMessage() + " ----> " + sql );
      }
      finally 
      {
         ServerDbUtil.closeStatement(stmt);
         ServerDbUtil.closeConnection(conn);
      }
   }

   private String getIdentifierQuote() 
   {
      if (identifierQuote == null) 
      {
         Connection conn = null;
         try 
         {
            conn = ServerDbUtil.getDataSourceConnection();
            String q = conn.getMetaData().getIdentifierQuoteString();
            // JDBC reports a space when identifier quoting is unsupported, and trim turns that
            // into an empty string.
            identifierQuote = (q == null) ? "" : q.trim();
         }
         catch (SQLException e) 
         {
            log.error("SQLException occurred: " + e.getMessage());
            // Returns without caching, so the next call tries the lookup again.
            return "";
         }
         finally 
         {
            ServerDbUtil.closeConnection(conn);
         }
      }
      return identifierQuote;
   }

   private String quoteIdentifier(String name) 
   {
      String q = getIdentifierQuote();
      if (name == null || q.length() == 0) 
      {
         return name;
      }
      // Embedded quote characters are doubled. With a backtick quote, a`b becomes `a``b`.
      return q + name.replace(q, q + q) + q;
   }

   /**
    * Reverses the export encoding. Null or empty input becomes "null" via checkForNull, and "null"
    * in any case yields a Java null parameter. A value wrapped in single quotes loses them and has
    * '' collapsed to ', so 'O''Brien' binds as O'Brien. A lone ' fails the length check and, like
    * an unquoted number, passes through unchanged.
    */
   private String toParameterValue(String val) 
   {
      String v = checkForNull(val);
      if ("null".equalsIgnoreCase(v)) 
      {
         return null;
      }
      if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) 
      {
         return v.substring(1, v.length() - 1).replace("''", "'");
      }
      return v;
   }
   
   /**
    * Reads only the first attribute, and only when it is named name. Any other layout yields null.
    */
   private String getTableName(Attributes attr) 
   {
      String table = null;
      if (attr != null) 
      {
         // Local names are empty when the parser is not namespace-aware, so the qualified name is
         // used instead.
         String s = attr.getLocalName(0);
         if ("".equals(s)) 
         {
            s = attr.getQName(0);
         }
         if ("name".equalsIgnoreCase(s))
         {
            table = attr.getValue(0);
         }
      }
      return table;
   }
   
   private String generateSql(Attributes attr) 
   {
      String table = getCurrentTable();
      if (excludeTables.contains(table)) 
      {
         log.debug( table + " marked to exclude. Line ignored." );
         return null;
      }
      // A fresh list for each row, so parameters from a previous row never leak into this insert.
      rowValues = new ArrayList<String>();
      StringBuilder sb = new StringBuilder(SQL_INSERT + quoteIdentifier(table) + " (");
      ArrayList<String> names = new ArrayList<String>();
      ArrayList<String> values = new ArrayList<String>();
      
      if (attr != null) 
      {
         for (int i=0; i<attr.getLength(); i++) 
         {
            String s = attr.getLocalName(i);
            if ("".equals(s)) 
            {
               s = attr.getQName(i);
            }
            names.add(s);
            String val = attr.getValue(i);
            
            //Convert a serial_port device path into a port number
            if ("hardware".equalsIgnoreCase(table)) 
            {
               // For the hardware table, a serial_port value containing /dev/ttyS is rewritten.
               // Quotes are stripped, the text after the prefix goes through
               // BrivivanUtils.convertStringToInt, and one is added, so a suffix converting to 0
               // becomes port 1.
               if ("serial_port".equalsIgnoreCase(s)) 
               {
                  String fromPort = "/dev/ttyS";
                  if (val.indexOf(fromPort) != -1) //contains /dev/ttyS
                  {
                     val = String.valueOf(BrivivanUtils.convertStringToInt(BrivivanUtils.stripChar(val, '\'').substring(fromPort.length()))+1);
                  }
               }
            }
            values.add(val);
         }
         int i=0;
         // The last name and value are appended after each loop without a trailing separator. For
         // three attributes size is 2, so each loop emits two "col, " or "?, " pieces and i ends
         // at 2 for the final entry.
         int size = names.size()-1;
         
         //Builds column names
         for (i=0; i<size; i++) 
         {
            sb.append(quoteIdentifier(names.get(i))).append(", ");
         }
         sb.append(quoteIdentifier(names.get(i)));
         sb.append(") values (");
         //Build values
         for (i=0; i<size; i++) 
         {
            sb.append("?, ");
            // Values are bound in column order, so rowValues index i lines up with placeholder i +
            // 1 in executeUpdate.
            rowValues.add(toParameterValue(values.get(i)));
         }
         sb.append("?");
         rowValues.add(toParameterValue(values.get(i)));
         sb.append(")");
         return sb.toString();
      }
      return "";
   }
   
   /**
    * Normalizes null or empty input to the text "null", which toParameterValue then turns into a
    * null parameter.
    */
   private String checkForNull( String val ) 
   {
      try 
      {
         if (val == null || val.length() == 0 )
         {
            return "null";
         }
      }
      catch (Exception e) 
      {}
      return val;
   }

   @Override
public void startDocument()
      throws SAXException {
      
   }

   @Override
public void endDocument()
      throws SAXException {
      
   }
   
   @Override
public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
      String s = localName;
      if ("".equals(s)) {
         s = qName;
      }
      if ("table".equalsIgnoreCase(s)) {
         String table = getTableName(atts);
         setCurrentTable(table);
         // excluded tables keep their rows, as generateSql skips the file's rows for them
         if (!excludeTables.contains(table)) {
            // Clearing happens when the table element opens, before any of its rows are inserted.
            executeSql(SQL_DELETE + quoteIdentifier(getCurrentTable()));
         }
      }
      else if ("row".equalsIgnoreCase(s)) {
         String sql = generateSql(atts);
         // A null result means the current table is excluded, so no statement runs for this row.
         if (sql != null) {
            log.debug(sql);
            executeUpdate(sql, rowValues);
         }
      }
   }

   @Override
public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
   }

   @Override
public void characters(char[] ch, int start, int length)
      throws SAXException {
      String s = new String(ch, start, length);
      // Text content is accumulated across calls, because SAX may deliver one text node in several
      // chunks.
      if (textBuffer == null ) {
         textBuffer = new StringBuffer(s);
      }
      else {
         textBuffer.append(s);
      }
   }
}
