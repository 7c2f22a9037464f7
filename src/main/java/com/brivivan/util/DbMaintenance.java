package com.brivivan.util;

import com.brivivan.server.ServerDbUtil;
import com.brivivan.server.ServiceLocator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Contains methods to either XML import or export of database using <code>DbContentHandler</code>.
 */
public class DbMaintenance 
{
   
   private static final String EXPORT_NAME = "brivivan_export";
   private static final String TABLE_NAME = "table";
   /**
    * MySQL syntax: each result row holds one table name in its first column.
    */
   private static final String TABLE_LIST = "show tables";
   private static final String GET_TABLE = "select * from ";
   private static final String CDATA = "CDATA";
   private static final Logger log = Logger.getLogger(DbMaintenance.class);
   /**
    * Tables listed here are left out of the export, and on import they are neither cleared nor
    * filled.
    */
   private static final List<String> EXCLUDE_TABLES = new ArrayList<String>(2);
   
   private Reader reader = null;
   private Writer writer = null;
   private List<String> errors = null;

   static 
   {
      EXCLUDE_TABLES.add("mfg_parser");
      EXCLUDE_TABLES.add("brivivan_keys");
   }
      
   /**
    * Returns a <code>List</code> of <code>String</code> objects representing any error message that
    * may have occurred during an import.
    * @return The <code>list</code> of <code>String</code> objects containing an error message if not <code>null</code>.
    */
   public List<String> getErrors() 
   {
      // Null when no import has run or the last one had no errors.
      return errors;
   }
   /**
    * Coverts the list of error Strings to an HTML formated String representation of those errors.
    * @return The HTML <code>String</code> representation of the errors.
    */
   public String getErrorsAsHtmlString() 
   {
      // Returns null rather than an empty string when there are no errors.
      if (errors != null && !errors.isEmpty()) 
      {
         StringBuilder sb = new StringBuilder("<br/>");
         for (String error : errors ) 
         {
            sb.append(error).append("<br/><br/>");
         }
         return sb.toString();
      }
      return null;
   }
   
   /**
    * Imports data into the database from an XML formated <code>Reader</code>.
    * @throws IOException Thrown if the <code>DbMaintenance</code> <code>Reader</code> is not specified or it is not ready to read.
    */
   public void xmlImport() throws IOException
   {
      if (isReadReady()) 
      {
         try 
         {
            // Throws SAXException if this parser class cannot be loaded; that is handled below
            // like a parse error.
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            // Do not resolve external entities or load external DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The whole file is read and parsed once before the import, so a file that is not
            // well-formed empties no table.
            StringBuilder file = new StringBuilder();
            char[] chars = new char[4096];
            for (int n; (n = getReader().read(chars)) != -1;)
            {
               file.append(chars, 0, n);
            }
            String xml = file.toString();
            // This pass has no content handler, so it only checks the document.
            parser.parse(new InputSource(new StringReader(xml)));
            DbContentHandler contentHandler = new DbContentHandler(EXCLUDE_TABLES);
            parser.setContentHandler(contentHandler);
            // The second pass runs over the same buffered text because the Reader can only be
            // consumed once.
            parser.parse(new InputSource(new StringReader(xml)));
            // An empty list is turned into null, so "no errors" always reads as null.
            errors = contentHandler.getErrors();
            if (errors != null && errors.isEmpty()) 
            {
               errors = null;
            }
         }
         catch (SAXException e)
         {
            // Read and parse failures are reported through errors, not thrown. Only a missing
            // DataSource or reader makes this method throw.
            log.error("SAXException occurred: " + e.getMessage());
            errors = new ArrayList<String>();
            errors.add("SAXException occurred: " + e.getMessage());
         }
         catch (IOException e)
         {
            log.error("IOException occurred: " + e.getMessage());
            errors = new ArrayList<String>();
            errors.add("IOException occurred: " + e.getMessage());
         }
      }
      else 
      {
         throw new IOException("Unable to read file.");
      }
   }

