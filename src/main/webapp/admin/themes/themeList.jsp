<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Themes</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>Themes</h1>
<% String c = request.getContextPath(); %>
<p><a href="<%= c %>/ThemeList.do?action=form">New theme</a> |
   <a href="<%= c %>/ThemeCopyForm.do">Copy a theme</a> |
   <a href="<%= c %>/ThemeUploadForm.do">Upload a theme</a> |
   <a href="<%= c %>/ThemeList.do?action=removeThemeCookie">Remove the default theme cookie</a></p>
<table class="themes" border="1">
  <tr><th>Name</th><th>Description</th><th>Visible</th><th>User created</th><th>Default</th>
      <th>Default view</th><th></th></tr>
  <logic:iterate id="theme" name="list" type="com.brivivan.view.Theme">
  <tr>
    <td><a href="<%= c %>/ThemeList.do?action=retrieve&amp;themeId=<%= theme.getThemeId() %>"><bean:write name="theme" property="name"/></a></td>
    <td><bean:write name="theme" property="description"/></td>
    <td><bean:write name="theme" property="visible"/></td>
    <td><bean:write name="theme" property="userCreated"/></td>
    <td><bean:write name="theme" property="defaultTheme"/></td>
    <td><bean:write name="theme" property="defaultViewName" ignore="true"/></td>
    <td><% if (theme.isUserCreated()) { %><a href="<%= c %>/ThemeList.do?action=delete&amp;themeId=<%= theme.getThemeId() %>">Delete</a><% } %></td>
  </tr>
  </logic:iterate>
</table>
</body>
</html>
