<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Import failed</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Import failed</h2>
<p><a href="<%= request.getContextPath() %>/MfgUploadForm.do">Import another file</a> |
   <a href="<%= request.getContextPath() %>/UploadManagerList.do">Upload manager</a></p>
</body>
</html>
