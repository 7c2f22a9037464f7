<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<% String c = request.getContextPath(); String th = request.getParameter("theme") == null ? "" : request.getParameter("theme"); %>
<html>
<head><title>Views</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Views</h2>
<p><a href="<%= c %>/ViewNew.do">New view</a></p>
<p>Theme:
<logic:present name="prev"><a href="<%= c %>/ViewList.do?theme=<%= th %>&amp;group=${prev}">&lt;</a></logic:present>
<logic:iterate id="t" name="themes" type="com.brivivan.view.Theme">
  <a href="<%= c %>/ViewList.do?theme=<bean:write name="t" property="name"/>"><bean:write name="t" property="description"/></a>
</logic:iterate>
<logic:present name="next"><a href="<%= c %>/ViewList.do?theme=<%= th %>&amp;group=${next}">&gt;</a></logic:present>
</p>
<logic:present name="letters">
<p><logic:iterate id="l" name="letters"><a href="<%= c %>/ViewList.do?theme=<%= th %>&amp;letter=${l}">${l}</a> </logic:iterate></p>
<form action="<%= c %>/ViewList.do" method="get">
  <input type="hidden" name="theme" value="<%= th %>"/>
  Name contains <input type="text" name="searchText" value="<bean:write name="searchText"/>"/> <input type="submit" value="Search"/>
</form>
</logic:present>
<form action="<%= c %>/ViewExportList.do" method="post">
<table border="1">
  <tr><th>Export</th><th>Id</th>
      <th><a href="<%= c %>/ViewList.do?theme=<%= th %>&amp;column=0&amp;lastColumn=${lastColumn}&amp;order=${order}">Name</a></th>
      <th>Theme</th>
      <th><a href="<%= c %>/ViewList.do?theme=<%= th %>&amp;column=1&amp;lastColumn=${lastColumn}&amp;order=${order}">Template</a></th>
      <th></th></tr>
<logic:iterate id="v" name="viewList" type="com.brivivan.view.View">
  <tr><td><input type="checkbox" name="selectedViews" value="<%= v.getId() %>"/></td>
      <td><%= v.getId() %></td>
      <td><a href="<%= c %>/ViewRetrieve.do?viewId=<%= v.getId() %>"><bean:write name="v" property="name"/></a></td>
      <td><bean:write name="v" property="theme"/></td>
      <td><bean:write name="v" property="viewTemplate"/></td>
      <td><a href="<%= c %>/ViewRetrieve.do?viewId=<%= v.getId() %>">Edit</a>
          <a href="<%= c %>/ViewCopy.do?id=<%= v.getId() %>">Copy</a>
          <a href="<%= c %>/ViewExport.do?viewId=<%= v.getId() %>">Export</a>
          <a href="<%= c %>/ViewDelete.do?id=<%= v.getId() %>" onclick="return confirm('Delete this view?')">Delete</a></td></tr>
</logic:iterate>
</table>
<input type="submit" value="Export selected views"/>
</form>
</body>
</html>
