<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Configuration imported</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Configuration imported</h2>
<p>The file was imported and the server was reset.</p>
<p><a href="<%= request.getContextPath() %>/XmlImportExportForm.do">Export / import again</a></p>
</body>
</html>
