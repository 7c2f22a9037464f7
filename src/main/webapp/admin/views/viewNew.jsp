<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>New view</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>New view</h2>
<html:form action="/ViewCreate">
  <table>
    <tr><td>Name</td><td><html:text property="name"/></td></tr>
    <tr><td>Description</td><td><html:text property="description"/></td></tr>
    <tr><td>Theme</td><td><html:select property="theme">
      <html:options collection="themes" property="name" labelProperty="description"/></html:select></td></tr>
    <tr><td>Refresh rate</td><td><html:text property="refreshRate"/></td></tr>
    <tr><td></td><td><html:submit value="Create"/> <html:cancel/></td></tr>
  </table>
</html:form>
</body>
</html>
