<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Copy a theme</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>Copy a theme</h1>
<p>Copies the views, display objects, flash templates and view templates of one theme into another.</p>
<html:form action="/ThemeCopy" method="post">
  <table>
    <tr><td>From</td><td><html:select property="from">
      <html:options collection="list" property="themeId" labelProperty="description"/>
    </html:select></td></tr>
    <tr><td>To</td><td><html:select property="to">
      <html:options collection="list" property="themeId" labelProperty="description"/>
    </html:select></td></tr>
    <tr><td></td><td><html:submit value="Copy"/> <html:cancel/></td></tr>
  </table>
</html:form>
</body>
</html>
