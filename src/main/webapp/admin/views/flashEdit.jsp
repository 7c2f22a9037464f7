<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<% boolean edit = request.getAttribute("flashForm") instanceof com.brivivan.common.FlashTemplate; %>
<html>
<head><title>Flash template</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2><%= edit ? "Edit" : "New" %> flash template</h2>
<html:form action="<%= edit ? \"/FlashUpdate\" : \"/FlashCreate\" %>">
  <% if (edit) { %><html:hidden property="flashId"/><% } %>
  <table>
    <tr><td>Template</td><td><html:text property="template"/></td></tr>
    <tr><td>Type</td><td><html:select property="type">
      <html:option value="view">View</html:option>
      <html:option value="viewNav">View Navigator</html:option>
      <html:option value="displayControl">Control</html:option></html:select></td></tr>
    <tr><td>Theme</td><td><html:select property="theme">
      <html:options collection="themes" property="name" labelProperty="description"/></html:select></td></tr>
    <tr><td></td><td><html:submit value="Save"/> <html:cancel/></td></tr>
  </table>
</html:form>
<p><a href="<%= request.getContextPath() %>/FlashList.do">Flash templates</a></p>
</body>
</html>
