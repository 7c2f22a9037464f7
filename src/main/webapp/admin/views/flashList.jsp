<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<% String c = request.getContextPath(); String ty = request.getParameter("type") == null ? "" : request.getParameter("type"); %>
<html>
<head><title>Flash templates</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Flash templates</h2>
<p><a href="<%= c %>/FlashNew.do">New flash template</a></p>
<p>Type:
<logic:iterate id="fc" name="flashCategories" type="com.brivivan.common.FlashCategory">
  <% if (fc.getType().equals(ty)) { %><b><bean:write name="fc" property="label"/></b><% } else { %><a href="<%= c %>/FlashList.do?type=<bean:write name="fc" property="type"/>"><bean:write name="fc" property="label"/></a><% } %>
</logic:iterate></p>
<p><logic:iterate id="l" name="letters"><a href="<%= c %>/FlashList.do?type=<%= ty %>&amp;letter=${l}">${l}</a> </logic:iterate></p>
<form action="<%= c %>/FlashList.do" method="get">
  <input type="hidden" name="type" value="<%= ty %>"/>
  Template contains <input type="text" name="searchText" value="<bean:write name="searchText"/>"/> <input type="submit" value="Search"/>
</form>
<table border="1">
  <tr><th>Id</th><th>Template</th><th>Type</th><th>Theme</th><th></th></tr>
<logic:iterate id="f" name="flashList" type="com.brivivan.common.FlashTemplate">
  <tr><td><%= f.getFlashId() %></td>
      <td><a href="<%= c %>/FlashRetrieve.do?flashId=<%= f.getFlashId() %>"><bean:write name="f" property="template"/></a></td>
      <td><bean:write name="f" property="type"/></td>
      <td><bean:write name="f" property="theme"/></td>
      <td><a href="<%= c %>/FlashRetrieve.do?flashId=<%= f.getFlashId() %>">Edit</a>
          <a href="<%= c %>/FlashDelete.do?id=<%= f.getFlashId() %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
</logic:iterate>
</table>
</body>
</html>
