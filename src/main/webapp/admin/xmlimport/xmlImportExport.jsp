<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Export / import the configuration</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Export the configuration</h2>
<p><a href="<%= request.getContextPath() %>/XmlExport.do">Export every table as XML (export.xml)</a></p>
<h2>Import a configuration</h2>
<p>Importing replaces the rows of every table the file names, then resets the server.</p>
<html:form action="/XmlImport" method="post" enctype="multipart/form-data">
  XML file: <html:file property="file"/>
  <html:submit value="Import"/>
</html:form>
</body>
</html>
