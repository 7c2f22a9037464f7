<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<% String c = request.getContextPath(); %>
<html>
<head><title>Add commands to a control</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Add commands to control ${param.controlId}</h2>
<form action="<%= c %>/CommandAdd.do" method="post">
  <input type="hidden" name="controlId" value="${param.controlId}"/>
  <display:table name="requestScope.commandList" id="cmd">
    <display:column title="Add"><input type="checkbox" name="IDs" value="${cmd.commandId}"/></display:column>
    <display:column property="name" title="Name"/>
    <display:column property="hardwareDeviceName" title="Device"/>
    <display:column property="categoryName" title="Category"/>
  </display:table>
  <input type="submit" value="Add"/>
</form>
</body>
</html>
