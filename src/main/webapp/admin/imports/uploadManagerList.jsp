<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>Upload manager</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Upload manager</h2>
<% String c = request.getContextPath(); %>
<display:table name="uploads" id="upload" requestURI="/UploadManagerList.do">
  <display:column property="uploadId" title="Id"/>
  <display:column property="creator" title="Created by"/>
  <display:column property="description" title="Description"/>
  <display:column title="Delete">
    <a href="<%= c %>/UploadManagerList.do?action=delete&amp;uploadId=<%= ((com.brivivan.common.Upload) upload).getUploadId() %>"
       onclick="return confirm('Delete this upload and every row it made?')">delete</a>
  </display:column>
</display:table>
<p><a href="<%= c %>/MfgUploadForm.do">Import a manufacturer configuration file</a></p>
</body>
</html>