   /**
    * Exports all data from the database as XML and writes the XML to the <code>Writer</code>.
    * @throws IOException Thrown if the <code>DbMaintenance</code> <code>Writer</code> is not specified or it is not ready to write, or if writing the XML fails
    */
   public void xmlExport()  throws IOException
   {
      if (isWriteReady()) 
      {
         try 
         {
            Connection conn = null;
            Statement stmt = null;
            AttributesImpl attr = new AttributesImpl();
            // The output declares ISO-8859-1, is indented, and uses four spaces per level.
            OutputFormat output = new OutputFormat("XML","ISO-8859-1",true);
            output.setIndent(4);
            XMLSerializer serializer = new XMLSerializer(getWriter(), output);
            ContentHandler ch = serializer.asContentHandler();
            
            ch.startDocument();
            // attr is still empty here, so the root element has no attributes. The same attr
            // object is cleared and reused for every table and row.
            ch.startElement("", "", EXPORT_NAME, attr);
            
            //Add table content
            List<String> list = getListOfTables();
            for (String tablename : list )
            {
               attr.clear();
               attr.addAttribute("", "", "name", CDATA, tablename);
               ch.startElement("", "", TABLE_NAME, attr);
               
               try 
               {
                  // One connection per table. An SQL failure is logged and leaves that table's
                  // element empty or partial, and the export moves on to the next table.
                  conn = ServerDbUtil.getDataSourceConnection();
                  stmt = conn.createStatement();
                  // The table name comes from the database's own listing and is appended as is.
                  ResultSet rs = stmt.executeQuery(GET_TABLE + tablename);
                  ResultSetMetaData md = rs.getMetaData();
                  int columns = md.getColumnCount();
                  String colName;
                  String colVal;
                  int type;
                  while (rs.next()) 
                  {
                     attr.clear();
                     for (int i=1;i<=columns;i++) 
                     {
                        colName = md.getColumnName(i);
                        type = md.getColumnType(i);
                        colVal = rs.getString(colName);
                        if (colVal != null) 
                        {
                           // Character columns are quoted with inner quotes doubled, which is the
                           // form toParameterValue undoes. O'Brien is written as 'O''Brien', and
                           // an empty string as ''. Other types are written bare.
                           if ((type == java.sql.Types.VARCHAR) || 
                               (type == java.sql.Types.LONGVARCHAR) || 
                               (type == java.sql.Types.CHAR)) 
                           {
                              colVal = colVal.replaceAll("'", "''");
                              colVal = "'"+ colVal + "'";
                           }
                        }
                        attr.addAttribute("", "", colName, CDATA, colVal);
                     }
                     // Each row is an empty element whose attributes are the column values.
                     ch.startElement("", "", "row", attr);
                     ch.endElement("", "", "row");
                  }
                  rs.close();
                  
               }
               catch (SQLException e) 
               {
                  log.error("An SQLException occurred: " + e.getMessage());
               } 
               finally 
               {
                  ServerDbUtil.closeStatement(stmt);
                  ServerDbUtil.closeConnection(conn);
               }
               ch.endElement("", "", TABLE_NAME);
               //END TABLE Content
            }
            ch.endElement("", "", EXPORT_NAME);
            ch.endDocument();
         }
         catch (SAXException e)
         {
            log.error("SAXException occurred: " + e.getMessage());
            // SAX errors are wrapped so callers only need to handle IOException.
            throw new IOException(e.getMessage(), e);
         }
         catch (IOException e)
         {
            log.error("IOException occurred: " + e.getMessage());
            throw e;
         }
      }
      else 
      {
         throw new IOException("Unable to write file.");
      }
   }
   /**
    * 
    * @return A List of tables in String form.
    */
   private List<String> getListOfTables() 
   {
      // Stays null if the table listing query fails.
      List<String> list = null;
      Connection conn = null;
      Statement stmt = null;
      
      try 
      {
         conn = ServerDbUtil.getDataSourceConnection();
         stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(TABLE_LIST);
         list = convertRStoList(rs);
      }
      catch (SQLException e) 
      {
         log.error("An SQLException occurred: " + e.getMessage());
      } 
      finally 
      {
         ServerDbUtil.closeStatement(stmt);
         ServerDbUtil.closeConnection(conn);
      }
      return list;
   }
   /**
    * Converts all names from the results set.
    * @param rs The <code>ResultSet</code> to convert.
    * @return A <code>List</code> of <code>String</code> objects.
    */
   private List<String> convertRStoList(ResultSet rs) 
   {
      return convertRStoList(rs, 1);
   }
   /**
    * Reads the first columns values of each row and drops excluded table names. An SQL error
    * partway through returns the names gathered so far.
    */
   private List<String> convertRStoList(ResultSet rs, int columns) 
   {
      List<String> list = new ArrayList<String>();

      if( rs != null) 
      {
         try 
         {
            while (rs.next()) 
            {
               for (int i=1; i<columns+1; i++) 
               {
                  String value = rs.getString(i);
                  if (!EXCLUDE_TABLES.contains(value)) 
                  {
                     list.add(value);
                  }
               }
            }
         }
         catch (SQLException e) 
         {
            log.error("convertRStoList - SQLException " + e.getMessage());
         }
      }
      return list;
   }
   
   private Reader getReader() 
   {
      return reader;
   }
   public void setReader(Reader reader) 
   {
      this.reader = reader;
   }
   private Writer getWriter() 
   {
      return writer;
   }
   public void setWriter(Writer writer) 
   {
      this.writer = writer;
   }
   /**
    * Validates the ability to access the database.
    * @return <code>true</code> if we are able to access the database, <code>false</code> otherwise.
    */
   private boolean isReady() 
   {
      if (!ServiceLocator.getInstance().isReady()) 
      {
         log.error("Unable to export. No db DataSource created.");
         return false;
      }
      return true;
   }
   /**
    * Validates the ability to access the database and the ability to read the <code>Reader reader</code>.
    * @return <code>true</code> if we are able to access the database and the file to be imported may be read, <code>false</code> otherwise.
    */
   private boolean isReadReady() 
   {
      // The DataSource is checked before the reader.
      if (!isReady())
      {
         return false;
      }
      if (getReader() == null) 
      {
         log.error("Unable to export. No input reader specified.");
         return false;
      }
      return true;
   }

   /**
    * Validates the ability to access the database and the ability to write the <code>Writer writer</code>.
    * @return <code>true</code> if we are able to access the database and the file to be exported may be written, <code>false</code> otherwise.
    */
   private boolean isWriteReady() 
   {
      if (!isReady()) 
      {
         return false;
      }
      if (getWriter() == null) 
      {
         log.error("Unable to export. No output writer specified.");
         return false;
      }
      return true;
   }
}
